/*
 * Reads the Maven coordinates embedded in jar and .bytes files and rewrites that file's dependency
 * in place with the Java ecosystem, name, version and a one-item Maven artifact list. When the
 * dependency has no identifiers yet, it adds a Maven package URL. Every resolved jar also
 * contributes a single-node dependency tree to the engine. Files with no readable model or no
 * mappable artifact leave the dependency unchanged.
 */
package cn.nornerio.codecheck.analyzer;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.codecheck.dependency.MavenDependencyProcessor;
import cn.nornerio.codecheck.dependency.PomModelMapper;
import cn.nornerio.codecheck.pom.PomFileReader;
import cn.nornerio.codecheck.utils.FileFilterBuilder;
import cn.nornerio.common.data.nexus.GradleNode;
import cn.nornerio.common.data.nexus.MavenArtifact;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.utils.Utils;

import com.github.packageurl.MalformedPackageURLException;

import java.io.FileFilter;
import java.util.Arrays;

import org.apache.maven.model.Model;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Java 构件分析器：jar 文件及 Nexus3 存储中的 .bytes 文件。
 */
public class JarAnalyzer extends AbstractFileTypeAnalyzer {

    private static final Logger LOGGER = LoggerFactory.getLogger(JarAnalyzer.class);

    private static final FileFilter FILTER = new FileFilterBuilder()
            .addExtensions("jar", "bytes")
            .build();

    public JarAnalyzer() {
    }

    @Override
    public String getName() {
        return "Jar Analyzer";
    }

    @Override
    public AnalysisPhase getAnalysisPhase() {
        return AnalysisPhase.INFORMATION_COLLECTION;
    }

    @Override
    protected String getAnalyzerEnabledSettingKey() {
        return "analyzer.jar.enabled";
    }

    @Override
    protected FileFilter getFileFilter() {
        return FILTER;
    }

    @Override
    protected void prepareFileTypeAnalyzer(Engine engine) {
    }

    /**
     * 读取内嵌 pom 的 Maven 坐标，放入 mavenArtifactList 供 MavenDependencyProcessor 匹配，并登记一棵单节点依赖树；
     * 没有内嵌 pom 的文件保持不变
     */
    @Override
    protected void analyzeDependency(Dependency dependency, Engine engine) {
        Model model = PomFileReader.readModel(dependency.getActualFile());
        // A null model and a null mapping both lead to the early return below.
        MavenArtifact artifact = model == null ? null : PomModelMapper.toMavenArtifact(model);
        if (artifact == null) {
            LOGGER.debug("{} 未读取到Maven坐标", dependency.getActualFilePath());
            return;
        }
        // Replaces any existing artifact list with this single coordinate.
        dependency.setMavenArtifactList(Arrays.asList(artifact));
        dependency.setEcosystem("Java");
        dependency.setName(artifact.getArtifactId());
        dependency.setVersion(artifact.getVersion());
        // 没有 pom/gradle 文件时 Pom 解析的后置处理不运行，由这里补上 maven purl
        if (Utils.isEmpty(dependency.getSoftwareIdentifiers())) {
            try {
                // A malformed coordinate only skips the identifier; the name, version and tree are
                // still set.
                dependency.addSoftwareIdentifier(MavenDependencyProcessor.createPurlIdentifier(artifact.getGroupId(),
                        artifact.getArtifactId(), artifact.getVersion()));
            } catch (MalformedPackageURLException e) {
                LOGGER.debug("{} 无法构建PackageURL，原因：{}", dependency.getActualFilePath(), e.getMessage());
            }
        }
        // The node has type 'jar' and no children, so it records the artifact without any
        // transitive dependencies.
        engine.addDependencyTree(new GradleNode(artifact.getGroupId(), artifact.getArtifactId(), artifact.getVersion(), "jar"));
    }
}
