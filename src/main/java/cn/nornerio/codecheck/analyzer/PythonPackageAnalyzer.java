package cn.nornerio.codecheck.analyzer;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.codecheck.utils.FileFilterBuilder;
import cn.nornerio.common.dependency.Dependency;

import java.io.FileFilter;
import java.util.regex.Pattern;

/**
 * Python 包分析器：源码中的 import、requirements.txt 和 Pipfile。
 */
public class PythonPackageAnalyzer extends AbstractFileTypeAnalyzer {

    private static final FileFilter FILTER = new FileFilterBuilder()
            .addNames("requirements.txt", "Pipfile", "Pipfile.lock")
            .addExtensions("py")
            .build();

    /**
     * 记录包版本的文件：包目录下的 __init__.py、version.py、__version__.py、_version.py
     */
    public static final FileFilter VERSION_FILE_FILTER = new FileFilterBuilder()
            .addNames("__init__.py", "version.py", "__version__.py", "_version.py")
            .build();

    /**
     * 版本赋值语句，如 __version__ = '1.2.3' 或 VERSION = "1.2"；版本号在第 4 组
     */
    public static final Pattern VERSION_PATTERN = Pattern.compile(
            "\\b(__)?(version|VERSION)(__)?\\s*=\\s*['\"]([^'\"]+)['\"]", Pattern.MULTILINE);

    public PythonPackageAnalyzer() {
    }

    @Override
    public String getName() {
        return "Python Package Analyzer";
    }

    @Override
    public AnalysisPhase getAnalysisPhase() {
        return AnalysisPhase.PRE_INFORMATION_COLLECTION;
    }

    @Override
    protected String getAnalyzerEnabledSettingKey() {
        return "analyzer.python.package.enabled";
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
