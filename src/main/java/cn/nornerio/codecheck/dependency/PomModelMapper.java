/*
 * Builds a MavenArtifact from a parsed POM model. The groupId and version are inherited from the
 * parent when missing, then trimmed of stray hyphens. Version placeholders are resolved first from
 * properties and then by walking the parent chain.
 */
package cn.nornerio.codecheck.dependency;

import cn.nornerio.codecheck.utils.MavenVersionResolver;
import cn.nornerio.common.data.nexus.MavenArtifact;
import cn.nornerio.common.utils.Utils;

import com.google.common.collect.Lists;

import org.apache.maven.model.Model;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PomModelMapper {
    private static final Logger logger = LoggerFactory.getLogger(PomModelMapper.class);

    @Nullable
    public static MavenArtifact toMavenArtifact(Model model) {
        String groupId = Utils.isNotEmpty(model.getGroupId()) ? model.getGroupId() : "";
        String artifact = Utils.isNotEmpty(model.getArtifactId()) ? model.getArtifactId() : "";
        String version = Utils.isNotEmpty(model.getVersion()) ? model.getVersion() : "";
        String parentGroupId = null;
        String parentVersion = null;

        // The parent's values are used only when the model's own value is empty.
        if (Utils.isEmpty(groupId) && model.getParent() != null && Utils.isNotEmpty(parentGroupId = model.getParent().getGroupId())) {
            groupId = parentGroupId;
        }

        if (Utils.isEmpty(version) && model.getParent() != null && Utils.isNotEmpty(parentVersion = model.getParent().getVersion())) {
            version = parentVersion;
        }

        // Returns null without a groupId, or when both artifactId and version are empty. An
        // artifactId with no version still yields an artifact whose version is empty.
        if (Utils.isEmpty(groupId) || (Utils.isEmpty(artifact) && Utils.isEmpty(version))) {
            return null;
        }

        if (Utils.isNotEmpty(version)) {
            version = version.trim();
            // One leading hyphen is dropped: "-1.0" becomes "1.0".
            if(version.startsWith("-")) version = version.substring(1).trim();

        }

        if (Utils.isNotEmpty(artifact)) {
            artifact = artifact.trim();
            // One trailing hyphen is dropped: "core-" becomes "core".
            if(artifact.endsWith("-")) artifact = artifact.substring(0,artifact.length()-1).trim();
        }

        // 版本号统一解析
        if (Utils.isNotEmpty(version) && version.contains("$")) {
            version = MavenVersionResolver.resolveProperty(version, model);
            if (version.contains("$")) {
                // The parent-chain search starts with a list that already holds this model.
                version = MavenVersionResolver.resolveVersionFromParents(version, model, Lists.newArrayList(model));
            }
        }

        return new MavenArtifact(groupId, artifact, version);
    }
}
