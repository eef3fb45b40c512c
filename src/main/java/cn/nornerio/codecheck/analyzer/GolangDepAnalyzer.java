package cn.nornerio.codecheck.analyzer;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.codecheck.utils.FileFilterBuilder;
import cn.nornerio.common.dependency.Dependency;

import java.io.FileFilter;

/**
 * Golang dep/godep 分析器，产生 godep-Golang 生态的依赖。
 */
public class GolangDepAnalyzer extends AbstractFileTypeAnalyzer {

    private static final FileFilter FILTER = new FileFilterBuilder()
            .addNames("Gopkg.lock", "Gopkg.toml", "Godeps.json")
            .build();

    public GolangDepAnalyzer() {
    }

    @Override
    public String getName() {
        return "Golang Dep Analyzer";
    }

    @Override
    public AnalysisPhase getAnalysisPhase() {
        return AnalysisPhase.INFORMATION_COLLECTION;
    }

    @Override
    protected String getAnalyzerEnabledSettingKey() {
        return "analyzer.golang.dep.enabled";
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
