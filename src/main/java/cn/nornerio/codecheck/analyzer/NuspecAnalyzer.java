package cn.nornerio.codecheck.analyzer;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.codecheck.utils.FileFilterBuilder;
import cn.nornerio.common.dependency.Dependency;

import java.io.FileFilter;

/**
 * NuGet .nuspec 分析器。
 */
public class NuspecAnalyzer extends AbstractFileTypeAnalyzer {

    private static final FileFilter FILTER = new FileFilterBuilder()
            .addExtensions("nuspec")
            .build();

    public NuspecAnalyzer() {
    }

    @Override
    public String getName() {
        return "Nuspec Analyzer";
    }

    @Override
    public AnalysisPhase getAnalysisPhase() {
        return AnalysisPhase.INFORMATION_COLLECTION;
    }

    @Override
    protected String getAnalyzerEnabledSettingKey() {
        return "analyzer.nuspec.enabled";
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
