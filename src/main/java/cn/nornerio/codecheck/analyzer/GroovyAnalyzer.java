/*
 * Handles .groovy files in two passes during pre-information collection. On the first pass it
 * collects Grab artifact declarations from the script into the engine. On a later pass, over files
 * flagged for second processing, it loads the script's imports and then drops the file's own
 * dependency from the engine.
 */
package cn.nornerio.codecheck.analyzer;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.codecheck.utils.FileFilterBuilder;
import cn.nornerio.codecheck.utils.GroovyGrabProcessor;
import cn.nornerio.codecheck.utils.PythonImportCollector;
import cn.nornerio.common.dependency.Dependency;

import java.io.File;
import java.io.FileFilter;

import javax.annotation.concurrent.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An analyzer for the Groovy language.
 *
 */
@ThreadSafe
public class GroovyAnalyzer extends AbstractFileTypeAnalyzer {

    private static final Logger LOGGER = LoggerFactory.getLogger(GroovyAnalyzer.class);

    private static final FileFilter groovyFileFilter = new FileFilterBuilder().addExtensions("groovy").build();

    @Override
    protected final FileFilter getFileFilter() {
        return groovyFileFilter;
    }

    private static final AnalysisPhase preInformationPhase = AnalysisPhase.PRE_INFORMATION_COLLECTION;

    private String packageName;

    @Override
    protected void prepareFileTypeAnalyzer(Engine engine) {
        // Reads the package name from the engine's POM parse configuration during preparation,
        // before this analyzer handles files.
        packageName=engine.getPomParseConfig().getPackageName();
    }

    @Override
    protected void analyzeDependency(final Dependency dependency, Engine engine) {
        final File actualFile = dependency.getActualFile();
        // The branch is chosen solely by PythonImportCollector's second-process check on the
        // actual file, so the same check governs both Groovy and Python handling.
        if (PythonImportCollector.isSecondProcessFile(actualFile)) {
            GroovyGrabProcessor.loadGroovyImports(engine, actualFile);
            engine.removeDependency(dependency);//二次处理之后删除此dependency
        } else {
            //只在首次分析过程使用
            GroovyGrabProcessor.collectGrabArtifacts(actualFile, engine);
        }
    }

    @Override
    protected final String getAnalyzerEnabledSettingKey() {
        return "analyzer.groovy.enabled";
    }

    @Override
    public String getName() {
        return "Groovy Analyzer";
    }

    @Override
    public AnalysisPhase getAnalysisPhase() {
        // Runs in PRE_INFORMATION_COLLECTION, unlike the Go module analyzer, which uses
        // INFORMATION_COLLECTION.
        return preInformationPhase;
    }
}
