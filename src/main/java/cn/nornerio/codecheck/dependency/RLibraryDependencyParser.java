/*
 * Adds R dependencies to the engine in two ways. Library names the engine collected become direct
 * dependencies, each registered through DependencyFactory and attached under a root node named
 * after the configured package. Separately, a renv lock file can be parsed into a full tree, whose
 * artifacts are recorded before the tree is added. Both paths append trees to the engine and do
 * not replace existing ones.
 */
package cn.nornerio.codecheck.dependency;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.codecheck.utils.DependencyFactory;
import cn.nornerio.codecheck.utils.GradleTreeUtils;
import cn.nornerio.codecheck.utils.RenvLockParser;
import cn.nornerio.common.data.nexus.GradleNode;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.utils.Utils;

import com.github.packageurl.MalformedPackageURLException;

import java.io.File;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * R依赖解析
 */
public class RLibraryDependencyParser {

    public static final Logger LOGGER = LoggerFactory.getLogger(RLibraryDependencyParser.class);
    /**
     * 本地保存的输入输出信息
     */
    public Engine engine;

    /**
     * 构造R依赖解析器
     *
     * @param e 传入的输入输出全局信息
     */
    public RLibraryDependencyParser(Engine e) {
        this.engine = e;
    }

    /**
     * 解析匹配到的R library并添加依赖树
     */
    public final void parseRDependencies() {
        // 依赖为空不再解析
        if (this.engine.getrLibrarySet().size() == 0 || this.engine.getrLibrarySet() == null) {
            return;
        }
        LOGGER.info("硬解析依赖=====开始");
        // The root node has unknown group and version and uses the R type.
        GradleNode rRootNode = new GradleNode("unknown", this.engine.getPomParseConfig().getPackageName(), "unknown", "R");
        try {
            addRLibraryNodes(this.engine, rRootNode);
        } catch (MalformedPackageURLException e) {
            LOGGER.error(e.getMessage());
        }
        this.engine.addDependencyTree(rRootNode);
        LOGGER.info("硬解析依赖=====结束");
    }

    /**
     * 将R的library转成依赖，并作为子节点添加到依赖树
     */
    private static void addRLibraryNodes(Engine engine, GradleNode rRootNode) throws MalformedPackageURLException {
        try {
            // library名称
            Set<String> rLibraries = engine.getrLibrarySet();
            Map<String, String> rLibraryVersions = engine.getrLibraryMap();
            Map<String, String> rLibraryFileMap = engine.getrLibraryFileMap();
            // When rLibraryMap has an entry, its value serves as the file path and the file's
            // content is read for line search. Otherwise paths and content are empty. Both
            // branches record a direct, depth 1, compile-scope dependency.
            for (String rLibary : rLibraries) {
                if (rLibraryVersions.containsKey(rLibary)) {
                    String rFile = rLibraryVersions.get(rLibary);
                    Dependency rDependency = new Dependency("R", rFile, rFile, null, rLibary, "fillWithDBLatestVersion", true);
                    // Formatting with %s gives the library name itself as the search text.
                    String searchText = String.format("%s", rLibary);
                    String content = Utils.getFileContent(new File(rFile));

                    rDependency.setDepExtDetail("直接依赖",
                            "1", "compile", "file",
                            rLibraryFileMap.get(rLibary), rLibraryFileMap.get(rLibary), content, searchText,
                            "library", false);
                    DependencyFactory.processDependency(rDependency, engine);
                } else {
                    Dependency rDependency = new Dependency("R", "", "", null, rLibary, "fillWithDBLatestVersion", true);
                    String searchText = String.format("%s", rLibary);
                    rDependency.setDepExtDetail("直接依赖",
                            "1", "compile", "file",
                            "", "", "", searchText,
                            "library", false);
                    DependencyFactory.processDependency(rDependency, engine);
                }
                // A child node is added for every library, whether or not a file was known for it.
                rRootNode.addChildNode(new GradleNode("", rLibary, "fillWithDBLatestVersion", "R"));
            }
        } catch (MalformedPackageURLException e) {
            LOGGER.error("R 生成PackageURL失败，原因：{}", e.getMessage());
            // Rethrown with the reason, so the caller logs it and the root node is still added.
            throw new MalformedPackageURLException("R 生成PackageURL失败，原因：" + e.getMessage());
        }
    }

    /**
     * 解析renv文件生成依赖树添加到依赖树中
     *
     * @param renvLockFile 依赖配置文件
     */
    public final void addFileDependencyTree(File renvLockFile, String packageName) {
        // The tree is parsed from the lock file under the given package name, and its artifacts
        // are recorded as R before the tree joins the engine.
        GradleNode root = RenvLockParser.parseRenvLock(renvLockFile,packageName);
        GradleTreeUtils.recordNodeArtifacts(this.engine,root, "R");
        this.engine.addDependencyTree(root);
    }
}
