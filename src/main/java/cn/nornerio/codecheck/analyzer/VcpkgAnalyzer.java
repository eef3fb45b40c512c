/*
 * Reads one saved vcpkg output file per matched dependency with VcpkgTreeParser. It adds a
 * Dependency built from each parsed builder and records the parser's tree when that tree has a
 * root with children.
 */
package cn.nornerio.codecheck.analyzer;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.codecheck.parse.VcpkgTreeParser;
import cn.nornerio.codecheck.utils.FileFilterBuilder;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.utils.Utils;

import java.io.FileFilter;
import java.util.Collections;

import org.apache.commons.io.filefilter.SuffixFileFilter;

/**
 * vcpkg 分析器：解析保存下来的 vcpkg 输出（vcpkg list、安装信息），生成 cmake 依赖和依赖树。
 */
public class VcpkgAnalyzer extends AbstractFileTypeAnalyzer {

    /**
     * vcpkg 安装信息输出文件的后缀（"库[特性]:triplet -> 版本" 格式）
     */
    public static final String VCPKG_INSTALLED_INFO = "vcpkg_installed_info.txt";

    /**
     * vcpkg list 输出文件的后缀
     */
    public static final String VCPKG_INSTALLED_LIST = "vcpkg_installed_list.txt";

    /**
     * SuffixFileFilter compares the end of the name, case-sensitively by default, so a prefixed
     * name such as x_vcpkg_installed_list.txt also qualifies.
     */
    private static final FileFilter FILTER = new FileFilterBuilder()
            .addFilters(new SuffixFileFilter(new String[]{VCPKG_INSTALLED_INFO, VCPKG_INSTALLED_LIST}))
            .build();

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
        // The parser gets only this one file, so each output file builds its own dependency list
        // and tree. The source dependency is passed in for the entries it builds.
        VcpkgTreeParser parser = new VcpkgTreeParser(Collections.singletonList(dependency.getActualFile()), dependency);
        parser.parse();
        // parse must run before dependencies and getRootNode are read. Each builder becomes a
        // Dependency tied to the source dependency.
        parser.dependencies.forEach(builder -> engine.addDependency(builder.toDependency(dependency)));
        // A null root, or one without children, records no tree, but the dependencies above are
        // still added.
        if (parser.getRootNode() != null && Utils.isNotEmpty(parser.getRootNode().getChildren())) {
            engine.addDependencyTree(parser.getRootNode());
        }
    }
}
