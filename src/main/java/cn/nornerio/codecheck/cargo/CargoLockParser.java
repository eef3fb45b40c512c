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

import org.apache.commons.lang3.StringUtils;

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
            addTransitiveNodes(child, dependencies, Sets.newHashSet(parent.getArtifactId() + " " + parent.getVersion()));
        }
    }

    private Map<String, List<String>> splitToChunks(List<String> fileContent) {
        final Map<String, List<String>> chunks = Maps.newLinkedHashMap();
        List<String> chunk = null;
        boolean inPackage = false;
        for (int index = 0; index < fileContent.size(); index++) {
            String line = fileContent.get(index);
            // The file's last line closes the final chunk, since no further "[[package]]" header
            // follows it. Chunks are keyed by crate name and version, as a lock may hold several
            // versions of one crate.
            if (inPackage && line.startsWith("[[package]]") || fileContent.size() == index + 1) {
                if (fileContent.size() == index + 1) {
                    chunk.add(line);
                }
                chunks.put(getValue(chunk, "name") + " " + getValue(chunk, "version"), chunk);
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
            List<String> chunk = entry.getValue();
            String name = getValue(chunk, "name");
            String version = getValue(chunk, "version");
            Set<String> dependencyNames = Sets.newHashSet();
            boolean inDependencies = false;
            Iterator<String> iterator = chunk.iterator();
            String line;
            // Stops at the line starting with "]" that closes the dependencies array. An entry
            // like "\"serde\"," yields "serde"; one naming a version, as for a crate with several
            // versions in the lock, keeps it without the source: "\"syn 2.0.39 (registry+...)\","
            // yields "syn 2.0.39".
            while (iterator.hasNext() && !(line = iterator.next()).startsWith("]")) {
                if (line.startsWith("dependencies ")) {
                    inDependencies = true;
                    continue;
                }
                if (inDependencies) {
                    dependencyNames.add(StringUtils.substringBefore(line.replaceAll("[\",]", "").trim(), " ("));
                }
            }
            // Kept under "name version" and under the name, which entries and Cargo.toml crates giving
            // no version use; of several versions of one crate, the name keeps the last in the lock.
            dependencies.put(name, new CargoDependency(name, version, dependencyNames));
            dependencies.put(entry.getKey(), dependencies.get(name));
        }
        return dependencies;
    }

    /**
     * ancestors holds the crates ("name version") on the path from the root; a crate met again on
     * that path (a cycle in the lock's dependencies) is kept as a leaf and not walked again.
     */
    private void addTransitiveNodes(GradleNode child, Map<String, CargoDependency> dependencies, Set<String> ancestors) {
        CargoDependency target = dependencies.getOrDefault(child.getArtifactId() + " " + child.getVersion(),
                dependencies.get(child.getArtifactId()));
        if (target != null && ancestors.add(child.getArtifactId() + " " + target.version)) {//lock文件的依赖有自己的版本,应该更新toml的版本号
            // The lock file's version replaces the version read from Cargo.toml.
            child.setVersion(target.version);
            target.dependencyNames.forEach(dependencyName -> {
                final CargoDependency dependency = dependencies.get(dependencyName);
                if (dependency != null) {
                    final GradleNode newChild = new GradleNode("", StringUtils.substringBefore(dependencyName, " "),
                            dependency.version, "cargo");
                    // Each path reaching a crate gets its own node, so a crate needed from two
                    // places appears twice in the tree.
                    child.addChildNode(newChild);
                    addTransitiveNodes(newChild, dependencies, ancestors);
                }
            });
            ancestors.remove(child.getArtifactId() + " " + child.getVersion());
        }
    }

}
