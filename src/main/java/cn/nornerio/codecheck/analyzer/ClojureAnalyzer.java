/*
 * Resolves Clojure dependencies for deps.edn and project.clj manifests. It first runs the build
 * tool's classpath command (clj -Spath or lein classpath) with output redirected to the manifest
 * path plus .log. It then parses that log with DepsEdnParser or ClojureDependencyParser. If
 * running the command or handling the log throws, an ErrLog is recorded and the same parser class
 * is built from the manifest alone, which then parses it directly. Either way,
 * addParsedDependencies gives each component to the engine and adds the tree only when the root
 * has children.
 */
package cn.nornerio.codecheck.analyzer;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.codecheck.clojure.DepsEdnParser;
import cn.nornerio.codecheck.clojure.ClojureDependencyParser;
import cn.nornerio.codecheck.clojure.BaseAnalyzer;
import cn.nornerio.codecheck.utils.CommandExecutor;
import cn.nornerio.codecheck.utils.FileFilterBuilder;
import cn.nornerio.codecheck.command.ShellCommand;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.nornerio.model.ErrLog;
import cn.nornerio.common.utils.Utils;

import java.io.File;
import java.io.FileFilter;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * clojure(project.clj | deps.edn)
 * 先运行命令来产生日志文件，再从日志文件中产生依赖树
 * 命令执行失败时：直接解析实际文件，产生依赖树
 */
public class ClojureAnalyzer extends AbstractFileTypeAnalyzer {

    private static final Logger LOGGER = LoggerFactory.getLogger(ClojureAnalyzer.class);

    private static final AnalysisPhase phase = AnalysisPhase.INFORMATION_COLLECTION;

    private static final FileFilter cljFilter = new FileFilterBuilder().addNames("deps.edn", "project.clj").build();

    @Override
    protected final String getAnalyzerEnabledSettingKey() {
        return "analyzer.clojure.enabled";
    }

    @Override
    public String getName() {
        return "Clojure Package Analyzer";
    }

    @Override
    public AnalysisPhase getAnalysisPhase() {
        return phase;
    }

    @Override
    protected final FileFilter getFileFilter() {
        return cljFilter;
    }

    @Override
    protected void prepareFileTypeAnalyzer(Engine engine) {

    }

    @Override
    protected void analyzeDependency(Dependency dependency, Engine engine) {
        // Any other path gets a label that matches no case, so nothing is added for it.
        String manifestName = dependency.getActualFilePath().endsWith("deps.edn")?"deps.edn":dependency.getActualFilePath().endsWith("project.clj")?"project.clj":"clj文件后缀";
        switch (manifestName) {
            case "deps.edn": {
                try {
                    // When hasLogFile finds no file at its path, the command is first run once
                    // without redirection. runClojureInit only logs its own failure, so it never
                    // stops the redirected run below.
                    if (!hasLogFile(dependency)) {
                        runClojureInit(dependency);
                    }

                    try {
                        String logFilePath = dependency.getActualFile() + ".log";
                        //执行命令为了产生日志文件
                        runCommand(dependency.getActualFile().getParentFile(), "clj -Spath", logFilePath);
                        LOGGER.info("deps.edn.log已生成，文件路径--------{}", new StringBuffer().append(dependency.getActualFile().getParentFile().getAbsolutePath()).append(File.separatorChar).append(dependency.getActualFile()).append(".log").toString());
                        // The parser reads the same path the redirect wrote to, the manifest path
                        // plus .log; for example, /p/deps.edn gives /p/deps.edn.log.
                        DepsEdnParser analyzer = new DepsEdnParser(dependency.getActualFile() + ".log", dependency);
                        analyzer.collectArtifacts();
                        addParsedDependencies(dependency, engine, analyzer);
                        // Returning here skips the hard parse, and it is reached only when the
                        // command, the log parse and registration all succeed.
                        return;
                    } catch (Exception e2) {
                        // Any failure from the command, the log parse or registration is recorded
                        // as a high-severity ErrLog and rethrown, so the outer catch switches to
                        // the hard parse.
                        LOGGER.warn("{}: deps.edn.log 生成失败，原因：{}", dependency.getActualFilePath(), e2.getMessage());
                        engine.addErrLog(new ErrLog(getName(), dependency.getFileName(), "analyzer_command_parse", "high", e2.getMessage()));
                        throw e2;
                    }

                } catch (Exception ex) {
                    // An exception thrown inside this fallback is not caught and propagates out of
                    // analyzeDependency.
                    LOGGER.info("---------------------------------文件{}: 开启 硬解（Clojure）---------------------------------------", dependency.getActualFilePath());
                    DepsEdnParser hardAnalyzer = new DepsEdnParser(dependency);
                    hardAnalyzer.parseFile();
                    addParsedDependencies(dependency, engine, hardAnalyzer);
                    LOGGER.info("---------------------------------文件{}: 硬解结束（Clojure）------------------------------------", dependency.getActualFilePath());
                }
                break;
            }
            case "project.clj": {
                try {
                    // As in the deps.edn branch, this init step runs clj -Spath, not lein, when no
                    // log file is found.
                    if (!hasLogFile(dependency)) {
                        runClojureInit(dependency);
                    }

                    try {
                        String logFilePath = dependency.getActualFile() + ".log";
                        //执行命令为了产生日志文件
                        runCommand(dependency.getActualFile().getParentFile(), "lein classpath", logFilePath);
                        LOGGER.info("project.clj.log已生成，文件路径--------{}", new StringBuffer().append(dependency.getActualFile().getParentFile().getAbsolutePath()).append(File.separatorChar).append(dependency.getActualFile()).append(".log").toString());
                        // Same flow as deps.edn: the lein classpath output in project.clj.log is
                        // read here instead of the manifest.
                        ClojureDependencyParser parser = new ClojureDependencyParser(dependency.getActualFile() + ".log", dependency);
                        parser.collectArtifacts();
                        addParsedDependencies(dependency, engine, parser);
                        return;
                    } catch (Exception ex) {
                        LOGGER.warn("{}: project.clj.log生成失败，原因：{}", dependency.getActualFilePath(), ex.getMessage());
                        engine.addErrLog(new ErrLog(getName(), dependency.getFileName(), "analyzer_command_parse", "high", ex.getMessage()));
                        throw ex;
                    }
                } catch (Exception ex) {
                    LOGGER.info("---------------------------------文件{}: 开启 硬解（Clojure）---------------------------------------", dependency.getActualFilePath());
                    ClojureDependencyParser hardParser = new ClojureDependencyParser(dependency);
                    hardParser.parseFile();
                    addParsedDependencies(dependency, engine, hardParser);
                    LOGGER.info("---------------------------------文件{}: 硬解结束（Clojure）------------------------------------", dependency.getActualFilePath());
                }

                break;
            }
        }
    }

    /**
     * Runs clj -Spath in the manifest's directory with no redirect. Any exception is logged as an
     * error and swallowed, so the caller always continues.
     */
    private static void runClojureInit(Dependency dependency) {
        try {
            runCommand(dependency.getActualFile().getParentFile(), "clj -Spath", null);
        } catch (Exception e) {
            String command = "clj -Spath";
            LOGGER.error("exeInitCmd 方法（clojure）执行失败，命令：{},文件位置:{},原因：{}", command, dependency.getActualFilePath(), e.getMessage());
        }
    }

    /**
     * Returns true only when a file exists at the path built below, which joins the manifest's
     * parent directory, a separator, the manifest File's string form and .log.
     */
    private static boolean hasLogFile(Dependency dependency) {
        //当前的项目路径下是否含有对应的.log文件
        String logPath = new StringBuffer().append(dependency.getActualFile().getParentFile().getAbsolutePath()).append(File.separatorChar).append(dependency.getActualFile()).append(".log").toString();
        File logFile = new File(logPath);
        if (logFile.exists()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 执行命令（deps.edn/project.clj）
     *
     * @param logFilePath 日志文件地址
     */
    private static void runCommand(File workPath, String command, String logFilePath) {
        // Without a log path the command runs as given. With one, output is redirected to the
        // quoted file, for example clj -Spath > '/p/deps.edn.log'.
        if (Utils.isNotEmpty(logFilePath)) {
            command = String.format("%s > %s", command, shellQuote(logFilePath));
        }
        CommandExecutor.execute(new ShellCommand(command, command, workPath, 180L, TimeUnit.SECONDS));
    }

    private static String shellQuote(String value) {
        // Wrapping in single quotes keeps spaces and shell metacharacters literal. An embedded
        // quote closes the string, adds an escaped quote and reopens it, so a'b.log becomes
        // 'a'\''b.log'.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    private static void addParsedDependencies(final Dependency dependency, final Engine engine, final BaseAnalyzer analyzer) {
        // Each parsed component is turned into an engine dependency built from the manifest
        // dependency.
        analyzer.components.forEach(component -> engine.addDependency(component.buildDependency(dependency)));
        // rootNode is read without a null check, so both parser kinds must set it. The tree is
        // added only when the root has children, which keeps empty trees out of the engine.
        if (Utils.isNotEmpty(analyzer.rootNode.getChildren())) {
            engine.addDependencyTree(analyzer.rootNode);
        }
    }
}
