/*
 * Turns rebar.config files into Erlang package dependencies and a dependency tree for the engine.
 * For each matched file, analyzeDependency runs rebar3 tree in that file's directory, writing its
 * output to rebar.config.log, and then parses that log with ErlangDependencyParser. The parsed
 * components are added as dependencies, and the tree is added when it has children. If any step of
 * that path throws, the failure is recorded and rebar.config itself is parsed with
 * RebarConfigParser, whose results reach the engine the same way.
 */
package cn.nornerio.codecheck.analyzer;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.codecheck.command.ShellCommand;
import cn.nornerio.codecheck.erlang.ErlangDependencyParser;
import cn.nornerio.codecheck.erlang.RebarConfigParser;
import cn.nornerio.codecheck.utils.CommandExecutor;
import cn.nornerio.codecheck.utils.FileFilterBuilder;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.nornerio.model.ErrLog;
import cn.nornerio.common.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用于分析Erlang rebar.config 文件.
 */

public class ErlangAnalyzer extends AbstractFileTypeAnalyzer {

    /**
     * The logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ErlangAnalyzer.class);

    /**
     * 定义这个分析器的运行阶段。
     */
    private static final AnalysisPhase PHASE = AnalysisPhase.PRE_IDENTIFIER_ANALYSIS;

    /**
     * Only files named exactly rebar.config are matched; the filter below is built from this list.
     */
    private static final String[] FILE_NAMES = {"rebar.config"};

    /**
     * The filter for the file names to scan.
     */
    private static final FileFilter FILE_FILTER = new FileFilterBuilder().addNames(FILE_NAMES).build();

    /**
     * @return 返回文件过滤器。
     */
    @Override
    protected final FileFilter getFileFilter() {
        return FILE_FILTER;
    }

    /**
     * No setup is needed, because each analysis starts its own rebar3 command.
     */
    @Override
    protected void prepareFileTypeAnalyzer(Engine engine) {

    }

    @Override
    protected final String getAnalyzerEnabledSettingKey() {
        // The engine reads this settings key to decide whether the analyzer runs.
        return "analyzer.erlang.enabled";
    }

    @Override
    public String getName() {
        return "Erlang package Analyzer";
    }

    @Override
    public AnalysisPhase getAnalysisPhase() {

        return PHASE;
    }

    /**
     * Has two stages: the rebar3 command output is parsed first, and any exception from it
     * switches to parsing rebar.config directly.
     */
    @Override
    protected void analyzeDependency(Dependency dependency, Engine engine) {
        String target;
        BufferedReader br = null;
        InputStreamReader reader = null;
        InputStream stream = null;

        try {
            try {
                // For /proj/rebar.config this gives /proj/rebar.config.log, the same path the
                // shell redirect below writes to in that directory.
                target = dependency.getActualFile() + ".log";
                File file = dependency.getActualFile().getParentFile();
                // The redirect is relative, so the log lands in the working directory passed to
                // ShellCommand, which is the folder holding rebar.config.
                String command = "rebar3 tree > rebar.config.log";

                // 在 rebar.config 所在目录生成依赖树输出文件
                CommandExecutor.execute(new ShellCommand(command, command, file));

                LOGGER.info("tree.log 文件路径---{}", target);

                ErlangDependencyParser dp = new ErlangDependencyParser(target, dependency);

                // The log is opened from the parser's rootName, not from target directly.
                File log = new File(dp.rootName);

                try {
                    stream = new FileInputStream(log);
                    reader = new InputStreamReader(stream, "UTF-8");
                    br = new BufferedReader(reader);
                    // Package names are pulled from the log lines first, then parsed into
                    // components, and then the tree is built under the scanned dependency.
                    dp.parsePackages(ErlangDependencyParser.extractPackageNames(br));
                    dp.buildTree(dp.dependency);
                } catch (UnsupportedEncodingException e) {
                    throw e;
                } catch (FileNotFoundException e) {
                    throw e;
                } catch (IOException e) {
                    throw e;
                } finally {
                    // Closes the readers in the reverse order they were opened, and a close
                    // failure is only printed so the remaining streams still get closed.
                    if (br != null) {
                        try {
                            br.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                dp.components.forEach(c -> {
                    engine.addDependency(c.toDependency(dependency));
                });
                // An empty tree is not added, so a project with no resolved packages adds no tree
                // node.
                if (Utils.isNotEmpty(dp.tree.getChildren())) {
                    engine.addDependencyTree(dp.tree);
                }
            } catch (Exception e) {
                LOGGER.warn("{}: rebar.config.log 解析失败，原因：{}", dependency.getActualFilePath(), e.getMessage());
                engine.addErrLog(new ErrLog(this.getName(), dependency.getFileName(), "analyzer_command_parse", "high", e.getMessage()));
                // Rethrowing after logging and recording the ErrLog hands control to the outer
                // catch, which starts the fallback parse.
                throw e;
            }
        } catch (Exception e) {
            // 命令方式失败时直接解析 rebar.config
            try {
                LOGGER.info("文件:{}开启硬解----------------------------------------------------", dependency.getActualFilePath());
                // The fallback reads rebar.config without running rebar3, so it still works when
                // the command or its log fails.
                RebarConfigParser ep = new RebarConfigParser(dependency);
                ep.parseDeps(ep.json);
                ep.buildDependencyTree(ep.dependency);
                ep.dependencies.forEach(c -> {
                    engine.addDependency(c.toDependency(dependency));
                });
                if (Utils.isNotEmpty(ep.rootNode.getChildren())) {
                    engine.addDependencyTree(ep.rootNode);
                }
                LOGGER.info("文件:{}硬解结束----------------------------------------------------", dependency.getActualFilePath());
            } catch (Exception ex) {
                // When the fallback also fails, the error is only logged and nothing is added for
                // this file.
                LOGGER.error("文件:{}->解析失败 :{}", dependency.getActualFilePath(), ex.getMessage());
            }
        }


    }
}
