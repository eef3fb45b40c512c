/*
 * Walks a GradleNode dependency tree depth-first, either registering each node's artifact with the
 * engine or overwriting each node's packaging.
 */
package cn.nornerio.codecheck.utils;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.common.data.nexus.GradleNode;

public final class GradleTreeUtils {

    /**
     * 递归记录依赖树中出现的包
     */
    public static void recordNodeArtifacts(Engine engine, GradleNode node, String projectPathInGradle) {
        if (node == null) {
            return;
        }

        // A node is skipped only when the project path is "R" and the group id is "unknown" (both
        // case-insensitive); children of a skipped node are still visited.
        if (!projectPathInGradle.equalsIgnoreCase("R") || !node.getGroupId().equalsIgnoreCase("unknown")) {
            DependencyFactory.registerPackage(engine, node.getArtifactId(), node.getVersion(), projectPathInGradle, null);
        }

        node.getChildren().forEach(child -> recordNodeArtifacts(engine, child, projectPathInGradle));
    }

    /**
     * 递归修改所有节点的打包方式
     */
    public static void propagatePackaging(GradleNode node, String packaging) {
        node.setPackaging(packaging);
        node.getChildren().forEach(child -> propagatePackaging(child, packaging));
    }
}
