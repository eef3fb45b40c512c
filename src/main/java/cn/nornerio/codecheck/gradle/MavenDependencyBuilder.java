/*
 * Turns one Maven coordinate (group, artifact, version) into a standalone Java dependency for the
 * file that declares it. toDependency fills the file and path fields with the jar name, attaches a
 * maven purl identifier, and looks up the line in the declaring file where the artifact is named
 * so the result can point back to it.
 */
package cn.nornerio.codecheck.gradle;

import cn.nornerio.common.data.nexus.MavenArtifact;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.dependency.naming.PackageURL;
import cn.nornerio.common.dependency.naming.PurlIdentifier;
import cn.nornerio.common.utils.Utils;

import java.util.Arrays;
import java.util.HashSet;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maven 依赖对象构造器类，用于将解析出的依赖构造为虚拟依赖
 *
 */
public class MavenDependencyBuilder {
    private static final Logger LOGGER = LoggerFactory.getLogger(MavenDependencyBuilder.class);
    // 依赖的 groupId
    String groupName;
    // 依赖的 artifactId
    String artifactId;
    // 依赖的版本号
    final String version;
    /**
     * @param groupName  依赖 groupId
     * @param artifactId 依赖 artifactId
     * @param version    依赖版本号
     */
    public MavenDependencyBuilder(String groupName, String artifactId, String version) {
        this.groupName = groupName;
        this.artifactId = artifactId;
        this.version = version;
    }

    /**
     * 使用当前对象构造依赖对象
     *
     * @param baseDep 声明该依赖的文件对应的依赖对象
     * @return 目标依赖对象
     */
    public final Dependency toDependency(Dependency baseDep) {
        Dependency dependency = new Dependency();
        MavenArtifact mavenArtifact = new MavenArtifact(this.groupName, this.artifactId, this.version);
        dependency.setMavenArtifactList(Arrays.asList(mavenArtifact));
        // 依赖包即自身
        String depName = new StringBuilder(this.artifactId).append("-").append(this.version).append(".jar").toString();
        dependency.setFileName(depName);
        dependency.setFilePath(depName);
        dependency.setActualFilePath(depName);
        dependency.setPackagePath(depName);
        dependency.setNeedAnalyze(false);
        // 语言生态设为 Java
        dependency.setEcosystem("Java");
        // 虚拟hash：结果去重时按文件名区分
        dependency.setSha1sum("1");
        try {
            // 构造 purl 标识
            PurlIdentifier purlIdentifier = new PurlIdentifier();
            purlIdentifier.setPurl(new PackageURL("pkg:maven/" + this.groupName + "/" + this.artifactId + "@" + this.version));
            dependency.addSoftwareIdentifiers(new HashSet<>(Arrays.asList(purlIdentifier)));
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }

        // 查找依赖声明行数
        String identify = String.format("%s", StringUtils.substringBefore(this.artifactId, "_"));
        String fileContent = Utils.getFileContent(baseDep.getActualFile());
        int lineIndex = Dependency.getLineIndex(baseDep.getFilePath(), fileContent, identify);
        // A line index of 0 leaves the location as the bare file path. Any other index is
        // appended, as in "build.sbt:12".
        String depLocation = baseDep.getFilePath() + (lineIndex == 0 ? "" : (":" + lineIndex));
        dependency.setDepExtDetail("直接依赖", baseDep.getDepth(), "compile", "file", depLocation, baseDep.getFilePath(), fileContent, identify, "libraryDependencies", false);

        return dependency;
    }
}
