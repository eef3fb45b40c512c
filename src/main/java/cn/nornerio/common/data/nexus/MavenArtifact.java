/*
 * Identifies a Maven artifact by groupId, artifactId and version, with extra fields describing how
 * it entered the dependency set. Lombok generates the accessors and the no-argument constructor.
 * equals and hashCode use only the three coordinates, so artifacts that differ only in scope,
 * packaging or dependency path collapse into one entry in a set.
 */
package cn.nornerio.common.data.nexus;

import java.io.Serializable;
import java.util.Objects;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * maven 构件坐标及其依赖关系信息；相等性只看 groupId、artifactId、version
 */
@Getter
@Setter
@NoArgsConstructor
public class MavenArtifact implements Serializable {

    private static final long serialVersionUID = 1580716934297652218L;

    private String groupId;

    private String artifactId;

    private String version;

    /**
     * 打包类型，如 jar/pom
     */
    private String packaging;

    /**
     * 作用域，如 compile/test
     */
    private String scope;

    /**
     * 依赖关系，如 直接依赖/间接依赖
     */
    private String depRank;

    /**
     * 依赖关系明细
     */
    private String depRankDetail;

    /**
     * 间接依赖的依赖路径
     */
    private String depRelation;

    /**
     * 是否为包自带的依赖
     */
    private boolean packageSelfed;

    public MavenArtifact(String groupId, String artifactId, String version) {
        this.groupId = groupId;
        this.artifactId = artifactId;
        this.version = version;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MavenArtifact)) {
            return false;
        }
        MavenArtifact that = (MavenArtifact) o;
        // instanceof lets a MavenArtifactExtend with the same coordinates equal a plain
        // MavenArtifact.
        return Objects.equals(groupId, that.groupId)
                && Objects.equals(artifactId, that.artifactId)
                && Objects.equals(version, that.version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(groupId, artifactId, version);
    }

    @Override
    public String toString() {
        // Leaves out packaging and scope, e.g. g:a:1.0.
        return groupId + ":" + artifactId + ":" + version;
    }
}
