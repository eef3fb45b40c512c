/*
 * Collects the output of one scan: dependency keys, per-key license, vulnerability and version
 * maps, and the parsed nodes.
 */
package cn.nornerio.model2;

import cn.nornerio.common.data.nexus.GradleNode;
import cn.nornerio.common.dependency.Dependency;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ScanResult2 {

    public String scanRoot;
    public List<GradleNode> gradleNodes;
    /**
     * The sets and maps start empty so callers can add to them directly; the other fields start
     * null.
     */
    public Set<String> resolvedKeys = Sets.newHashSet();
    public Set<String> missingKeys = Sets.newHashSet();
    public Map<String, String> licenseMap = new HashMap<>();
    public Map<String, String> vulnerabilityMap = new HashMap<>();
    public Map<String, String> versionMap = new HashMap<>();
    public String filePath;
    public Dependency[] dependencies;
}
