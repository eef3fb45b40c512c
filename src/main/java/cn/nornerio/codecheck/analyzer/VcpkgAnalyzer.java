package cn.nornerio.codecheck.analyzer;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.codecheck.utils.FileFilterBuilder;
import cn.nornerio.common.dependency.Dependency;

import java.io.FileFilter;

/**
 * vcpkg 清单分析器。
 */
public class VcpkgAnalyzer extends AbstractFileTypeAnalyzer {

    private static final FileFilter FILTER = new FileFilterBuilder()
            .addNames("vcpkg.json", "vcpkg-configuration.json")
            .build();

    /**
     * vcpkg 安装信息输出文件的后缀（"库[特性]:triplet -> 版本" 格式）
     */
    public static final String VCPKG_INSTALLED_INFO = "vcpkg_installed_info.txt";

    /**
     * vcpkg list 输出文件的后缀
     */
    public static final String VCPKG_INSTALLED_LIST = "vcpkg_installed_list.txt";

    public VcpkgAnalyzer() {
    }

    @Override
    public String getName() {
        return "Vcpkg Analyzer";
    }

    @Override
    public AnalysisPhase getAnalysisPhase() {
        return AnalysisPhase.INFORMATION_COLLECTION;
    }

    @Override
    protected String getAnalyzerEnabledSettingKey() {
        return "analyzer.vcpkg.enabled";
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
