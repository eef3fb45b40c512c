/*
 * Builds one-level dependency trees for cmake binaries: each cmake .dll or .exe dependency known
 * to the engine becomes a root node, and the binaries its file references become its children. It
 * starts from the trees the engine already holds, appends the new roots and writes the combined
 * list back through setGradleDependencyTrees, so trees stored before the call are kept. A failure
 * anywhere before that write is logged and leaves the engine's trees as they were.
 */
package cn.nornerio.codecheck.dependency;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.codecheck.utils.PythonScriptRunner;
import cn.nornerio.common.data.nexus.GradleNode;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.utils.Utils;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用于分析构建依赖之间的关系
 */
public class CmakeDependencyResolver {

    private final static Logger LOGGER = LoggerFactory.getLogger(CmakeDependencyResolver.class);

    private Engine engine;

    public CmakeDependencyResolver(Engine engine) {
        this.engine = engine;
    }


    /**
     * 构造依赖体
     */
    public final GradleNode resolveCmakeDependencies() {
        // The result reaches callers only through the engine; the method itself returns null on
        // every path.
        try {
            // 构建依赖树
            List<GradleNode> nodes = Lists.newArrayList();
            // 合并其他构建插件生成的依赖树
            nodes.addAll(engine.getGradleDependencyTrees());
            // 获取python依赖的cmake构建依赖 .dll/.exe
            List<Dependency> deps = Arrays.stream(engine.getDependencies())
                    .filter(dependency -> {
                        // Keeps dependencies whose ecosystem equals cmake ignoring case and whose
                        // actual file path ends in .dll or .exe; the suffix test is
                        // case-sensitive, so a path ending in .DLL is left out.
                        if (Utils.isNotEmpty(dependency.getEcosystem()) && dependency.getEcosystem().equalsIgnoreCase("cmake")) {
                            if (dependency.getActualFilePath().endsWith(".dll") ||
                                    dependency.getActualFilePath().endsWith(".exe")) {
                                return true;
                            } else
                                return false;
                        } else
                            return false;
                    })
                    .collect(Collectors.toList());
            // 所有的节点
            List<GradleNode> all = new ArrayList<>();
            // 上下文环境的依赖树列表，所有的根
            List<GradleNode> parents = new ArrayList<>();
            // With no matching binaries nothing is parsed, but the engine still receives a fresh
            // list holding the same trees.
            if (!Utils.isEmpty(deps)) {
                // 对每一个dll文件，读取文件属性，并分析依赖关系
                deps.stream()
                        .forEach(dep -> {
                            // 后代依赖
                            List<String> referencedLibs = new ArrayList<>();
                            // 避免重复解析dll、exe
                            List<GradleNode> nodeList = all.stream().filter(node -> node.getArtifactId().equalsIgnoreCase(dep.getName())).collect(Collectors.toList());
                            // Parses a binary only when no node whose artifact id matches its
                            // name, ignoring case, is already in all; because children are added
                            // to all too, a binary first seen as another binary's child never
                            // becomes a root, so the result depends on the order of deps.
                            if (!Utils.isNotEmpty(nodeList)) {
                                // 父依赖节点
                                GradleNode parent = new GradleNode("", dep.getName(), dep.getVersion(), "cmake");
                                // 避免重复解析dll、exe
                                all.add(parent);
                                // Fills referencedLibs with strings that are matched below against
                                // dependency file paths.
                                PythonScriptRunner.parseBinary(referencedLibs, dep.getActualFilePath());
                                // 缓存解析依赖的列表
                                List<GradleNode> children = new ArrayList<>();
                                // Each referenced string is matched by substring against the paths
                                // of all cmake binaries, and only the first match becomes a child.
                                // A string that matches nothing adds no child, and a string that
                                // appears twice adds two children.
                                referencedLibs.stream().forEach(path -> {
                                    // 匹配响应的依赖列表
                                    List<Dependency> libs = deps.stream().filter(lib -> {
                                        if (lib.getActualFilePath().contains(path))
                                            return true;
                                        return false;
                                    }).collect(Collectors.toList());
                                    if (Utils.isNotEmpty(libs))
                                        children.add(new GradleNode("", libs.get(0).getName(), libs.get(0).getVersion(), "cmake"));
                                });
                                // Children are recorded before the next dependency is checked, so
                                // a binary already listed as a child is not parsed again.
                                all.addAll(children);
                                // 添加子节点
                                parent.addChildrenNode(children);
                                // 添加根节点
                                parents.add(parent);
                            }
                        });
            }
            // 添加docker依赖
            nodes.addAll(parents);
            // 更新依赖树
            engine.setGradleDependencyTrees(nodes);
        } catch (Exception e) {
            // Only the message is logged; roots collected before the failure are discarded.
            LOGGER.error("docker-python添加依赖树失败：{}", e.getMessage());
        }
        return null;
    }

}
