package cn.nornerio.codecheck.analyzer.sub;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.codecheck.analyzer.AbstractFileTypeAnalyzer;
import cn.nornerio.codecheck.analyzer.AnalysisPhase;
import cn.nornerio.codecheck.utils.FileFilterBuilder;
import cn.nornerio.common.dependency.Dependency;

import java.io.FileFilter;

/**
 * PHP composer.lock 分析器。
 */
public class ComposerLockAnalyzer extends AbstractFileTypeAnalyzer {

    private static final FileFilter FILTER = new FileFilterBuilder()
            .addNames("composer.lock")
            .build();

    public ComposerLockAnalyzer() {
    }

    @Override
    public String getName() {
        return "Composer.lock analyzer";
    }

    @Override
    public AnalysisPhase getAnalysisPhase() {
        return AnalysisPhase.INFORMATION_COLLECTION;
    }

    @Override
    protected String getAnalyzerEnabledSettingKey() {
        return "analyzer.composer.lock.enabled";
    }

    @Override
    protected FileFilter getFileFilter() {
        return FILTER;
    }

    @Override
    protected void prepareFileTypeAnalyzer(Engine engine) {
    }

    @Override
    protected void analyzeDependency(Dependency dependency, Engine engine) {
    }
}
