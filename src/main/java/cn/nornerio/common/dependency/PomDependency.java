package cn.nornerio.common.dependency;

import cn.nornerio.common.data.nexus.MavenArtifact;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * pom.xml / build.gradle 文件对应的依赖，携带解析出的全部 maven 构件
 */
public class PomDependency extends Dependency {

    private static final long serialVersionUID = 2766409283154380226L;

    /**
     * 依赖文件解析出的 maven 构件
     */
    private Set<MavenArtifact> mavenArtifactSet = new HashSet<>();

    public PomDependency() {
        super();
    }

    /**
     * @param file pom.xml 或 build.gradle 文件
     */
    public PomDependency(File file) {
        super(file);
    }

    public Set<MavenArtifact> getMavenArtifactSet() {
        return mavenArtifactSet;
    }

    public void setMavenArtifactSet(Set<MavenArtifact> mavenArtifactSet) {
        this.mavenArtifactSet = mavenArtifactSet;
    }
}
