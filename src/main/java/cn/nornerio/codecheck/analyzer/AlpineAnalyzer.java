/*
 * Collects Alpine Linux packages for the engine during information collection. All work happens in
 * prepareFileTypeAnalyzer; analyzeDependency does nothing. It takes the Alpine major.minor version
 * from an alpine-release file and runs "apk list" to get installed packages. If that fails, it
 * parses the apk installed database instead. addParsedDependencies adds each parsed package to the
 * engine as a dependency and to a dependency tree, and both are tagged with analysisKey.
 */
package cn.nornerio.codecheck.analyzer;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.codecheck.packagemanager.AlpineReleaseParser;
import cn.nornerio.codecheck.packagemanager.InstalledFileParser;
import cn.nornerio.codecheck.packagemanager.PackageParser;
import cn.nornerio.codecheck.utils.CommandExecutor;
import cn.nornerio.codecheck.utils.FileFilterBuilder;
import cn.nornerio.codecheck.command.ShellCommand;
import cn.nornerio.common.PomParseConfig;
import cn.nornerio.common.data.nexus.GradleNode;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.nornerio.model.ErrLog;
import cn.nornerio.common.utils.Utils;

import java.io.File;
import java.io.FileFilter;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.concurrent.ThreadSafe;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ThreadSafe
public class AlpineAnalyzer extends AbstractFileTypeAnalyzer{
    private static final Logger LOGGER = LoggerFactory.getLogger(AlpineAnalyzer.class);
    /**
     * Starts as "alpine" and becomes "alpine:<major.minor>" once a version is read, for example
     * "alpine:3.18". Both parsers and every GradleNode get this value, so it must be set before
     * parsing.
     */
    public String analysisKey = "alpine";
    /**
     * Matches the two file names this analyzer acts on: the release file and the apk installed
     * database.
     */
    private static final FileFilter fileFilter = new FileFilterBuilder().addNames("alpine-release", "installed").build();
    @Override
    public String getName() {
        return "Alpine Analyzer";
    }

    @Override
    public AnalysisPhase getAnalysisPhase() {
        return AnalysisPhase.INFORMATION_COLLECTION;
    }

    @Override
    protected final String getAnalyzerEnabledSettingKey() {
        return "analyzer.alpine.enabled";
    }

    @Override
    protected final FileFilter getFileFilter() {
        return fileFilter;
    }
    @Override
    protected void analyzeDependency(Dependency dependency, Engine engine) {
    }
    @Override
    protected void prepareFileTypeAnalyzer(Engine engine) {
        // Scanned dependencies are tried before the host filesystem. The path is matched with both
        // slash styles, so scans made on Windows hosts also match.
        List<Dependency> alpines = Arrays.stream(engine.getDependencies()).filter(x -> x.getActualFilePath().contains("/etc/alpine-release") || x.getActualFilePath().contains("\\etc\\alpine-release")).collect(Collectors.toList());
        if(Utils.isEmpty(alpines)) {
            // When parseFrom is PORTAL_PARSE the host's own /etc/alpine-release is never used.
            if(PomParseConfig.PORTAL_PARSE == engine.getPomParseConfig().getParseFrom()) return;
            File alpineFile = new File("/etc/alpine-release");
            if(!alpineFile.exists()) return;
            alpines.add(new Dependency(alpineFile, true));
        }
        // Only the first match is used when several release files were scanned.
        Dependency alpine = alpines.get(0);
        String alpineVersion = readAlpineVersion(alpine.getActualFile());
        if(Utils.isEmpty(alpineVersion)){
            LOGGER.error("{} alpine 获取版本失败", alpine.getActualFilePath());
            return;
        }
        else analysisKey = String.format("%s:%s",analysisKey,alpineVersion);
        try {
            // The command runs with the release file's folder as its working directory. Its output
            // therefore lands at the release file's path plus ".json", which is the path the
            // parser reads next.
            String command = "apk list |grep installed > alpine-release.json";
            String msg = String.format("exec %s", command);
            CommandExecutor.execute(new ShellCommand(command, msg, alpine.getActualFile().getParentFile()));
            AlpineReleaseParser releaseParser = new AlpineReleaseParser(alpine.getActualFilePath() + ".json",analysisKey);
            releaseParser.process();
            // true marks packages taken from the apk list output; the installed-database path
            // passes false.
            addParsedDependencies(alpine, engine, releaseParser, true);
        }catch (Exception commandException){
            LOGGER.warn("{} apk list 解析失败，原因：{}", alpine.getActualFilePath(), commandException.getMessage());
            // Any failure to run the command or parse its output is logged and recorded, then
            // control falls through to the database parse.
            engine.addErrLog(new ErrLog(getName(), alpine.getFileName(), "analyzer_command_parse", "high", commandException.getMessage()));
            // fall back to the apk installed database
            List<Dependency> installeds = Arrays.stream(engine.getDependencies()).filter(x -> x.getActualFilePath().contains("/lib/apk/db/installed") || x.getActualFilePath().contains("\\lib\\apk\\db\\installed")).collect(Collectors.toList());
            if(Utils.isEmpty(installeds)) {
                if (PomParseConfig.PORTAL_PARSE == engine.getPomParseConfig().getParseFrom()) return;
                File installedFile = new File("/lib/apk/db/installed");
                if (!installedFile.exists()) return;
                installeds.add(new Dependency(installedFile, true));
            }
            final Dependency dep = installeds.get(0);
            try {
                InstalledFileParser installedParser = new InstalledFileParser(dep.getActualFilePath(), analysisKey);
                installedParser.process();
                addParsedDependencies(dep, engine, installedParser, false);
            }catch (Exception parseException){
                LOGGER.error("{} 文件解析失败，原因：{}",dep.getActualFilePath(),  parseException.getMessage());
                engine.addErrLog(new ErrLog(getName(), dep.getFileName(), "analyzer_file_parse", "high", parseException.getMessage()));
            }
        }
    }

    private void addParsedDependencies(Dependency dep, Engine engine, PackageParser packageParser, boolean isAlpineRelease){
        // A set, so the child list handed to the tree has no repeated entries as far as GradleNode
        // equality decides.
        Set<GradleNode> depTreeChilds = new HashSet<>();
        packageParser.packages.forEach((pkg) -> {
            engine.addDependency(pkg.createDependency(dep, pkg.name, pkg.version, isAlpineRelease));
            depTreeChilds.add(new GradleNode("", pkg.name, pkg.version, analysisKey));
        });
        // The root is named after the engine's temporary "fileName" entry and has an empty
        // version.
        GradleNode root = new GradleNode("", engine.getTmpDepInfo().get("fileName").toString(), "", analysisKey);
        depTreeChilds.stream().forEach(x -> root.addChildNode(x));
        // The first tree added gets a root that wraps all packages. If trees already exist, the
        // packages are added as separate top-level trees and the root is dropped.
        if(Utils.isEmpty(engine.getGradleDependencyTrees())) engine.addDependencyTree(root);
        else depTreeChilds.stream().forEach(x -> engine.addDependencyTree(x));
    }

    private static String readAlpineVersion(File file) {
        String result = "";
        try {
            // Keeps only the first two dot-separated parts. For example, "3.18.4" gives "3.18".
            // Content without a dot throws on nums[1]; the exception is caught and "" is returned,
            // which makes the caller stop.
            String[] nums = FileUtils.readFileToString(file, Charset.defaultCharset()).split("\\.");
            result = String.format("%s.%s", nums[0], nums[1]);
        } catch (Exception e) {
            LOGGER.error("解析文件[{}]失败:{}", file.getAbsolutePath(), e.getMessage());
        }
        return result;
    }
}
