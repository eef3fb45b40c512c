/*
 * Resolves PHP Composer dependencies once, before per-file analysis: all work is in
 * prepareFileTypeAnalyzer and analyzeDependency does nothing. It first drops files under vendor
 * directories, then parses the shortest composer.lock; without one it runs ComposerAnalyzer,
 * retries, and finally falls back to the shortest composer.json. Afterwards every php-ecosystem
 * dependency without a depth gets the configured scan depth, and ComposerDependencyParser links
 * packages to their declaring composer.json, choosing the strategy by whether a lock was parsed.
 */
package cn.nornerio.codecheck.analyzer;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.codecheck.analysis.ComposerAnalyzer;
import cn.nornerio.codecheck.utils.ComposerDependencyParser;
import cn.nornerio.codecheck.utils.FileFilterBuilder;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.utils.Utils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PhpPackageAnalyzer extends AbstractFileTypeAnalyzer {

    private static final Logger LOGGER = LoggerFactory.getLogger(PhpPackageAnalyzer.class);

    private static final AnalysisPhase phase = AnalysisPhase.PRE_INFORMATION_COLLECTION;
    private static final String[] composerFileNames = new String[]{"composer.json", "composer.lock.json", "composer.lock"};
    private static final FileFilter fileFilter = (new FileFilterBuilder()).addExtensions(composerFileNames).build();
    private final ComposerAnalyzer composerResolver = new ComposerAnalyzer();
    /**
     * Directory names whose contents are excluded before parsing.
     */
    private final String[] vendorDirs = new String[]{"vendor"};

    public PhpPackageAnalyzer() {

    }

    @Override
    protected final FileFilter getFileFilter() {
        return fileFilter;
    }

    @Override
    protected void prepareFileTypeAnalyzer(Engine engine) {

        LOGGER.info("Php检测中");
        for (String vendor : this.vendorDirs) {
            Arrays.stream(engine.getDependencies()).forEach(dep -> {
                // 只要是vendor目录下的依赖项都删除
                if (dep.getActualFilePath().matches("(.*)(/|\\\\)" + vendor + "(/|\\\\)(.*)")) { 
                    engine.removeDependency(dep);
                }
            });
        }

        // 解析lock文件 
        boolean lockParsed = parseComposerLock(engine); //lockParsed表示是否解析过composer.lock文件
        // Nothing more here; lockParsed later selects the rank-based file assignment.
        if (lockParsed == true) {
                
        } else {
            // 没有lock文件时先执行composer分析，再次尝试解析lock文件
            composerResolver.analyzeComposer(engine);
            // The retry reads the engine's list again, so a lock that analyzeComposer adds to it
            // is parsed here.
            if (!parseComposerLock(engine)) {
                // 仍没有lock文件时解析路径最短的composer.json
                ArrayList composerNodes = new ArrayList();
                
                List<Dependency> composerJsons = Arrays.stream(engine.getDependencies())
                        .filter(dep -> {
                            if (dep.getActualFilePath().endsWith("composer.json")) {
                                return true;
                            }
                            return false;
                        })
                        .collect(Collectors.toList());
                if (!Utils.isEmpty(composerJsons)) {
                    
                    // Shortest path first, e.g. /app/composer.json before /app/lib/composer.json;
                    // only that one is parsed, but all found are removed.
                    List<Dependency> sortedComposerJsons = composerJsons.stream().sorted((dep1, dep2) -> {
                        return dep1.getActualFilePath().length() - dep2.getActualFilePath().length();
                    }).collect(Collectors.toList());

                    Dependency dependency = sortedComposerJsons.get(0);

                    LOGGER.info("解析{}文件=====开始", dependency.getActualFilePath());
                    /** 解析依赖树 */
                    ComposerDependencyParser.parseComposerProject(dependency.getFileName(), dependency.getFilePath(), new File(dependency.getActualFilePath()), engine, composerNodes, false);
                    
                    LOGGER.info("解析{}文件=====结束", dependency.getActualFilePath());
                           
                    sortedComposerJsons.forEach(dep -> {
                        // 处理完成后从 dependencies 中删除这些composer.json文件
                        engine.removeDependency(dep);
                    });
                }
            }
        }

        // 给php包也标记上深度扫描深度
        String maxDepth = 1+""; // 默认值

        if (!Utils.isEmpty(engine.getPomParseConfig().getScanDepth())) {
            maxDepth = engine.getPomParseConfig().getScanDepth();
        }

        // Effectively final copy so the lambda below can use it.
        final String maxDep = maxDepth;

        List<Dependency> phpPackages = Arrays.stream(engine.getDependencies())
                    .filter(dep -> {
                        if (Utils.isNotEmpty(dep.getEcosystem()) && dep.getEcosystem().endsWith("php")) {
                            return true;
                        }
                        return false;
                    })
                    .collect(Collectors.toList());
        if (!Utils.isEmpty(phpPackages)) {
            phpPackages.stream().forEach(pck -> {
                // Depths already set during parsing are kept.
                if (Utils.isEmpty(pck.getDepth()))
                    pck.setDepth(maxDep);
            });

            // Collected from the engine's current list, after the parsing steps removed the files
            // they consumed.
            List<Dependency> composerJsons = Arrays.stream(engine.getDependencies())
                    .filter(dep -> {
                        if (Utils.isNotEmpty(dep.getActualFilePath()) && dep.getActualFilePath().endsWith("composer.json")) {
                            return true;
                        }
                        return false;
                    })
                    .collect(Collectors.toList());

            if (lockParsed == true) {
                // 第一种情况，解析了composer.lock文件，
                if (Utils.isEmpty(composerJsons)) {
                    // With a lock but no composer.json left, packages are only marked as direct
                    // and the method returns early.
                    ComposerDependencyParser.markDirectDependencies(phpPackages);
                    return;
                }
                
                ComposerDependencyParser.assignDependencyFilesByRank(engine, phpPackages, composerJsons);
            } else {
                // 第二种情况，解析composer.json文件，兜底分析
                ComposerDependencyParser.assignDependencyFiles(engine, phpPackages, composerJsons);
            }
        }
    }

    @Override
    protected void analyzeDependency(Dependency dependency, Engine engine) {

    }

    @Override
    protected final String getAnalyzerEnabledSettingKey() {
        return "analyzer.php.package.enabled";
    }

    @Override
    public String getName() {
        return "Php package Analyzer";
    }

    @Override
    public AnalysisPhase getAnalysisPhase() {
        return phase;
    }

    /**
     * Returns false when no engine dependency ends in composer.lock; otherwise parses only the one
     * with the shortest path, removes every lock found and returns true.
     */
    private static boolean parseComposerLock(Engine engine) {
        /** 获取所有composer.lock文件 */
        // 如果有多个lock文件，取出其中包路径短的lock文件用于解析依赖树
        List<Dependency> composerLocks = Utils.isEmpty(composerLocks = Arrays.stream(engine.getDependencies())
                    .filter(dep -> {
                        if (Utils.isNotEmpty(dep.getActualFilePath()) && dep.getActualFilePath().endsWith("composer.lock")) {
                            return true;
                        }
                        return false;
                    })
                    .collect(Collectors.toList())
                ) ? null : composerLocks;


        if (Utils.isEmpty(composerLocks)) {
            return false;
        }
        // Length difference as comparator: /a/composer.lock (16 chars) sorts before
        // /a/b/composer.lock (18); equal lengths keep engine order because the sort is stable.
        composerLocks = composerLocks.stream().sorted((dep1, dep2) -> {
            return dep1.getActualFilePath().length() - dep2.getActualFilePath().length();
        }).collect(Collectors.toList());

        final ArrayList composerNodes = new ArrayList<>();

        /** 根据 composer.lock 文件开始解析依赖树数据 */
        // 直接解析最短的composer.lock文件作为依赖树
        Dependency dependency = composerLocks.get(0);

        LOGGER.info("解析{}文件=====开始", dependency.getActualFilePath());
        /** 解析依赖树 */
        ComposerDependencyParser.parseComposerProject(dependency.getFileName(), dependency.getFilePath(), new File(dependency.getActualFilePath()), engine, composerNodes, false);
        
        LOGGER.info("解析{}文件=====结束", dependency.getActualFilePath());
            
        // Removing all locks, parsed or not, leaves no composer.lock entry for the later steps.
        composerLocks.forEach(dep -> {
            // 处理完成后从 dependencies 中删除该锁文件
            engine.removeDependency(dep);
        });
        return true;
    }
}
