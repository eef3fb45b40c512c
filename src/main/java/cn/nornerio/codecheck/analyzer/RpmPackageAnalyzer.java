/*
 * Turns .rpm packages and .spec files into dependency entries: RpmParser collects each declared
 * requirement, and one engine dependency is added per requirement, built against the scanned file.
 * For an .rpm file, the rpm command line tool first writes the requirement list to a requires.txt
 * file beside the package, and the parser then reads that file. A .spec file is parsed from the
 * dependency directly. Errors on the .rpm path are only logged, while the .spec path lets parser
 * exceptions propagate.
 */
package cn.nornerio.codecheck.analyzer;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.codecheck.command.ShellCommand;
import cn.nornerio.codecheck.rpm.RpmParser;
import cn.nornerio.codecheck.utils.CommandExecutor;
import cn.nornerio.codecheck.utils.FileFilterBuilder;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.nornerio.model.ErrLog;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RpmPackageAnalyzer extends AbstractFileTypeAnalyzer {

    private final static Logger LOGGER = LoggerFactory.getLogger(RpmPackageAnalyzer.class);

    private static final String[] rpmExtensions = {"rpm", "spec"};

    private static final FileFilter rpmFileFilter = new FileFilterBuilder().addExtensions(rpmExtensions).build();

    @Override
    protected final FileFilter getFileFilter() {
        return rpmFileFilter;
    }

    @Override
    protected final String getAnalyzerEnabledSettingKey() {
        return "analyzer.rpm.enabled";
    }

    @Override
    public String getName() {
        return "Rpm Package Analyzer";
    }

    @Override
    public AnalysisPhase getAnalysisPhase() {
        return AnalysisPhase.INFORMATION_COLLECTION;
    }

    @Override
    protected void prepareFileTypeAnalyzer(Engine engine) {

    }

    @Override
    protected void analyzeDependency(final Dependency dependency, final Engine engine) {
        // The path suffix picks the branch; a path ending in neither "rpm" nor "spec" does
        // nothing.
        if (dependency.getActualFilePath().endsWith("rpm")) {
            try {
                File rpmFile = dependency.getActualFile();
                String outputFileName = "requires.txt";

                StringBuilder command = new StringBuilder();
                // The name is prefixed with "./" and quoted because the command runs inside the
                // file's own directory; for a.rpm the shell line is rpm -qp --requires './a.rpm' >
                // requires.txt.
                command.append("rpm -qp --requires ")
                        .append(shellQuote("./" + rpmFile.getName()));
                String shell = String.format("%s > %s", command.toString(), outputFileName);

                ShellCommand rpmRequires = new ShellCommand(shell, shell, rpmFile.getParentFile());
                CommandExecutor.execute(rpmRequires);

                // Rebuilds the path the shell redirect wrote to, since the command's working
                // directory is the package's parent folder.
                File requiresFile = new File(dependency.getActualFile().getParentFile().getAbsolutePath() + File.separator + outputFileName);
                if (requiresFile.exists()) {
                    LOGGER.info("文件已生成：{}", requiresFile.getAbsolutePath());
                }else {
                    // The catch below takes this, so a missing output only logs an error and no
                    // requirements are added.
                    throw new FileNotFoundException("[rpm解析]-----------------requires 文件未生成-------------------");
                }

                RpmParser rpmParser = new RpmParser(requiresFile, dependency);
                rpmParser.parse("rpmPkg");
                addRequiredDependencies(engine, rpmParser, dependency);
            } catch (Exception e) {
                LOGGER.error("解析rpm文件失败，路径：{}，原因：{}", dependency.getActualFilePath(), e.getMessage());
            }
        }else if (dependency.getActualFilePath().endsWith("spec")){
            // Before parsing, this branch records an error-log entry with severity "high" and no
            // message. It has no try block, so parser exceptions reach the caller.
            engine.addErrLog(new ErrLog(getName(), dependency.getFileName(), "analyzer_command_parse", "high", null));
            RpmParser rpmParser = new RpmParser(dependency);
            rpmParser.parse("spec");
            addRequiredDependencies(engine, rpmParser, dependency);
        }
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
     * quote, reopen), so the shell reads it as one word: it's becomes 'it'\''s'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Each parsed requirement becomes a dependency built against the scanned file's dependency.
     */
    private static void addRequiredDependencies(final Engine engine, RpmParser rpmParser, Dependency baseDependency) {
        rpmParser.requirements.forEach(requirement ->{
            engine.addDependency(requirement.toDependency(baseDependency));
        });
    }
}
