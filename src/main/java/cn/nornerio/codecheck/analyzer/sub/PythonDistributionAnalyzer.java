package cn.nornerio.codecheck.analyzer.sub;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.codecheck.analyzer.AbstractFileTypeAnalyzer;
import cn.nornerio.codecheck.analyzer.AnalysisPhase;
import cn.nornerio.codecheck.utils.FileFilterBuilder;
import cn.nornerio.common.dependency.Dependency;

import java.io.FileFilter;

/**
 * Python 发行包分析器：dist-info/METADATA、egg-info/PKG-INFO、whl 和 egg。
 */
public class PythonDistributionAnalyzer extends AbstractFileTypeAnalyzer {

    private static final FileFilter FILTER = new FileFilterBuilder()
            .addNames("METADATA", "PKG-INFO")
            .addExtensions("whl", "egg")
            .build();

    public PythonDistributionAnalyzer() {
    }

    @Override
    public String getName() {
        return "Python Distribution Analyzer";
    }

    @Override
    public AnalysisPhase getAnalysisPhase() {
        return AnalysisPhase.INFORMATION_COLLECTION;
    }

    @Override
    protected String getAnalyzerEnabledSettingKey() {
        return "analyzer.python.distribution.enabled";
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
