/*
 * Finds the composer.json with the shortest path among the engine's dependencies and checks that
 * `composer -V` runs. It then runs a Composer install in that file's folder through
 * ComposerDependencyParser. If the install succeeds and leaves a composer.lock next to the
 * manifest, the lock file is added to the engine as a virtual php dependency and the composer.json
 * dependency is removed. Install failures are recorded as an ErrLog on the engine, and every other
 * failure is only logged.
 */
package cn.nornerio.codecheck.analysis;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.codecheck.exception.CommandUnavailableException;
import cn.nornerio.codecheck.command.ShellCommand;
import cn.nornerio.codecheck.utils.CommandExecutor;
import cn.nornerio.codecheck.utils.ComposerDependencyParser;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.nornerio.model.ErrLog;
import cn.nornerio.common.utils.Utils;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 *  composer执行器
 * </p>
 *
 */
public class ComposerAnalyzer {
    /**
     * Matched as a plain suffix of the actual file path, with no check for a separator before it.
     */
    private final String composerJsonName = "composer.json";
    private static final Logger LOGGER = LoggerFactory.getLogger(ComposerAnalyzer.class);

    /**
     * Returns without doing anything when the engine has no dependencies or none of them has an
     * actual path ending in composer.json.
     */
    public final void analyzeComposer(Engine engine) {
        Dependency[] dependencies;
        if ((dependencies=engine.getDependencies())==null||dependencies.length==0)
            return;
        // 若未找到composer.json，跳过
        List<Dependency> dependenciesList = Arrays.asList(dependencies);
        List<Dependency> composerJsonDeps;
        if (Utils.isEmpty(composerJsonDeps = dependenciesList.stream().filter(dependency -> {
            if (dependency.getActualFilePath() != null &&
                    dependency.getActualFilePath().endsWith(composerJsonName))
                return true;
            else
                return false;
        }).collect(Collectors.toList()))) return;

        // 获取最短路径依赖
        Dependency shortestDepend = composerJsonDeps.stream().sorted((d1, d2) -> {
            // Sorting by ascending path length picks the manifest closest to the root, e.g.
            // "/p/composer.json" (16 chars) beats "/p/lib/composer.json" (20). Java's stable sort
            // keeps the first-listed one on a tie.
            return d1.getActualFilePath().length()-d2.getActualFilePath().length();
        }).collect(Collectors.toList()).get(0);
        File composerFile = shortestDepend.getActualFile();
        try {
            // 预检查是否可调用composer命令行
            try {
                String cmdStr = "composer -V";
                CommandExecutor.execute(new ShellCommand(cmdStr, cmdStr));
            } catch (Exception e) {
                // Wrapping the failure lets the outer catch tell a missing composer command apart
                // from install errors and log a dedicated message.
                throw new CommandUnavailableException(e);
            }
            // 安装成功则删除源dependency
            boolean flag = installPhpPackages(composerFile, engine);
            // The source manifest is replaced only when installPhpPackages returns true, meaning a
            // composer.lock was found and registered; otherwise it stays in the engine.
            if (flag)
                engine.removeDependency(shortestDepend);
        } catch (Exception e) {
            if (e instanceof CommandUnavailableException) {
                LOGGER.error("composer 命令不支持，请检查是否安装php环境。");
            }
            else{
                LOGGER.error(e.getMessage());
            }
        }
    }

    private static boolean installPhpPackages(File composerFile, Engine engine) {
        String composerDir =  composerFile.getParent();
        try {
            LOGGER.info("通过环境安装PHP包=====开始");
            ComposerDependencyParser.runComposerInstall(composerFile.getName(), composerDir);
            LOGGER.info("通过环境安装PHP包=====成功");
        } catch (Exception e) {
            LOGGER.error("通过环境安装PHP包=====失败，原因：{}", e.getMessage());
            // The error is logged and also recorded on the engine with high severity, and false
            // makes the caller keep the original dependency.
            engine.addErrLog(
                new ErrLog("Php Package Analyzer", composerFile.getName(), "analyzer_command_parse", "high", e.getMessage())
            );
            return false;
        }
        String composerLockPath = composerFile.getParent() + File.separator + "composer.lock";
        File composerLockFile = new File(composerLockPath);

        // A successful install that still leaves no composer.lock in the manifest's folder counts
        // as failure.
        if (!composerLockFile.exists()) return false;

        Dependency composerLockDependency = new Dependency();
        composerLockDependency.setFileName(composerLockFile.getName());
        composerLockDependency.setEcosystem("php");
        // Every lock dependency built here gets the same fixed sha1sum "1" rather than a checksum
        // of the file.
        composerLockDependency.setSha1sum("1");
        composerLockDependency.setVirtual(true);
        composerLockDependency.setFilePath(composerLockFile.getPath());
        composerLockDependency.setActualFilePath(composerLockFile.getPath());
        // The lock file's path is used for the file, actual and package paths alike.
        composerLockDependency.setPackagePath(composerLockFile.getPath());
        composerLockDependency.setSoftwareIdentifiers(null);
        composerLockDependency.setComponent(false);
        engine.addDependency(composerLockDependency);
        return true;
    }
}
