/*
 * Gathers C/C++ package names from CMake and Conan files. All conanfiles are handled together
 * once, in prepareFileTypeAnalyzer, ahead of the per-file calls. analyzeDependency then skips
 * them. For each CMake file it merges find_package entries, link libraries and LIBS lines into one
 * name-to-version map and registers every entry as a cmake package.
 */
package cn.nornerio.codecheck.analyzer.sub;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.codecheck.analysis.ConanAnalyzer;
import cn.nornerio.codecheck.analyzer.AbstractFileTypeAnalyzer;
import cn.nornerio.codecheck.analyzer.AnalysisPhase;
import cn.nornerio.codecheck.utils.CmakeLinkParser;
import cn.nornerio.codecheck.utils.DependencyFactory;
import cn.nornerio.codecheck.utils.FileFilterBuilder;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.nornerio.model.ErrLog;

import java.io.FileFilter;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CMake/Conan 分析器：conanfile.txt/conanfile.py 交给 ConanAnalyzer（conan 可用时构建，失败或不可用时解析文件），
 * CMakeLists.txt/*.cmake 由 CmakeLinkParser 提取 find_package、链接库与 LIBS 中的库。
 */
public class CMakeAnalyzer extends AbstractFileTypeAnalyzer {

    private static final Logger LOGGER = LoggerFactory.getLogger(CMakeAnalyzer.class);

    private static final FileFilter FILTER = new FileFilterBuilder()
            .addNames("CMakeLists.txt", "conanfile.txt", "conanfile.py")
            .addExtensions("cmake")
            .build();

    /**
     * find_package(名称 [版本] ...)：第2组为名称，第3组为可能的版本
     */
    private static final String FIND_PACKAGE_PATTERN = "(find_package)\\s*\\(\\s*([^\\s\\)]+)[ \\t]*([^\\s\\)]*)";

    @Override
    public String getName() {
        return "CMake Analyzer";
    }

    @Override
    public AnalysisPhase getAnalysisPhase() {
        return AnalysisPhase.INFORMATION_COLLECTION;
    }

    @Override
    protected String getAnalyzerEnabledSettingKey() {
        return "analyzer.cmake.enabled";
    }

    @Override
    protected FileFilter getFileFilter() {
        return FILTER;
    }

    /**
     * 一次处理引擎中所有的 conanfile
     */
    @Override
    protected void prepareFileTypeAnalyzer(Engine engine) {
        // The engine is assigned to ConanAnalyzer before any call on it. If findConanfiles fails,
        // the error is logged at debug and all Conan handling is skipped.
        ConanAnalyzer conanAnalyzer = new ConanAnalyzer();
        conanAnalyzer.engine = engine;
        List<Dependency> conanfiles;
        try {
            conanfiles = conanAnalyzer.findConanfiles(engine);
        } catch (Exception e) {
            LOGGER.debug(e.getMessage());
            return;
        }
        // unresolved starts as every conanfile, so if the availability check or the build throws,
        // all of them fall back to file parsing.
        List<Dependency> unresolved = conanfiles;
        try {
            ConanAnalyzer.checkConanAvailable();
            // The strategy stored under true is cast to BuildInstallStrategy so that, after
            // runStrategy with true, its failedDependencies gives the files the build did not
            // resolve.
            ConanAnalyzer.BuildInstallStrategy build = (ConanAnalyzer.BuildInstallStrategy) conanAnalyzer.map.get(true);
            conanAnalyzer.runStrategy(conanfiles, true);
            unresolved = build.failedDependencies;
        } catch (Exception e) {
            LOGGER.warn("conan 不可用，按文件解析 conanfile，原因：{}", e.getMessage());
        }
        // 构建失败的 conanfile 按文件解析
        if (!unresolved.isEmpty()) {
            // An empty list, for example when every build succeeded, skips the file-parsing pass.
            conanAnalyzer.runStrategy(unresolved, false);
        }
    }

    @Override
    protected void analyzeDependency(Dependency dependency, Engine engine) {
        String fileName = dependency.getActualFile().getName();
        // conanfile 已在 prepareFileTypeAnalyzer 中处理
        if (fileName.startsWith("conanfile.")) {
            return;
        }
        try {
            String cmakeText = FileUtils.readFileToString(dependency.getActualFile(), StandardCharsets.UTF_8);
            // LinkedHashMap keeps names in first-seen order across all three collectors, one entry
            // per name.
            Map<String, String> depends = new LinkedHashMap<>();
            // For find_package(OpenSSL 1.1 REQUIRED), group 2 is OpenSSL and group 3 is 1.1. For
            // find_package(ZLIB), group 3 is empty. A word in the version position, as in
            // find_package(Boost REQUIRED), is captured the same way.
            CmakeLinkParser.collectMatches(FIND_PACKAGE_PATTERN, cmakeText, depends, true);
            CmakeLinkParser.collectCmakeLinks(cmakeText, depends);
            // The file is read twice: once whole for the regex collectors and once as lines for
            // LIBS parsing.
            CmakeLinkParser.parseLibsLines(FileUtils.readLines(dependency.getActualFile(), StandardCharsets.UTF_8), depends);
            depends.forEach((name, version) -> DependencyFactory.registerPackage(engine, name, version, "cmake", dependency));
        } catch (Exception e) {
            LOGGER.error("{} 文件解析失败，原因：{}", dependency.getActualFilePath(), e.getMessage());
            engine.addErrLog(new ErrLog(getName(), dependency.getFileName(), "analyzer_file_parse", "high", e.getMessage()));
        }
    }
}
