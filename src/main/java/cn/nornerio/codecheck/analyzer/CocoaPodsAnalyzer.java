/*
 * Turns CocoaPods manifests into dependencies and a dependency tree. Each file becomes a
 * GradleNode tree rooted at the project directory or podspec, and every node below the root
 * becomes a package added to the engine. The tree itself is registered only when the root has
 * children. Podfile.lock is read as YAML, with PODS supplying versions and nested requirements,
 * while Podfile and podspec text is matched with regular expressions. Any parse failure is logged
 * and recorded as an ErrLog instead of stopping the run.
 */
package cn.nornerio.codecheck.analyzer;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.codecheck.cocoapods.CocoaPodsPackage;
import cn.nornerio.codecheck.utils.FileFilterBuilder;
import cn.nornerio.common.data.nexus.GradleNode;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.nornerio.model.ErrLog;
import cn.nornerio.common.utils.Utils;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

/**
 * CocoaPods 分析器：Podfile、Podfile.lock 和 .podspec。
 */
public class CocoaPodsAnalyzer extends AbstractFileTypeAnalyzer {

    private static final Logger LOGGER = LoggerFactory.getLogger(CocoaPodsAnalyzer.class);

    /**
     * Podfile.lock 中的条目，如 "AFNetworking/NSURLSession (4.0.1)"、"Alamofire (~> 5.4)"
     */
    private static final Pattern LOCK_ENTRY = Pattern.compile("^(\\S+)(?: \\((.*)\\))?$");

    /**
     * 版本约束中的版本号，如 "~> 5.4" 中的 5.4
     */
    private static final Pattern VERSION = Pattern.compile("\\d[\\w.\\-]*");

    /**
     * Exact names select the two Podfile variants, and the extension selects any *.podspec.
     */
    private static final FileFilter FILTER = new FileFilterBuilder()
            .addNames("Podfile", "Podfile.lock")
            .addExtensions("podspec")
            .build();

    public CocoaPodsAnalyzer() {
    }

    @Override
    public String getName() {
        return "CocoaPods Package Analyzer";
    }

    @Override
    public AnalysisPhase getAnalysisPhase() {
        return AnalysisPhase.INFORMATION_COLLECTION;
    }

    @Override
    protected String getAnalyzerEnabledSettingKey() {
        return "analyzer.cocoapods.enabled";
    }

    @Override
    protected FileFilter getFileFilter() {
        return FILTER;
    }

    @Override
    protected void prepareFileTypeAnalyzer(Engine engine) {
    }

    /**
     * Podfile.lock 给出锁定版本和依赖关系；Podfile 的 pod、.podspec 的 dependency 声明只有版本约束，
     * Podfile 旁有 Podfile.lock 时以锁文件为准
     */
    @Override
    protected void analyzeDependency(Dependency dependency, Engine engine) {
        File file = dependency.getActualFile();
        try {
            GradleNode root;
            if ("Podfile.lock".equals(file.getName())) {
                root = parsePodfileLock(file);
            } else if ("Podfile".equals(file.getName())) {
                // Skipped when a lock file sits in the same directory, because that lock is
                // analysed on its own and carries exact versions.
                if (new File(file.getParentFile(), "Podfile.lock").isFile()) {
                    return;
                }
                // The root is named after the containing directory and has an empty group and
                // version.
                root = new GradleNode("", file.getParentFile().getName(), "", "cocoapods");
                parseDeclarations(Utils.getFileContent(file), "pod", root);
            } else {
                String content = Utils.getFileContent(file);
                // Name and version come from the first '.name =' and '.version =' assignments;
                // either is null when absent.
                root = new GradleNode("", matchFirst("\\.name\\s*=\\s*['\"]([^'\"]+)['\"]", content),
                        matchFirst("\\.version\\s*=\\s*['\"]([^'\"]+)['\"]", content), "cocoapods");
                // Example: "s.dependency 'AFNetworking', '~> 4.0'" matches the keyword pattern and
                // adds child AFNetworking at version 4.0.
                parseDeclarations(content, "\\w+\\.dependency", root);
            }
            Set<CocoaPodsPackage> packages = new LinkedHashSet<>();
            collectPackages(root, packages);
            // LinkedHashSet keeps discovery order and collapses packages that compare equal before
            // each one becomes a dependency.
            packages.forEach(pkg -> engine.addDependency(pkg.buildDependency(dependency)));
            // A file with no declarations adds packages of none and no tree.
            if (Utils.isNotEmpty(root.getChildren())) {
                engine.addDependencyTree(root, false);
            }
        } catch (Exception e) {
            LOGGER.error("解析{}失败：{}", dependency.getActualFilePath(), e.getMessage());
            // Any exception, including YAML errors or a missing PODS list, ends this file's
            // analysis with an error log entry.
            engine.addErrLog(new ErrLog(getName(), dependency.getFileName(), "analyzer_file_parse", "high", e.getMessage()));
        }
    }

    /**
     * 树根为项目目录，子节点为 DEPENDENCIES 中的 pod，其下按 PODS 中记录的依赖展开
     */
    @SuppressWarnings("unchecked")
    private static GradleNode parsePodfileLock(File file) {
        Map<String, Object> lock = new Yaml().load(Utils.getFileContent(file));
        Map<String, String> versions = new HashMap<>();
        Map<String, List<String>> requires = new HashMap<>();
        // A missing PODS key yields null, so the loop throws and the caller's catch records the
        // failure.
        for (Object pod : (List<Object>) lock.get("PODS")) {
            // A pod with requirements is a single-key map from its entry to a child list; a pod
            // without them is a plain string.
            String entry = pod instanceof Map ? ((Map<String, Object>) pod).keySet().iterator().next() : pod.toString();
            Matcher m = LOCK_ENTRY.matcher(entry.trim());
            if (m.matches()) {
                // Example: 'Alamofire (5.4.0)' stores Alamofire -> 5.4.0, a subspec
                // 'AFNetworking/NSURLSession (4.0.1)' is keyed by its full path, and an entry
                // without parentheses stores null.
                versions.put(m.group(1), m.group(2));
                if (pod instanceof Map) {
                    // Child lists keep their raw strings, constraints included, for addLockNode to
                    // parse again.
                    requires.put(m.group(1), ((Map<String, List<String>>) pod).get(entry));
                }
            }
        }
        GradleNode root = new GradleNode("", file.getParentFile().getName(), "", "cocoapods");
        Object direct = lock.get("DEPENDENCIES");
        // Without DEPENDENCIES, every pod listed in PODS is treated as top-level.
        for (Object entry : direct == null ? versions.keySet() : (List<Object>) direct) {
            // A fresh path set for each top-level pod limits cycle detection to the branch being
            // built.
            addLockNode(root, entry.toString(), versions, requires, new HashSet<>());
        }
        return root;
    }

    private static void addLockNode(GradleNode parent, String entry, Map<String, String> versions,
                                    Map<String, List<String>> requires, Set<String> path) {
        Matcher m = LOCK_ENTRY.matcher(entry.trim());
        // add fails when the pod is already an ancestor on this branch, so cycles stop here; the
        // same pod may still appear under other branches.
        if (!m.matches() || !path.add(m.group(1))) {
            return;
        }
        // The version recorded in PODS is preferred; only a pod absent from PODS falls back to its
        // own constraint, so 'Alamofire (~> 5.4)' gives 5.4.
        GradleNode node = new GradleNode("", m.group(1), versions.getOrDefault(m.group(1), toVersion(m.group(2))), "cocoapods");
        parent.addChildNode(node);
        List<String> children = requires.get(m.group(1));
        if (children != null) {
            children.forEach(child -> addLockNode(node, child, versions, requires, path));
        }
        // Removing on the way back up keeps path holding only the current chain of ancestors.
        path.remove(m.group(1));
    }

    /**
     * 读取 `关键字 'name', '约束'` 形式的声明
     */
    private static void parseDeclarations(String content, String keyword, GradleNode root) {
        // keyword is spliced in as a regex fragment, and multiline mode anchors ^ at every line.
        // Example: "pod 'Alamofire', '~> 5.4'" captures Alamofire and '~> 5.4'; only the first
        // quoted value after the name is kept.
        Matcher m = Pattern.compile("(?m)^\\s*" + keyword + "\\s+['\"]([^'\"]+)['\"](?:\\s*,\\s*['\"]([^'\"]+)['\"])?").matcher(content);
        while (m.find()) {
            // Declarations are added flat under the root, so Podfile and podspec trees are one
            // level deep.
            root.addChildNode(new GradleNode("", m.group(1), toVersion(m.group(2)), "cocoapods"));
        }
    }

    private static String toVersion(String constraint) {
        Matcher m = VERSION.matcher(constraint == null ? "" : constraint);
        // Takes the first run starting with a digit: '~> 5.4' gives 5.4 and '>= 1.2.3-beta' gives
        // 1.2.3-beta; null or digit-free input gives the fillWithDBLatestVersion placeholder.
        return m.find() ? m.group() : "fillWithDBLatestVersion";
    }

    private static String matchFirst(String regex, String content) {
        Matcher m = Pattern.compile(regex).matcher(content);
        // Returns the first capture group of the first match, or null when nothing matches.
        return m.find() ? m.group(1) : null;
    }

    private static void collectPackages(GradleNode node, Set<CocoaPodsPackage> packages) {
        for (GradleNode child : node.getChildren()) {
            // Visits every node below the given one depth first; the root itself never becomes a
            // package.
            packages.add(new CocoaPodsPackage(child.getArtifactId(), child.getVersion()));
            collectPackages(child, packages);
        }
    }
}
