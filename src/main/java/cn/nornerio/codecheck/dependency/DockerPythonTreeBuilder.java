/*
 * Turns dependencies whose ecosystem starts with "docker-" into pip nodes and appends them to the
 * engine's Gradle dependency trees. It also relabels those same dependency objects as python in
 * place. Both the trees and the dependency array are read from the shared Engine, and the combined
 * tree list is written back.
 */
package cn.nornerio.codecheck.dependency;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.common.data.nexus.GradleNode;
import cn.nornerio.common.utils.Utils;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 构建docker生成的python依赖树
 */
public class DockerPythonTreeBuilder {
    private static final Logger LOGGER = LoggerFactory.getLogger(DockerPythonTreeBuilder.class);

    private Engine engine;

    public DockerPythonTreeBuilder(Engine engine) {
        this.engine = engine;
    }

    /**
     * 通过解析dependencies中的结果，补充dockerpython依赖树
     */
    public final void addDockerPythonTrees() {
        try {
            // The existing trees are copied first, so the list written back keeps them ahead of
            // the new pip nodes.
            ArrayList<GradleNode> list = Lists.newArrayList();
            list.addAll(engine.getGradleDependencyTrees());
            // Entries with an empty ecosystem are filtered out before startsWith is called.
            Arrays.stream(engine.getDependencies())
                    .filter(dep -> Utils.isNotEmpty(dep.getEcosystem()) && dep.getEcosystem().startsWith("docker-"))
                    .collect(Collectors.toList())
                    .forEach(dependency -> {
                        // 将生态类型设置为python
                        dependency.setEcosystem("python");
                        // 将dependencies中的结果包装成gradleNode
                        if (Utils.isNotEmpty(dependency.getName())) {
                            // A dependency without a name is still relabelled python but gets no
                            // node. Each node has an empty group and the pip type.
                            GradleNode node = new GradleNode("", dependency.getName(), dependency.getVersion(), "pip");
                            list.add(node);
                        }
                    });

            engine.setGradleDependencyTrees(list);
        } catch (Exception e) {
            LOGGER.error("docker-python添加依赖树失败：{}", e.getMessage());
        }
    }
}
