package cn.nornerio.codecheck.golang;

import cn.nornerio.common.data.nexus.GradleNode;

import java.util.ArrayList;
import java.util.List;

/**
 * go.mod 解析器的基类
 *
 */
public abstract class GoModParser {
    /**
     * go.mod 包列表
     */
    public List<GoModRequirement> packages = new ArrayList<>();
    /**
     * This stays null until buildTree runs, and each call replaces it.
     */
    public GradleNode rootNode;

    public abstract void process();

    /**
     * Builds a root node for the given module with every parsed package
     * attached as a direct child.
     */
    public final void buildTree(String module, String version) {
        // The tree is flat: every parsed package, replacements included, becomes a direct child of
        // the module node.
        final GradleNode root = new GradleNode(null, module, version, "Golang");

        this.packages.forEach(node -> {
            root.addChildNode(new GradleNode(null, node.path, node.version, "Golang"));
        });
        this.rootNode = root;
    }
}
