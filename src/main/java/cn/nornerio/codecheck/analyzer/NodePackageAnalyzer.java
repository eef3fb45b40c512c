/*
 * Turns npm manifests and lock files into npm dependencies and a dependency tree.
 * analyzeDependency runs once per matched file. A package.json or yarn.lock is dropped from the
 * engine when its directory holds a lock file, and is left as is otherwise. A lock file is always
 * removed, normalised by toDependencies into the nested dependencies shape, and handed to the
 * engine's special handler under its file name. processDependencies, also used by
 * processJenkinsDependencies, builds the tree with NpmDependencyParser, limits its top level to
 * the packages package.json declares, and walks it in addDependencies, registering each
 * name:version once.
 */
package cn.nornerio.codecheck.analyzer;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.codecheck.utils.FileFilterBuilder;
import cn.nornerio.codecheck.utils.NpmDependencyParser;
import cn.nornerio.common.data.nexus.GradleNode;
import cn.nornerio.common.dependency.Confidence;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.dependency.naming.PackageURLBuilder;
import cn.nornerio.common.dependency.naming.PurlIdentifier;
import cn.nornerio.common.nornerio.model.ErrLog;
import cn.nornerio.common.utils.Checksum;
import cn.nornerio.common.utils.Utils;

import com.github.packageurl.MalformedPackageURLException;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Node.js 包分析器：package.json 及锁文件。
 */
public class NodePackageAnalyzer extends AbstractFileTypeAnalyzer {

    private static final Logger LOGGER = LoggerFactory.getLogger(NodePackageAnalyzer.class);

    /**
     * npm 的锁文件，两者格式相同
     */
    private static final List<String> LOCK_FILES = Arrays.asList("package-lock.json", "npm-shrinkwrap.json");

    /**
     * Only these exact names reach analyzeDependency. yarn.lock matches but is not in LOCK_FILES,
     * so it is only kept or dropped and is never parsed here.
     */
    private static final FileFilter FILTER = new FileFilterBuilder()
            .addNames("package.json", "package-lock.json", "npm-shrinkwrap.json", "yarn.lock")
            .build();

    public NodePackageAnalyzer() {
    }

    @Override
    public String getName() {
        return "Node.js Package Analyzer";
    }

    @Override
    public AnalysisPhase getAnalysisPhase() {
        return AnalysisPhase.PRE_INFORMATION_COLLECTION;
    }

    @Override
    protected String getAnalyzerEnabledSettingKey() {
        return "analyzer.node.package.enabled";
    }

    @Override
    protected FileFilter getFileFilter() {
        return FILTER;
    }

    @Override
    protected void prepareFileTypeAnalyzer(Engine engine) {
    }

    /**
     * Both branches remove the file whenever a lock file governs the directory, so a module with
     * package.json and package-lock.json yields only the lock file's packages. Parse errors are
     * logged and recorded as a high-severity ErrLog after the lock file has already left the
     * engine, so a broken lock file leaves no entry for that module.
     */
    @Override
    protected void analyzeDependency(Dependency dependency, Engine engine) {
        File file = dependency.getActualFile();
        File dir = file.getParentFile();
        // 有锁文件的模块只解析锁文件；没有锁文件时保留原文件
        if (!LOCK_FILES.contains(file.getName())) {
            // Siblings are checked on disk rather than in the engine, so the result does not
            // depend on which file of the directory is analysed first.
            if (LOCK_FILES.stream().anyMatch(lock -> new File(dir, lock).isFile())) {
                engine.removeDependency(dependency);
            }
            return;
        }
        // The lock file entry itself is never kept, even when the parse below fails.
        engine.removeDependency(dependency);
        try (InputStream in = FileUtils.openInputStream(file)) {
            JsonObject lock = toDependencies(Json.createReader(in).readObject());
            // The map holds one entry: the lock file's name mapped to the normalised lock JSON.
            // The same directory is passed both as the temporary and as the base directory.
            engine.getSpecialHandler().handle(this, engine.getRootFile(), dir, dir, Collections.singletonMap(file.getName(), lock));
        } catch (Exception e) {
            LOGGER.error("解析{}文件失败：{}", file.getAbsolutePath(), e.getMessage());
            engine.addErrLog(new ErrLog(getName(), dependency.getFilePath(), "analyzer_file_parse", "high", e.getMessage()));
        }
    }

    /**
     * 将一个模块的 dependencies 结果转为依赖和依赖树，由 engine.getSpecialHandler() 的处理器调用。
     *
     * @param dependencies 模块的依赖结果
     * @param osTemp       模块下临时目录
     * @param targetDir    项目基础目录
     * @param name         模块（配置文件）名称
     * @param engine       引擎
     */
    public void processDependencies(JsonObject dependencies, File osTemp, File targetDir, String name, Engine engine) {
        // name is resolved directly under targetDir, for example package-lock.json, so both the
        // file path and getFileContent below expect the lock file to sit there.
        File lockFile = new File(targetDir, name);
        GradleNode tops = NpmDependencyParser.loadDependencyTree(dependencies);
        // The root copies the top node's artifact id and version with an empty group and type js.
        // It starts with no children; attachFilteredChildren fills it from tops using the declared
        // names.
        GradleNode root = new GradleNode("", tops.getArtifactId(), tops.getVersion(), "js");
        List<String> declared = new ArrayList<>();
        File packageJson = new File(targetDir, "package.json");
        if (packageJson.isFile()) {
            try (InputStream in = FileUtils.openInputStream(packageJson)) {
                JsonObject manifest = Json.createReader(in).readObject();
                // Names from all three sections are merged into one unscoped list; a name declared
                // in two sections appears twice.
                for (String key : new String[]{"dependencies", "devDependencies", "optionalDependencies"}) {
                    if (manifest.containsKey(key)) {
                        declared.addAll(manifest.getJsonObject(key).keySet());
                    }
                }
            } catch (IOException e) {
                // On a read failure, declared keeps any names gathered before it and the tree is
                // still built.
                LOGGER.error("读取{}失败：{}", packageJson.getAbsolutePath(), e.getMessage());
            }
        } else {
            // 没有 package.json 时，锁文件顶层的包都视为直接依赖
            tops.getChildren().forEach(node -> declared.add(node.getArtifactId()));
        }
        NpmDependencyParser.attachFilteredChildren(declared, tops, root, dependencies);
        engine.addDependencyTree(root);
        // Scopes are looked up by package name, so a name missing from this map later yields a
        // null scope.
        Map<String, String> scopes = NpmDependencyParser.collectDependencyScopes(dependencies);
        Dependency lockDependency = new Dependency(lockFile, true);
        // The engine's tmpDir text is stripped to give a relative path, e.g.
        // /tmp/x/app/package-lock.json with tmpDir /tmp/x becomes /app/package-lock.json.
        lockDependency.setFilePath(lockFile.getAbsolutePath().replace(engine.getTmpDepInfo().get("tmpDir").toString(), ""));
        String content = Utils.getFileContent(lockFile);
        // Root's children start at depth 1, and one HashSet shared by every recursive call removes
        // duplicates across the whole tree.
        addDependencies(root.getChildren(), 1, scopes, lockDependency, content, new HashSet<>(), engine);
    }

    /**
     * lockfileVersion 3 的锁文件只有 packages（键为 node_modules 路径），转为 lockfileVersion 1 的嵌套 dependencies 形式
     */
    private static JsonObject toDependencies(JsonObject lock) {
        // An object that already has dependencies, or that lacks packages, is returned unchanged.
        // Only a packages-only object is rebuilt.
        if (lock.containsKey("dependencies") || !lock.containsKey("packages")) {
            return lock;
        }
        // The rebuilt object keeps every original key, packages included, and gains dependencies
        // built from the top-level node_modules entries.
        return Json.createObjectBuilder(lock).add("dependencies", nestedDependencies(lock.getJsonObject("packages"), "")).build();
    }

    private static JsonObject nestedDependencies(JsonObject packages, String path) {
        JsonObjectBuilder dependencies = Json.createObjectBuilder();
        String prefix = path.isEmpty() ? "node_modules/" : path + "/node_modules/";
        for (String key : packages.keySet()) {
            // Keys outside the prefix, including the root entry "", map to an empty name and are
            // skipped.
            String name = key.startsWith(prefix) ? key.substring(prefix.length()) : "";
            // Names still containing /node_modules/ belong to a deeper level and are left for the
            // recursive call. A scoped name like @s/c has a slash but no /node_modules/, so it
            // stays at this level.
            if (!name.isEmpty() && !name.contains("/node_modules/")) {
                JsonObject pkg = packages.getJsonObject(key);
                JsonObjectBuilder entry = Json.createObjectBuilder().add("version", pkg.getString("version", ""));
                if (pkg.containsKey("dependencies")) {
                    // The package's own name-to-range map becomes requires, as in the nested
                    // format; ranges are copied as written.
                    entry.add("requires", pkg.getJsonObject("dependencies"));
                }
                // Only a true dev flag is carried over; other flags on the entry are not copied.
                if (pkg.getBoolean("dev", false)) {
                    entry.add("dev", true);
                }
                // Recursing with the full key as the path finds packages installed in this
                // package's own node_modules. An empty result adds no dependencies key.
                JsonObject nested = nestedDependencies(packages, key);
                if (!nested.isEmpty()) {
                    entry.add("dependencies", nested);
                }
                dependencies.add(name, entry);
            }
        }
        return dependencies.build();
    }

    /**
     * added is keyed by name:version and shared by every call, so each coordinate yields one
     * Dependency, using the depth at which the walk first reaches it. For example, a:1.0.0 seen at
     * depth 1 and again at depth 3 is recorded once, as depth 1.
     */
    private void addDependencies(List<GradleNode> nodes, int depth, Map<String, String> scopes, Dependency lock,
                                 String content, Set<String> added, Engine engine) {
        for (GradleNode node : nodes) {
            String coordinate = String.format("%s:%s", node.getArtifactId(), node.getVersion());
            if (added.add(coordinate)) {
                Dependency dependency = new Dependency(lock.getActualFile(), true);
                dependency.setEcosystem("npm");
                dependency.setName(node.getArtifactId());
                dependency.setVersion(node.getVersion());
                dependency.setDisplayFileName(coordinate);
                dependency.setPackagePath(coordinate);
                dependency.setFilePath(lock.getFilePath());
                // The checksum is derived from the coordinate text rather than from file bytes, so
                // equal coordinates get equal checksums.
                dependency.setSha1sum(Checksum.getSHA1Checksum(coordinate));
                try {
                    // When the PURL cannot be built, the failure is logged at debug and the
                    // dependency is still added without that identifier.
                    dependency.addSoftwareIdentifier(new PurlIdentifier(PackageURLBuilder.aPackageURL().withType("npm")
                            .withName(node.getArtifactId()).withVersion(node.getVersion()).build(), Confidence.HIGHEST));
                } catch (MalformedPackageURLException e) {
                    LOGGER.debug("无法为{}构建PackageURL，原因：{}", coordinate, e.getMessage());
                }
                // Depth 1 is labelled direct and every deeper level indirect. The scope is null
                // when the name is absent from scopes.
                dependency.setDepExtDetail(depth == 1 ? "直接依赖" : "间接依赖", String.valueOf(depth),
                        scopes.get(node.getArtifactId()), "file", lock.getFilePath(), lock.getFilePath(), content,
                        "\"" + node.getArtifactId() + "\"", "dependencies", false);
                engine.addDependency(dependency);
            }
        }
        // 同一层的包先登记，再遍历下一层：声明的包即使在更深处另有副本，也按本层记录
        for (GradleNode node : nodes) {
            addDependencies(node.getChildren(), depth + 1, scopes, lock, content, added, engine);
        }
    }

    /**
     * Jenkins 来源的依赖处理，由 JenkinsHandler 调用。
     *
     * @param engine    引擎
     * @param cloneDir  代码目录
     * @param resultDir 结果目录
     * @param cfgFile   配置文件名称
     */
    public void processJenkinsDependencies(Engine engine, File cloneDir, File resultDir, String cfgFile) {
        // The result file goes through the same normalisation as a lock file, and resultDir serves
        // as both the temporary and the target directory. cfgFile must therefore name a file
        // directly inside resultDir, and a package.json beside it, if present, filters the top
        // level.
        File result = new File(resultDir, cfgFile);
        try (InputStream in = FileUtils.openInputStream(result)) {
            processDependencies(toDependencies(Json.createReader(in).readObject()), resultDir, resultDir, cfgFile, engine);
        } catch (IOException e) {
            LOGGER.error("读取{}失败：{}", result.getAbsolutePath(), e.getMessage());
        }
    }
}
