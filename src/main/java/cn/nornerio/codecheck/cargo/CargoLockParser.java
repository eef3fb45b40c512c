package cn.nornerio.codecheck.cargo;

import cn.nornerio.common.data.nexus.GradleNode;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.concurrent.ThreadSafe;

/**
 * @Description Cargo Lock Parser
 */
@ThreadSafe
public final class CargoLockParser implements CargoTextParser {

    /**
     * Only crates already under parent, taken from Cargo.toml, are resolved. Lock entries they do
     * not reach are not added.
     */
    public final void parse(File file, GradleNode parent) {
        List<String> fileContent = readLinesTrimmed(file);

        final Map<String, List<String>> chunks = splitToChunks(fileContent);//依赖分块包含每个依赖的具体信息

        final Map<String, CargoDependency> dependencies = parseChunks(chunks);//生成每个依赖的信息（依赖版本，以及依赖）

        for (GradleNode child : parent.getChildren()) {//关联依赖及其对应依赖
            addTransitiveNodes(child, dependencies, Sets.newHashSet(parent.getArtifactId()));
        }
    }

    private Map<String, List<String>> splitToChunks(List<String> fileContent) {
        final Map<String, List<String>> chunks = Maps.newHashMap();
        List<String> chunk = null;
        boolean inPackage = false;
        for (int index = 0; index < fileContent.size(); index++) {
            String line = fileContent.get(index);
            // The file's last line closes the final chunk, since no further "[[package]]" header
            // follows it. Chunks are keyed by crate name, so a later package with the same name
            // replaces an earlier one.
            if (inPackage && line.startsWith("[[package]]") || fileContent.size() == index + 1) {
                if (fileContent.size() == index + 1) {
                    chunk.add(line);
                }
                chunks.put(getValue(chunk, "name"), chunk);
                chunk = Lists.newArrayList();
            } else if (!inPackage && line.startsWith("[[package]]")) {
                inPackage = true;
                chunk = Lists.newArrayList();
            } else if (inPackage) {
                chunk.add(line);
            }
        }
        return chunks;
    }

    private Map<String, CargoDependency> parseChunks(Map<String, List<String>> chunks) {
        final Map<String, CargoDependency> dependencies = Maps.newHashMap();
        for (Map.Entry<String, List<String>> entry : chunks.entrySet()) {
            String name = entry.getKey();
            List<String> chunk = entry.getValue();
            String version = getValue(chunk, "version");
            Set<String> dependencyNames = Sets.newHashSet();
            boolean inDependencies = false;
            Iterator<String> iterator = chunk.iterator();
            String line;
            // Stops at the line starting with "]" that closes the dependencies array. An entry
            // like "\"serde 1.0.130\"," yields "serde".
            while (iterator.hasNext() && !(line = iterator.next()).startsWith("]")) {
                if (line.startsWith("dependencies ")) {
                    inDependencies = true;
                    continue;
                }
                if (inDependencies) {
                    dependencyNames.add(line.split(" ")[0].replaceAll("[\",]", "").trim());
                }
            }
            dependencies.put(name, new CargoDependency(name, version, dependencyNames));
        }
        return dependencies;
    }

    /**
     * ancestors holds the crates on the path from the root; a crate met again on that path (a cycle in the lock's
     * dependencies) is kept as a leaf and not walked again.
     */
    private void addTransitiveNodes(GradleNode child, Map<String, CargoDependency> dependencies, Set<String> ancestors) {
        CargoDependency target = dependencies.get(child.getArtifactId());
        if (target != null && ancestors.add(child.getArtifactId())) {//lock文件的依赖有自己的版本,应该更新toml的版本号
            // The lock file's version replaces the version read from Cargo.toml.
            child.setVersion(target.version);
            target.dependencyNames.forEach(dependencyName -> {
                final CargoDependency dependency = dependencies.get(dependencyName);
                if (dependency != null) {
                    final GradleNode newChild = new GradleNode("", dependencyName, dependency.version, "cargo");
                    // Each path reaching a crate gets its own node, so a crate needed from two
                    // places appears twice in the tree.
                    child.addChildNode(newChild);
                    addTransitiveNodes(newChild, dependencies, ancestors);
                }
            });
            ancestors.remove(child.getArtifactId());
        }
    }

}
