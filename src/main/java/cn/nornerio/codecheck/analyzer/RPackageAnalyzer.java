package cn.nornerio.codecheck.analyzer;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.codecheck.utils.FileFilterBuilder;
import cn.nornerio.codecheck.utils.PythonImportCollector;
import cn.nornerio.codecheck.utils.RLibraryCollector;
import cn.nornerio.common.dependency.Dependency;

import java.io.FileFilter;

import javax.annotation.concurrent.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 解析 R 语言依赖
 *
 */
@ThreadSafe
public class RPackageAnalyzer extends AbstractFileTypeAnalyzer {

    /**
     * The logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(RPackageAnalyzer.class);

    /**
     * 项目文件过滤器
     */
    private static final FileFilter rFileFilter = new FileFilterBuilder()
            .addExtensions("R")
            .addExtensions("r")
            .build();

    /**
     * This analyzer runs in the pre-information-collection phase, ahead of the other file
     * analyzers here, which run in information collection.
     */
    private static final AnalysisPhase analysisPhase = AnalysisPhase.PRE_INFORMATION_COLLECTION;

    /**
     * Returns the FileFilter
     *
     * @return the FileFilter
     */
    @Override
    protected final FileFilter getFileFilter() {
        return rFileFilter;
    }

    /**
     * Collects the R libraries of the passed in R file.
     *
     * @param dependency the dependency being analyzed
     * @param engine     the engine being used to perform the scan
     */
    @Override
    protected void analyzeDependency(Dependency dependency, Engine engine) {
        // Files flagged as second-process files restore previously saved R library state into the
        // engine instead of being scanned again for libraries.
        if (PythonImportCollector.isSecondProcessFile(dependency.getActualFile())) {
            RLibraryCollector.loadRLibraryState(engine, dependency.getActualFile());
        } else {
            RLibraryCollector.collectRLibraries(dependency, engine);
        }
        // In both branches the .R file itself is dropped from the dependency list; only the
        // libraries collected from it are reported.
        engine.removeDependency(dependency);
    }

    /**
     * Initializes the RPackageAnalyzer.
     */
    @Override
    protected void prepareFileTypeAnalyzer(Engine engine) {
    }

    /**
     * Returns the setting key to determine if the analyzer is enabled.
     *
     * @return the key for the analyzer's enabled property
     */
    @Override
    protected final String getAnalyzerEnabledSettingKey() {
        return "analyzer.groovy.enabled";
    }

    /**
     * Returns the name of the analyzer.
     *
     * @return the name of the analyzer.
     */
    @Override
    public String getName() {
        return "R Package Analyzer";
    }

    /**
     * Returns the phase that the analyzer works in.
     *
     * @return the phase that the analyzer works in
     */
    @Override
    public AnalysisPhase getAnalysisPhase() {
        return analysisPhase;
    }
}
