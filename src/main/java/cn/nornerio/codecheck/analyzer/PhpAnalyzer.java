/*
 * Turns Composer installed.json files into dependency data via ComposerDependencyParser during
 * docker scans and removes those files from the engine's list. Each analyzed installed.json is
 * removed from the engine whether or not the scan type is docker.
 */
package cn.nornerio.codecheck.analyzer;

import cn.nornerio.codecheck.Engine;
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

public class PhpAnalyzer extends AbstractFileTypeAnalyzer {

    private static final Logger LOGGER = LoggerFactory.getLogger(PhpAnalyzer.class);

    private static final AnalysisPhase phase = AnalysisPhase.PRE_INFORMATION_COLLECTION;
    private static final FileFilter fileFilter = (new FileFilterBuilder()).addNames("installed.json").build();

    public PhpAnalyzer() {

    }

    @Override
    protected final FileFilter getFileFilter() {
        return fileFilter;
    }

    @Override
    protected void prepareFileTypeAnalyzer(Engine engine) {
    }

    @Override
    protected void analyzeDependency(Dependency dependency, Engine engine) {
        // For any other package type the only effect is removing this file from the engine.
        String packageType = engine.getPomParseConfig().getPackageType();
        if (packageType.equalsIgnoreCase("docker")) {
            /** 获取所有composer目录下的installed.json文件 */
            List<Dependency> composerLocks = Utils.isEmpty(composerLocks = Arrays.stream(engine.getDependencies())
                    .filter(dep -> {
                        if (dep.getActualFilePath().contains("composer")) {
                            if (dep.getActualFilePath().endsWith("installed.json")) {
                                return true;
                            }
                        }
                        return false;
                    })
                    .collect(Collectors.toList())) ? null : composerLocks;
            
            // One node list shared by all parses in this call, so results from several files
            // accumulate in it.
            final ArrayList composerNodes = new ArrayList<>();

            /** 根据 installed.json 文件开始解析依赖树数据 */
            if (!Utils.isEmpty(composerLocks)) {
                composerLocks.forEach( dep -> {
                    LOGGER.info("解析{}文件=====开始", dep.getActualFilePath());

                        /** 解析依赖树 */
                        ComposerDependencyParser.parseComposerProject(dep.getFileName(), dep.getFilePath(), new File(dep.getActualFilePath()), engine, composerNodes, false);
                        // 处理完成后从 dependencies 中删除该文件
                        LOGGER.info("解析{}文件=====结束", dep.getActualFilePath());
                        // Since the filter reads the engine's current list, a removed file is not
                        // found and parsed again by a later call.
                        engine.removeDependency(dep);
                    
                });
            }
        }
        engine.removeDependency(dependency);
    }

    @Override
    protected final String getAnalyzerEnabledSettingKey() {
        return "analyzer.php.enabled";
    }

    @Override
    public String getName() {
        return "Php Analyzer";
    }

    @Override
    public AnalysisPhase getAnalysisPhase() {
        return phase;
    }
}
