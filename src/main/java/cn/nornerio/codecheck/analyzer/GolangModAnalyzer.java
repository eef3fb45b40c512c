/*
 * Finds go.mod files and turns their module requirements into dependencies and a dependency tree
 * on the engine. For each match it first runs the go command in the module's directory to export
 * the file as JSON, then parses that export. If any step of that path throws, it reparses the raw
 * go.mod text instead. Both parsers feed the same helper, so results are registered the same way
 * whichever path succeeded. Failures on either path are recorded as error logs on the engine.
 */
package cn.nornerio.codecheck.analyzer;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.codecheck.golang.GoModParser;
import cn.nornerio.codecheck.golang.GoModJsonParser;
import cn.nornerio.codecheck.golang.GoModTextParser;
import cn.nornerio.codecheck.command.ShellCommand;
import cn.nornerio.codecheck.utils.CommandExecutor;
import cn.nornerio.codecheck.utils.FileFilterBuilder;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.nornerio.model.ErrLog;
import cn.nornerio.common.utils.FileUtils;
import cn.nornerio.common.utils.Utils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileFilter;
import java.nio.charset.Charset;

import javax.annotation.concurrent.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ThreadSafe
public class GolangModAnalyzer extends AbstractFileTypeAnalyzer {


    private static final Logger LOGGER = LoggerFactory.getLogger(GolangModAnalyzer.class);


    /**
     * Selects files named go.mod; the JSON path built in analyzeDependency depends on that file
     * name.
     */
    private static final FileFilter goModFileFilter = new FileFilterBuilder()
            .addNames("go.mod")
            .build();

    @Override
    public String getName() {
        return "Golang Mod Analyzer";
    }

    @Override
    public AnalysisPhase getAnalysisPhase() {
        return AnalysisPhase.INFORMATION_COLLECTION;
    }

    @Override
    protected final String getAnalyzerEnabledSettingKey() {
        return "analyzer.golang.mod.enabled";
    }

    @Override
    protected final FileFilter getFileFilter() {
        return goModFileFilter;
    }

    @Override
    @SuppressFBWarnings(value = "SF_SWITCH_NO_DEFAULT", justification = "The fallthrough is intentional to avoid code duplication")
    protected void prepareFileTypeAnalyzer(Engine engine) {
    }

    @Override
    protected void analyzeDependency(final Dependency dependency, Engine engine) {
        try {
            try {
                File goModFile = dependency.getActualFile();
                File rootPackagePath = goModFile.getParentFile();

                // The shell redirect writes go.mod.json beside go.mod, because the command runs
                // with the go.mod's parent directory as its working directory.
                final var command = "go mod edit -json > go.mod.json";
                CommandExecutor.execute(new ShellCommand(command, command, rootPackagePath));

                //执行完成后生成了go.mod.json文件
                try (final var input = FileUtils.getResourceAsStream(dependency.getActualFilePath() + ".json");) {
                    // The JSON path is the go.mod path plus .json; for example, /src/app/go.mod
                    // becomes /src/app/go.mod.json, the same file the redirect just wrote.
                    final var parser = new GoModJsonParser(input);
                    parser.process();
                    addModDependencies(dependency,engine,parser);
                }
            } catch (Exception e) {
                LOGGER.warn("{} go mod 解析失败，原因：{}", dependency.getActualFilePath(), e.getMessage());
                engine.addErrLog(new ErrLog(getName(),dependency.getFileName(),"analyzer_command_parse","high",e.getMessage()));
                // Rethrowing after logging passes control to the outer catch, so a failed command
                // or JSON parse is both recorded and followed by the text fallback.
                throw e;
            }
        }catch (Exception e){
            //如果遇到异常，如go命令执行失败 则按照文本解析的方式继续解析
            try {
                // The fallback reads the go.mod lines with the platform default charset and parses
                // them directly, without running the go command.
                final var parser = new GoModTextParser(org.apache.commons.io.FileUtils.readLines(dependency.getActualFile(), Charset.defaultCharset()));
                parser.process();
                addModDependencies(dependency, engine,parser);
            } catch (Exception e2) {
                // A second failure is logged and recorded but not rethrown, so this method returns
                // normally even when both parsers fail.
                LOGGER.error("{} 文件解析失败，原因：{}", dependency.getActualFilePath(), e2.getMessage());
                engine.addErrLog(new ErrLog(getName(),dependency.getFileName(),"analyzer_file_parse","high",e2.getMessage()));
            }
        }

    }

    /**
     * Adds one engine dependency per parsed package, each built with the go.mod dependency passed
     * in as context. The parser's root tree is registered only when it has children, so a module
     * with no requirements adds no empty tree.
     */
    private static void addModDependencies(Dependency dependency, Engine engine, GoModParser parser) {
        parser.packages.forEach(require -> {
            engine.addDependency(require.createDependency(dependency, require.name, require.version));
        });

        if (Utils.isNotEmpty(parser.rootNode.getChildren())) {
            engine.addDependencyTree(parser.rootNode);
        }
    }

}
