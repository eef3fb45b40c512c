/*
 * Rewrites godep-Golang dependencies in place to the Golang ecosystem and links them into the
 * engine's dependency trees. If the engine holds no trees yet, a single root named by the
 * tmpDepInfo fileName entry gets all of them as children; otherwise each one is added as a
 * separate top-level tree.
 */
package cn.nornerio.codecheck.dependency;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.common.data.nexus.GradleNode;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.utils.Utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GodepGolangHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(GodepGolangHandler.class);

    private Engine engine;

    public GodepGolangHandler(Engine engine) {
        this.engine = engine;
    }


    public final void convertGodepDependencies() {
        // 将godep-Golang依赖转为Golang依赖
        List<Dependency> list = Arrays.stream(engine.getDependencies())
                .filter(dependency -> {
                    if (Utils.isNotEmpty(dependency.getEcosystem())
                            && dependency.getEcosystem().equalsIgnoreCase("godep-Golang"))
                        return true;
                    return false;
                })
                .collect(Collectors.toList());
        // With no godep-Golang dependencies the engine is left untouched.
        if (Utils.isEmpty(list)) return;
        // Kept in a HashSet, so nodes that GradleNode's equals and hashCode treat as equal are
        // added once.
        Set<GradleNode> deps = new HashSet<>();
        list.stream().forEach(dependency -> {
            // 将其设为Golang生态
            dependency.setEcosystem("Golang");
            // The ecosystem is changed first, so every node is created with Golang rather than
            // godep-Golang.
            deps.add(new GradleNode("", dependency.getName(), dependency.getVersion(), dependency.getEcosystem()));
        });

        // Requires tmpDepInfo to hold fileName; a missing entry makes toString throw a
        // NullPointerException here.
        GradleNode root = new GradleNode("", engine.getTmpDepInfo().get("fileName").toString(), "", "Golang");
        deps.stream().forEach(node -> root.addChildNode(node));
        if (Utils.isEmpty(engine.getGradleDependencyTrees())) {
            engine.addDependencyTree(root);
        } else {
            deps.stream().forEach(dependency -> engine.addDependencyTree(dependency));
        }
    }


}
