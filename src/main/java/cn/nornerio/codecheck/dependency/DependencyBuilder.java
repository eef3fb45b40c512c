/*
 * Turns Grab-declared Maven artifacts into virtual Dependency records and downloads their POMs.
 * addDependencies builds a pkg:groovy package URL, a synthetic file name and a SHA-1 of the
 * coordinates. It then finds the Groovy file that imports the artifact through the engine's groovy
 * import map, keyed "group:artifact:version". An indirect artifact uses its parent's coordinates,
 * taken from the relation string, for that lookup. downloadPoms uses the same map to choose the
 * directory each POM is downloaded into. Artifacts it cannot download become child GradleNodes
 * with an error log entry.
 */
package cn.nornerio.codecheck.dependency;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.codecheck.analyzer.GroovyAnalyzer;
import cn.nornerio.codecheck.analyzer.PomParseAnalyzer;
import cn.nornerio.common.data.nexus.GradleNode;
import cn.nornerio.common.data.nexus.MavenArtifact;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.dependency.naming.PackageURL;
import cn.nornerio.common.dependency.naming.PurlIdentifier;
import cn.nornerio.common.nornerio.model.ErrLog;
import cn.nornerio.common.utils.Checksum;
import cn.nornerio.common.utils.Utils;

import com.google.common.collect.Lists;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 将Grab声明的依赖构建为虚拟依赖并加入引擎。
 */
public class DependencyBuilder {
    private static final Logger LOGGER = LoggerFactory.getLogger(DependencyBuilder.class);
    /**
     * addDependencies reads the import map and existing dependencies from this field but adds the
     * new dependency to its engine argument; downloadPoms is static and uses only its argument.
     */
    public Engine engine;
    public DependencyBuilder(Engine engine) {
        this.engine = engine;
    }

    /**
     * 把Grab依赖作为虚拟依赖添加到引擎中
     *
     * @param engine           接收依赖的引擎
     * @param grabDependencies Grab声明的依赖
     */
    public final void addDependencies(Engine engine, Set<MavenArtifact> grabDependencies) {
        if (grabDependencies.size() > 0) {
            for (MavenArtifact grabDependency : grabDependencies) {
                String packaging;
                // Artifacts with an empty groupId or the literal groupId "unknown" are skipped and
                // get no dependency at all.
                if (Utils.isEmpty(grabDependency.getGroupId()) || grabDependency.getGroupId().equals("unknown")) {
                    continue;
                }

                try {
                    if (Utils.isNotEmpty(grabDependency.getPackaging())) {
                        packaging = grabDependency.getPackaging();
                    } else {
                        packaging = "jar";
                    }
                    // With packaging unset, artifactId "junit" and version "4.12" give
                    // "junit-4.12.jar".
                    String fileName = grabDependency.getArtifactId() + "-" + grabDependency.getVersion() + "." + packaging;
                    Dependency dependency = new Dependency();
                    PurlIdentifier identifier = new PurlIdentifier();
                    // A PackageURL constructor failure is caught below, so that artifact is logged
                    // and dropped.
                    identifier.setPurl(new PackageURL("pkg:groovy/" + grabDependency.getGroupId() + "/" + grabDependency.getArtifactId() + "@" + grabDependency.getVersion()));
                    dependency.addSoftwareIdentifiers(new HashSet<>(
                            Arrays.asList(identifier)
                    ));
                    dependency.setMavenArtifactList(Arrays.asList(grabDependency));
                    dependency.setFileName(fileName);
                    // No file exists on disk, so the synthetic name fills every path field.
                    dependency.setFilePath(fileName);
                    dependency.setActualFilePath(fileName);
                    dependency.setPackagePath(fileName);
                    dependency.setNeedAnalyze(false); // 不需要进行分析
                    dependency.setEcosystem("Java");
                    // The checksum is taken over the "group:artifact:version" text, not file
                    // bytes, so equal coordinates always give an equal SHA-1.
                    dependency.setSha1sum(Checksum.getSHA1Checksum(String.format("%s:%s:%s", grabDependency.getGroupId(), grabDependency.getArtifactId(), grabDependency.getVersion())));
                    dependency.setVirtual(true);
                    dependency.setComponent(true);

                    // 设置导入关系，默认使用依赖本身的坐标
                    String groupId = grabDependency.getGroupId();
                    String artifactId = grabDependency.getArtifactId();
                    String version = grabDependency.getVersion();

                    // 如果是间接依赖的，还有先根据关系找到上一层的包名
                    if ("间接依赖".equals(grabDependency.getDepRank())) {
                        String relation = grabDependency.getDepRelation().substring(1);
                        String[] parts = relation.split("[\\|@>]");
                        groupId = parts[0];
                        artifactId = parts[1];
                        version = parts[2];
                    }
                    String key = String.format("%s:%s:%s", groupId, artifactId, version);

                    // A key absent from the map leaves referencedFile null, so the filter throws
                    // on its first element and the catch below skips the artifact.
                    String referencedFile = this.engine.getGroovyImportMap().get(key);
                    List<Dependency> referencedFileDependencies = Arrays.stream(this.engine.getDependencies()).filter(d -> referencedFile.equals(d.getActualFilePath())).collect(Collectors.toList());
                    if (Utils.isNotEmpty(referencedFileDependencies)) {
                        // Only the first dependency whose actual path is the importing file is
                        // used. Its path and depth feed the detail.
                        Dependency referencedFileDependency = referencedFileDependencies.get(0);

                        String filePath = referencedFileDependency.getFilePath();
                        String content = Utils.getFileContent(new File(referencedFile));
                        // A line index of 0 adds no suffix. Index 12 turns "a.groovy" into
                        // "a.groovy:12".
                        int line_index = Dependency.getLineIndex(referencedFile, content, artifactId);
                        filePath += line_index == 0 ? "" : ":" + line_index;

                        if ("间接依赖".equals(grabDependency.getDepRank())) {
                            String relation = grabDependency.getDepRelation().substring(1);
                            filePath += (":" + relation);
                        }

                        // Scope falls back to "compile" when the artifact has none.
                        dependency.setDepExtDetail(
                                grabDependency.getDepRank(),
                                referencedFileDependency.getDepth(),
                                Utils.isNotEmpty(grabDependency.getScope()) ? grabDependency.getScope() : "compile",
                                "file",
                                filePath,
                                referencedFileDependency.getFilePath(),
                                content,
                                artifactId,
                                "Grab", grabDependency.isPackageSelfed()
                        );
                    }

                    // The dependency is added even when no importing-file dependency matched, only
                    // without the extended detail.
                    engine.addDependency(dependency);
                } catch (Exception e) {
                    // Any failure while building one artifact is logged with its artifactId, and
                    // the loop moves on to the next artifact.
                    LOGGER.error("为{}构建PackageURL属性值失败，原因：{}", grabDependency.getArtifactId(), e.getMessage());
                }
            }
        }
    }


    @NotNull
    public static List<String> downloadPoms(Engine engine, Set<MavenArtifact> grabDependencies, GradleNode gradleNode) {
        Map<String, String> groovyImportMap = engine.getGroovyImportMap();
        // A null or empty import map returns null before any node or error is added.
        if (groovyImportMap == null || groovyImportMap.size() == 0) {
            return null;
        }

        ArrayList<String> unknownDownloadPoms = Lists.newArrayList();
        for (MavenArtifact artifact : grabDependencies) {
            // Versions containing a comma, such as a range, and the "fillWithDBLatestVersion"
            // marker are not downloaded. They are recorded as a child node with that marker as the
            // version.
            if (artifact.getVersion().contains(",") || artifact.getVersion().equals("fillWithDBLatestVersion")) {
                gradleNode.addChildNode(new GradleNode(artifact.getGroupId(), artifact.getArtifactId(), artifact.getPackaging(), null, "fillWithDBLatestVersion", null, null, false));
                continue;
            }

            // Grab下载pom包
            String key = artifact.getGroupId() + ":" + artifact.getArtifactId() + ":" + artifact.getVersion();

            PomParseAnalyzer pomParseAnalyzer = new PomParseAnalyzer();
            // The POM goes into the directory of the Groovy file that imports the artifact.
            // downloadPom may append to unknownDownloadPoms.
            boolean result = pomParseAnalyzer.downloadPom(artifact, new File(groovyImportMap.get(key)).getParentFile().getAbsolutePath(), unknownDownloadPoms, engine);
            if (!result) {
                // On a failed download the node keeps the declared version, and a low-severity
                // error naming the importing file is logged.
                gradleNode.addChildNode(new GradleNode(artifact.getGroupId(), artifact.getArtifactId(), artifact.getPackaging(), null, artifact.getVersion(), null, null, false));
                engine.addErrLog(new ErrLog(new GroovyAnalyzer().getName(), new File(groovyImportMap.get(key)).getAbsolutePath()
                        , "analyzer_file_parse", "low",
                        String.format("%s:%s:%s 下载pom失败", artifact.getGroupId(), artifact.getArtifactId(), artifact.getVersion())));
            }
        }
        return unknownDownloadPoms;
    }

}
