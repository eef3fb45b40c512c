package cn.nornerio.codecheck.analyzer;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.codecheck.utils.FileFilterBuilder;
import cn.nornerio.common.dependency.Dependency;

import java.io.FileFilter;

/**
 * MSBuild 项目文件分析器：.csproj 和 .vbproj。
 */
public class MSBuildProjectAnalyzer extends AbstractFileTypeAnalyzer {

    private static final FileFilter FILTER = new FileFilterBuilder()
            .addExtensions("csproj", "vbproj")
            .build();

    public MSBuildProjectAnalyzer() {
    }

    @Override
    public String getName() {
        return "MSBuild Project Analyzer";
    }

    @Override
    public AnalysisPhase getAnalysisPhase() {
        return AnalysisPhase.INFORMATION_COLLECTION;
    }

    @Override
    protected String getAnalyzerEnabledSettingKey() {
        return "analyzer.msbuild.enabled";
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
