/*
 * Holds artifact coordinates and derives an appName of the form group_artifact_version.
 */
package cn.nornerio.model2;

import java.util.UUID;

import lombok.EqualsAndHashCode;

import org.apache.commons.lang.StringUtils;

@EqualsAndHashCode
public final class Nexus3Artifact {
    private String groupId;
    private String artifactId;
    private String version;
    public String extension;
    public String appName;

    public Nexus3Artifact(String groupId, String artifactId, String version, String extension) {
        this.groupId = groupId;
        this.artifactId = artifactId;
        this.version = version;
        this.extension = extension;
        // appName is fixed at construction; any empty part is replaced by a random UUID, so two
        // such artifacts get different names.
        this.appName = getGroupId() + "_" + getArtifactId() + "_" + getVersion();
    }

    private String getGroupId() {
        if (StringUtils.isNotEmpty(groupId)) {
            return groupId;
        }
        return UUID.randomUUID().toString();
    }

    private String getArtifactId() {
        if (StringUtils.isNotEmpty(artifactId)) {
            return artifactId;
        }
        return UUID.randomUUID().toString();
    }

    private String getVersion() {
        if (StringUtils.isNotEmpty(version)) {
            return version;
        }
        return UUID.randomUUID().toString();
    }

    @Override
    public String toString() {
        // The getters run again here, so an empty field prints a new UUID that differs from the
        // one inside appName.
        return "Nexus3(groupId=" + getGroupId() + ", artifactId=" + getArtifactId() + ", version=" + getVersion()
                + ", extension=" + extension + ", appName=" + appName + ")";
    }
}
