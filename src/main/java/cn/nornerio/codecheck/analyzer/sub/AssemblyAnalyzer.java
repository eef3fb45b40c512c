/*
 * Handles .dll and .exe files by asking PythonScriptRunner which ecosystem each one belongs to.
 * Only files classified as nuget are marked with that ecosystem and have their PE version
 * information read into the dependency by PeDependencyParser. Every other file is left unchanged
 * here.
 */
package cn.nornerio.codecheck.analyzer.sub;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.codecheck.analyzer.AbstractFileTypeAnalyzer;
import cn.nornerio.codecheck.analyzer.AnalysisPhase;
import cn.nornerio.codecheck.utils.FileFilterBuilder;
import cn.nornerio.codecheck.utils.PythonScriptRunner;
import cn.nornerio.codecheck.utils.binary2.PeDependencyParser;
import cn.nornerio.common.dependency.Dependency;

import java.io.FileFilter;

/**
 * .NET 程序集分析器。
 */
public class AssemblyAnalyzer extends AbstractFileTypeAnalyzer {

    private static final FileFilter FILTER = new FileFilterBuilder()
            .addExtensions("dll", "exe")
            .build();

    public AssemblyAnalyzer() {
    }

    @Override
    public String getName() {
        return "Assembly Analyzer";
    }

    @Override
    public AnalysisPhase getAnalysisPhase() {
        return AnalysisPhase.INFORMATION_COLLECTION;
    }

    @Override
    protected String getAnalyzerEnabledSettingKey() {
        return "analyzer.assembly.enabled";
    }

    @Override
    protected FileFilter getFileFilter() {
        return FILTER;
    }

    @Override
    protected void prepareFileTypeAnalyzer(Engine engine) {
    }

    /**
     * py 脚本判定为 nuget 的程序集读取版本资源；判定为 cmake 的由 C Binary Analyzer 处理
     */
    @Override
    protected void analyzeDependency(Dependency dependency, Engine engine) {
        // The constant is compared first, so a null classification simply fails the check and
        // leaves the dependency as it was.
        if ("nuget".equals(PythonScriptRunner.detectLanguage(dependency.getActualFilePath()))) {
            dependency.setEcosystem("nuget");
            PeDependencyParser.parsePeVersionInfo(dependency);
        }
    }
}
