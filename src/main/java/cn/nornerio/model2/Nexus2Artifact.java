/*
 * Holds Maven-style coordinates read from a repository path.
 */
package cn.nornerio.model2;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public final class Nexus2Artifact {
    public String groupId;
    public String artifactId;
    public String version;

    public Nexus2Artifact(String groupId, String artifactId, String version) {
        this.groupId = groupId;
        this.artifactId = artifactId;
        this.version = version;
    }

    /**
     * The key leaves out the version, so all versions of one artifact share it, while equals also
     * compares version.
     */
    public String getKey() {
        return groupId + "_" + artifactId;
    }

    @Override
    public String toString() {
        return "Nexus2(groupId=" + groupId + ", artifactId=" + artifactId + ", version=" + version + ")";
    }
}
