/*
 * Completes the engine's dependency list with Maven information in three phases. First, jar and
 * .bytes dependencies that are not POM-based are indexed by known artifact and file name, and each
 * file is read as a POM to derive its coordinates. Second, every PomDependency is replaced by one
 * synthetic Dependency per artifact it declares, with rank, location and scope details. Such an
 * artifact is either linked to a matching file dependency or added as a standalone result. Third,
 * purl identifiers are added where missing, and the list is written back to the engine. The list
 * and map fields start empty and are only appended to by process.
 */
package cn.nornerio.codecheck.dependency;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.codecheck.pom.PomFileReader;
import cn.nornerio.codecheck.utils.MavenVersionResolver;
import cn.nornerio.common.data.nexus.MavenArtifact;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.dependency.PomDependency;
import cn.nornerio.common.dependency.naming.PackageURL;
import cn.nornerio.common.dependency.naming.PurlIdentifier;
import cn.nornerio.common.dependency.naming.Identifier;
import cn.nornerio.common.repository.DbService;
import cn.nornerio.common.utils.Utils;

import com.github.packageurl.MalformedPackageURLException;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.model.Model;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MavenDependencyProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(MavenDependencyProcessor.class);

    private Engine engine;
    private DbService dbService;

    /**
     * 进行依赖补充依赖列表
     */
    private List<Dependency> dependencies = Lists.newArrayList();

    boolean disabled = false;

    /**
     * Non-POM jar and .bytes dependencies, collected in the first phase of process.
     */
    private List<Dependency> fileDependencies = Lists.newArrayList();

    /**
     * Artifacts already attached to those file dependencies; containsArtifact compares POM
     * artifacts against them.
     */
    private List<MavenArtifact> knownArtifacts = Lists.newArrayList();
    /**
     * Holds the file names of file dependencies that have no artifact, plus artifactId-version.jar
     * names of POM artifacts added as standalone results. It is searched by suffix.
     */
    private List<String> fileNames = Lists.newArrayList();
    /**
     * Maps each name in fileNames to its dependency, so a suffix match can reach the owning
     * dependency.
     */
    private Map<String, Dependency> dependencyByFileName = Maps.newHashMap();

    /**
     * Copies the engine's dependencies into a mutable list; a null or empty array leaves it empty.
     */
    public MavenDependencyProcessor(Engine engine) {
        this.engine = engine;
        this.dbService = engine.getDbService();
        Dependency[] dependencies = engine.getDependencies();
        if (dependencies != null && dependencies.length > 0) {
            this.dependencies.addAll(Arrays.asList(dependencies));
        }
    }

    public final void process() {
        boolean dbEnabled = this.dbService != null;
        // Without a database service, or with nothing to process, the engine's dependencies are
        // left untouched.
        if (!dbEnabled || this.dependencies.size() == 0) {
            return;
        }

        List<Dependency> notMavenDependencies = this.dependencies.stream().filter(it -> !(it instanceof PomDependency)).filter(dep -> dep.getActualFilePath().endsWith(".bytes") || dep.getActualFilePath().endsWith(".jar")).collect(Collectors.toList());
        if (!Utils.isEmpty(notMavenDependencies)) {
            this.fileDependencies.addAll(notMavenDependencies);
            this.fileDependencies.forEach((it) -> {
                List<MavenArtifact> list = it.getMavenArtifactList();
                if (Utils.isNotEmpty(list)) {
                    this.knownArtifacts.addAll(list);
                }

            });
            // Indexes file dependencies that have no Maven artifact by file name. With duplicate
            // names the first dependency wins, because the merge function keeps it1.
            Map<String, Dependency> notFoundDependencies = this.fileDependencies.stream().filter((it) -> {
                return Utils.isEmpty(it.getMavenArtifactList());
            }).collect(Collectors.toMap((dep) -> {
                return dep.getFileName();
            }, (it) -> {
                return it;
            }, (it1, it2) -> {
                return it1;
            }));
            if (Utils.isNotEmpty(notFoundDependencies)) {
                this.dependencyByFileName.putAll(notFoundDependencies);
                this.fileNames.addAll(notFoundDependencies.keySet());
            }

            // Each file dependency is read as a POM model; files that do not exist are skipped.
            for (Dependency it : notMavenDependencies) {
                File pomFile = it.getActualFile();
                if (!pomFile.exists()) {
                    continue;
                }

                try {
                    Model pom = PomFileReader.readModel(pomFile);
                    if (pom != null) {
                        // Absent coordinates become empty strings. Group and version fall back to
                        // the parent's values when the module leaves them out.
                        String groupId = Utils.isNotEmpty(pom.getGroupId()) ? pom.getGroupId() : "";
                        String artifactId = Utils.isNotEmpty(pom.getArtifactId()) ? pom.getArtifactId() : "";
                        String version = Utils.isNotEmpty(pom.getVersion()) ? pom.getVersion() : "";
                        MavenArtifact mavenArtifact;
                        if (Utils.isEmpty(groupId) && pom.getParent() != null && Utils.isNotEmpty(pom.getParent().getGroupId())) {
                            groupId = pom.getParent().getGroupId();
                        }

                        if (Utils.isEmpty(version) && pom.getParent() != null && Utils.isNotEmpty(pom.getParent().getVersion())) {
                            version = pom.getParent().getVersion();
                        }

                        // Needs a groupId plus an artifactId or a version. Otherwise the file
                        // keeps the artifact list it had.
                        if (!Utils.isEmpty(groupId) && (!Utils.isEmpty(artifactId) || !Utils.isEmpty(version))) {
                            // A leading dash on the version is dropped, e.g. " -1.2 " becomes
                            // "1.2".
                            if (Utils.isNotEmpty(version)) {
                                version = version.trim();
                                if (version.startsWith("-")) {
                                    version = version.substring(1).trim();
                                }
                            }

                            // A trailing dash on the artifact id is dropped, e.g. "lib- " becomes
                            // "lib".
                            if (Utils.isNotEmpty(artifactId)) {
                                artifactId = artifactId.trim();
                                if (artifactId.endsWith("-")) {
                                    artifactId = artifactId.substring(0, artifactId.length() - 1).trim();
                                }
                            }

                            // A version still holding "$" is first resolved from this POM's
                            // properties. If that fails, it goes to resolveVersionFromParents with
                            // a list starting at this POM.
                            if (Utils.isNotEmpty(version) && version.contains("$")) {
                                version = MavenVersionResolver.resolveProperty(version, pom);
                                if (version.contains("$")) {
                                    version = MavenVersionResolver.resolveVersionFromParents(version, pom, Lists.newArrayList(pom));
                                }
                            }

                            mavenArtifact = new MavenArtifact(groupId, artifactId, version);
                        } else {
                            mavenArtifact = null;
                        }

                        // The derived artifact becomes the dependency's only artifact.
                        // knownArtifacts and fileNames were filled before this loop, so this
                        // artifact is not in knownArtifacts and the file name stays in fileNames.
                        if (mavenArtifact != null) {
                            List<MavenArtifact> list = Arrays.asList(mavenArtifact);
                            it.setMavenArtifactList(list);
                        }
                    }
                } catch (Exception e) {
                    // A read or resolve failure is logged and the loop moves on to the next file.
                    LOGGER.error(e.getMessage());
                }
            }
        }

        List<PomDependency> pomDependencies = this.dependencies.stream().filter((it) -> {
            return it instanceof PomDependency;
        }).map((it) -> {
            return (PomDependency) it;
        }).collect(Collectors.toList());
        if (!Utils.isEmpty(pomDependencies)) {
            pomDependencies.forEach((it) -> {
                PomDependency dependency = it;
                // The PomDependency itself leaves the result; only the per-artifact dependencies
                // built from it may be added back.
                this.dependencies.remove(it);
                Set<MavenArtifact> mavenArtifacts = it.getMavenArtifactSet();
                if (mavenArtifacts != null && mavenArtifacts.size() != 0) {
                    mavenArtifacts.forEach((artifact) -> {
                        Dependency mavenDependency = createDependency(artifact, dependency.getFilePath());
                        try {
                            // remoteArtifact comes from the list createDependency built for this
                            // artifact. Its rank and rank detail are copied from the first set
                            // entry with equal group, artifact id and version. A null field
                            // throws, which is logged and leaves the rank unset.
                            MavenArtifact remoteArtifact = mavenDependency.getMavenArtifactList().get(0);
                            Iterator<MavenArtifact> artifactIterator = mavenArtifacts.iterator();

                            while (artifactIterator.hasNext()) {
                                MavenArtifact localArtifact = artifactIterator.next();
                                if (remoteArtifact.getGroupId().equals(localArtifact.getGroupId()) && remoteArtifact.getArtifactId().equals(localArtifact.getArtifactId()) && remoteArtifact.getVersion().equals(localArtifact.getVersion())) {
                                    mavenDependency.setDepRank(localArtifact.getDepRank());
                                    mavenDependency.setDepRankDetail(localArtifact.getDepRankDetail());
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            MavenDependencyProcessor.LOGGER.error("setDepRank失败，原因：{}", e.getMessage());
                        }

                        // Source text of the declaring file from the engine's cache. When it is
                        // empty, index stays 0 and no line number is appended.
                        String content = this.engine.getFileContentMap().get(dependency.getActualFilePath());
                        int index = 0;
                        if (!Utils.isEmpty(content)) {
                            String groupId = artifact.getGroupId();
                            String artifactId = artifact.getArtifactId();
                            // For a transitive artifact, the search targets the declared
                            // dependency that pulls it in. depRelation minus its first character
                            // is split on |, @ or >, and the first two tokens are used as group
                            // and artifact id, e.g. "|g|a@1>x" gives g and a.
                            if ("间接依赖".equals(artifact.getDepRank())) {
                                String[] tokens = artifact.getDepRelation().substring(1).split("[\\|@>]");
                                groupId = tokens[0];
                                artifactId = tokens[1];
                            }

                            String searchText = formatDependencyText(mavenDependency, groupId, artifactId);
                            index = Dependency.getLineIndexReverseSearch(mavenDependency.getFilePath(), content, searchText);
                        }

                        // The location is the file path, plus ":line" when a line was found, e.g.
                        // pom.xml:42.
                        String localDepFile = mavenDependency.getFilePath() + (index == 0 ? "" : ":".concat(String.valueOf(index)));

                        if ("间接依赖".equals(artifact.getDepRank())) {
                            // 间接依赖时追加依赖关系路径
                            localDepFile += ":" + artifact.getDepRelation().substring(1);
                        }

                        // Missing scope defaults to compile.
                        String remoteScope = Utils.isNotEmpty(artifact.getScope()) ? artifact.getScope() : "compile";
                        // Unlike the line search above, this search text always uses the
                        // artifact's own coordinates, even for transitive artifacts.
                        String searchText = formatDependencyText(mavenDependency, artifact.getGroupId(), artifact.getArtifactId());
                        mavenDependency.setDepExtDetail(artifact.getDepRank(), dependency.getDepth(), remoteScope, "file", localDepFile, mavenDependency.getFilePath(), content, searchText, "<dependencies>", artifact.isPackageSelfed());
                        String connectedFileName = artifact.getArtifactId() + "-" + artifact.getVersion() + ".jar";
                        // Because && binds tighter than ||, an artifact is connected when file
                        // dependencies exist and one of two things holds. Either it equals a known
                        // artifact, or its artifactId-version.jar is a suffix of a recorded name.
                        // In the second case attachToFileDependency also assigns the artifact to
                        // that file dependency.
                        boolean connected = !Utils.isEmpty(this.fileDependencies) && (Utils.isNotEmpty(this.knownArtifacts) && this.containsArtifact(artifact) || Utils.isNotEmpty(this.fileNames) && this.attachToFileDependency(artifact));
                        // An unconnected artifact becomes a standalone result and registers its
                        // jar name. When file dependencies exist, a later artifact with the same
                        // id and version then matches this name and is linked instead of added.
                        if (!connected) {
                            this.dependencies.add(mavenDependency);
                            this.dependencyByFileName.put(connectedFileName, mavenDependency);
                            this.fileNames.add(connectedFileName);
                        } else {
                            // Links the artifact to the first recorded dependency whose name ends
                            // with the jar name. If it matched only through containsArtifact and
                            // no name matches, nothing is linked and it is not added.
                            Iterator<String> nameIterator = this.fileNames.iterator();

                            while (nameIterator.hasNext()) {
                                String name = nameIterator.next();
                                if (name.endsWith(connectedFileName)) {
                                    this.dependencyByFileName.get(name).addRelatedDependency(mavenDependency);
                                    break;
                                }
                            }
                        }

                    });
                }
            });
        }

        // A dependency without identifiers gets a maven purl from its first artifact. One with
        // neither identifiers nor artifacts is left as is.
        this.dependencies.forEach((dep) -> {
            Set<Identifier> softwareIdentifiers = dep.getSoftwareIdentifiers();
            List<MavenArtifact> mvnArtifacts = dep.getMavenArtifactList();
            if (softwareIdentifiers == null || softwareIdentifiers.size() <= 0) {
                if (Utils.isEmpty(mvnArtifacts)) {
                    return;
                }

                try {
                    MavenArtifact artifact = mvnArtifacts.get(0);
                    PurlIdentifier purlIdentifier = createPurlIdentifier(artifact.getGroupId(), artifact.getArtifactId(), artifact.getVersion());
                    dep.addSoftwareIdentifiers(new HashSet(Arrays.asList(purlIdentifier)));
                } catch (MalformedPackageURLException e) {
                    MavenDependencyProcessor.LOGGER.error("获取PurlIdentifier错误");
                }
            }

        });
        // An empty result leaves the engine's dependencies as they were, e.g. when every entry was
        // a PomDependency with no artifacts.
        if (Utils.isNotEmpty(this.dependencies)) {
            this.engine.setDependencies(this.dependencies);
        }

    }

    /**
     * In pom.xml files the search is for the artifactId element. In other files it is for a
     * compile 'group:artifact prefix, e.g. compile 'g:a.
     */
    private static String formatDependencyText(Dependency mavenDependency, String groupId, String artifactId) {
        return mavenDependency.getFilePath().endsWith("pom.xml") ? String.format("<artifactId>%s</artifactId>", artifactId) : String.format("compile '%s:%s", groupId, artifactId);
    }

    /**
     * Builds the name artifactId-version.packaging, with unknown for empty parts and jar as
     * default packaging, e.g. lib-unknown.jar. The file path stays the declaring file, while the
     * actual and package paths are that name, and no analysis is requested.
     */
    private static Dependency createDependency(MavenArtifact artifact, String filePath) {
        Dependency mavenDependency = new Dependency();
        List<MavenArtifact> mvnArtifacts = Arrays.asList(artifact);
        mavenDependency.setMavenArtifactList(mvnArtifacts);
        String groupId = Utils.isEmpty(artifact.getGroupId()) ? "unknown" : artifact.getGroupId();
        String artifactId = Utils.isEmpty(artifact.getArtifactId()) ? "unknown" : artifact.getArtifactId();
        String version = Utils.isEmpty(artifact.getVersion()) ? "unknown" : artifact.getVersion();
        String type = Utils.isNotEmpty(artifact.getPackaging()) ? artifact.getPackaging() : "jar";
        String targetFileName = (new StringBuilder(artifactId)).append("-").append(version).append(".").append(type).toString();
        mavenDependency.setFileName(targetFileName);

        mavenDependency.setFilePath(filePath);
        mavenDependency.setActualFilePath(targetFileName);
        mavenDependency.setPackagePath(targetFileName);
        mavenDependency.setNeedAnalyze(false);
        mavenDependency.setEcosystem("Java");
        // 虚拟hash：结果去重时按文件名区分，不同构件不会合并成一个
        mavenDependency.setSha1sum("1");
        // A purl failure is only logged at debug level. The third phase of process then retries
        // with the artifact's raw coordinates.
        try {
            PurlIdentifier purlIdentifier = createPurlIdentifier(groupId, artifactId, version);
            mavenDependency.addSoftwareIdentifiers(new HashSet(Arrays.asList(purlIdentifier)));
        } catch (Exception e) {
            LOGGER.debug(e.getMessage(), e);
        }
        return mavenDependency;
    }

    public static PurlIdentifier createPurlIdentifier(String groupId, String artifactId, String version) throws MalformedPackageURLException {
        PurlIdentifier purlIdentifier = new PurlIdentifier();
        purlIdentifier.setPurl(new PackageURL((new StringBuilder("pkg:maven/")).append(groupId).append("/").append(artifactId).append("@").append(version).toString()));

        return purlIdentifier;
    }

    /**
     * Scans knownArtifacts for an entry whose id, group and version all match, ignoring case. An
     * empty or null field on the known side matches only an empty field on the new side.
     */
    private boolean containsArtifact(MavenArtifact artifact) {
        Iterator<MavenArtifact> artifactIterator = this.knownArtifacts.iterator();

        MavenArtifact it;
        do {
            if (!artifactIterator.hasNext()) {
                return false;
            }

            it = artifactIterator.next();
        } while (!(equalsIgnoreCaseOrEmpty(it.getArtifactId(), artifact.getArtifactId()) & equalsIgnoreCaseOrEmpty(it.getGroupId(), artifact.getGroupId()) & equalsIgnoreCaseOrEmpty(it.getVersion(), artifact.getVersion())));

        return true;
    }

    /**
     * Matches by the suffix artifactId-version.jar, e.g. lib-1.0.jar matches libs/lib-1.0.jar and
     * also mylib-1.0.jar. The first hit gets this artifact as its only artifact.
     */
    private boolean attachToFileDependency(MavenArtifact artifact) {
        String lookupName = artifact.getArtifactId() + "-" + artifact.getVersion() + ".jar";
        Iterator<String> nameIterator = this.fileNames.iterator();

        while (nameIterator.hasNext()) {
            String name = nameIterator.next();
            if (name.endsWith(lookupName)) {
                Dependency dependency = this.dependencyByFileName.get(name);
                dependency.setMavenArtifactList(Arrays.asList(artifact));
                return true;
            }
        }

        return false;
    }

    /**
     * A null or empty o1 is compared as "", and a null o2 never matches.
     */
    private static boolean equalsIgnoreCaseOrEmpty(String o1, String o2) {
        if (StringUtils.isEmpty(o1)) {
            o1 = "";
        }

        return o1.equalsIgnoreCase(o2);
    }

}
