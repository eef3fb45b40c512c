/*
 * Collects Python package declarations and imports into engine-wide collections. analyzeDependency
 * branches on the file name. Requirements lines are matched with REQUIREMENT_PATTERN and stored,
 * and the file stays in the engine. Pipfile.lock sections are read as JSON. .py files feed
 * PythonImportCollector, and setup.py is also scanned for install_requires. Every other matched
 * file, Pipfile included, is removed from the engine.
 */
package cn.nornerio.codecheck.analyzer;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.codecheck.utils.FileFilterBuilder;
import cn.nornerio.codecheck.utils.PythonImportCollector;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.nornerio.model.ErrLog;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonValue;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Python 包分析器：源码中的 import、requirements.txt 和 Pipfile。
 */
public class PythonPackageAnalyzer extends AbstractFileTypeAnalyzer {

    private static final Logger LOGGER = LoggerFactory.getLogger(PythonPackageAnalyzer.class);

    /**
     * requirements 中的一行：包名（可带 extras）、比较符和版本，如 requests[socks]==2.31.0
     */
    private static final Pattern REQUIREMENT_PATTERN = Pattern.compile(
            "^([A-Za-z0-9][A-Za-z0-9._-]*)(\\[[^\\]]*\\])?\\s*(===|==|>=|<=|~=|!=|>|<)?\\s*([^\\s;,#]*)");

    /**
     * setup.py 中的 install_requires 列表
     */
    private static final Pattern INSTALL_REQUIRES_PATTERN = Pattern.compile("install_requires\\s*=\\s*\\[([^\\]]*)\\]");

    /**
     * Pipfile matches too; it reaches the removal step in analyzeDependency, and nothing is read
     * from it.
     */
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

    /**
     * PythonImportCollector 写入引擎中的 Python 版本特征和包版本集合时不加锁，逐个文件分析
     */
    @Override
    public boolean supportsParallelProcessing() {
        return false;
    }

    @Override
    protected void analyzeDependency(Dependency dependency, Engine engine) {
        File file = dependency.getActualFile();
        String name = file.getName();
        // 相对于解压目录的路径，用于依赖明细
        String path = file.getAbsolutePath().replace(engine.getTmpDepInfo().get("tmpDir").toString(), "");
        try {
            // This branch is the only one that returns before removeDependency, so only
            // requirements files remain in the engine.
            if (name.startsWith("requirements") && name.endsWith(".txt")) {
                // requirements 文件保留在引擎中，虚拟环境安装时按文件查找
                for (String line : FileUtils.readLines(file, StandardCharsets.UTF_8)) {
                    // For requests[socks]==2.31.0, group 1 is requests, group 3 is == and group 4
                    // is 2.31.0. For a bare flask, group 3 is null and group 4 is empty. Blank
                    // lines, comments and options such as -r fail the leading alphanumeric anchor.
                    Matcher matcher = REQUIREMENT_PATTERN.matcher(line.trim());
                    // 无比较符却跟有其它内容的行（如 git+https://…）不是包声明
                    if (matcher.find() && (matcher.group(3) != null || matcher.group(4).isEmpty())) {
                        // Only an exact pin (== or ===) keeps its version; >=1.0 or ~=2.1 is
                        // stored with an empty version.
                        String version = matcher.group(3) != null && matcher.group(3).startsWith("==") ? matcher.group(4) : "";
                        addRequirement(engine, engine.getPythonRequirements(), engine.getPythonRequirementsPathMap(),
                                matcher.group(1), version, path, file);
                    }
                }
                return;
            }
            // Removal comes before parsing, so a parse failure below still leaves the file out of
            // the engine.
            engine.removeDependency(dependency);
            if ("Pipfile.lock".equals(name)) {
                try (InputStream in = FileUtils.openInputStream(file)) {
                    JsonObject lock = Json.createReader(in).readObject();
                    // develop is read after default, so a package listed in both ends with
                    // develop's version in the shared maps.
                    for (String section : new String[]{"default", "develop"}) {
                        if (lock.containsKey(section)) {
                            for (Map.Entry<String, JsonValue> entry : lock.getJsonObject(section).entrySet()) {
                                // A missing version gives an empty string, and "==1.2" becomes
                                // 1.2. A non-object entry makes asJsonObject throw, which the
                                // RuntimeException catch below logs.
                                String version = entry.getValue().asJsonObject().getString("version", "").replace("==", "");
                                addRequirement(engine, engine.getPythonPipFileLock(), engine.getPythonPipFileLockPathMap(),
                                        entry.getKey(), version, path, file);
                            }
                        }
                    }
                }
            } else if (name.endsWith(".py")) {
                // The relative path is set on the dependency before recordPythonImports, which
                // receives that dependency.
                PythonImportCollector.collectPythonVersion(file, engine);
                dependency.setFilePath(path);
                PythonImportCollector.recordPythonImports(dependency, engine, PythonImportCollector.collectPythonImports(file, engine));
                if ("setup.py".equals(name)) {
                    collectInstallRequires(file, engine);
                }
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.error("解析{}文件失败：{}", file.getAbsolutePath(), e.getMessage());
            engine.addErrLog(new ErrLog(getName(), path, "analyzer_file_parse", "high", e.getMessage()));
        }
    }

    /**
     * 记录一个声明的包及其版本，以及声明所在的文件
     */
    private static void addRequirement(Engine engine, Map<String, String> versions, Map<Map<String, String>, String> paths,
                                       String name, String version, String path, File file) {
        // 包名不区分大小写，import 多为小写：同时按小写名称记录
        for (String key : new String[]{name, name.toLowerCase()}) {
            // For an all-lowercase name both iterations write the same key; Flask gives both Flask
            // and flask. The path map is keyed by a one-entry name-to-version map, so the same
            // name with another version adds a separate path entry, while versions keeps only the
            // last one.
            versions.put(key, version);
            paths.put(Collections.singletonMap(key, version), path + "  actualFilePath: " + file.getAbsolutePath());
        }
        // The file path is registered on every call, once per package line.
        engine.addPythonRequiresPaths(file.getAbsolutePath());
    }

    /**
     * Only the first install_requires = [...] is read, and [^\]]* ends the list at the first
     * closing bracket. Only names are kept, not versions: ['requests>=2', "six"] adds requests and
     * six.
     */
    private static void collectInstallRequires(File file, Engine engine) throws IOException {
        Matcher list = INSTALL_REQUIRES_PATTERN.matcher(FileUtils.readFileToString(file, StandardCharsets.UTF_8));
        if (!list.find()) {
            return;
        }
        for (String item : list.group(1).split(",")) {
            // Leading and trailing quotes are stripped so the name anchor can match.
            Matcher matcher = REQUIREMENT_PATTERN.matcher(item.trim().replaceAll("^['\"]|['\"]$", ""));
            if (matcher.find()) {
                engine.getPythonRequires().add(matcher.group(1));
                engine.addPythonRequiresPaths(file.getAbsolutePath());
            }
        }
    }
}
