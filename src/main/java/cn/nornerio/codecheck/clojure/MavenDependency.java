/*
 * Holds one Maven coordinate (group, artifact, version) and turns it into a Dependency record via
 * buildDependency, which is given the manifest file Dependency the coordinate was read from. The
 * result carries a pkg:maven purl, a made-up jar file name, and a direct-dependency detail entry
 * that points at the manifest and at the artifact's line in it.
 */
package cn.nornerio.codecheck.clojure;

import cn.nornerio.common.data.nexus.MavenArtifact;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.dependency.naming.PackageURL;
import cn.nornerio.common.dependency.naming.PurlIdentifier;
import cn.nornerio.common.utils.Utils;

import java.util.Arrays;
import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MavenDependency
{
    private static final Logger LOGGER = LoggerFactory.getLogger(MavenDependency.class);
    
    String groupId;
    
    String artifactId;
    
    String version;
    
    public MavenDependency(String groupId, String artifactId, String version)
    {
        super();
        this.groupId = groupId;
        this.artifactId = artifactId;
        this.version = version;
    }
    
    public final Dependency buildDependency(Dependency dependencyFile)
    {
        Dependency dependency = new Dependency();
        MavenArtifact artifact = new MavenArtifact(groupId, artifactId, version);
        dependency.setMavenArtifactList(Arrays.asList(artifact));
        // For artifactId foo and version 1.2 this gives foo-1.2.jar, which is reused for every
        // path field below because no real jar file is involved.
        String fileName = new StringBuilder(artifactId).append("-").append(version).append(".jar").toString();
        dependency.setFileName(fileName);
        dependency.setFilePath(fileName);
        dependency.setActualFilePath(fileName);
        dependency.setPackagePath(fileName);
        dependency.setNeedAnalyze(false);
        dependency.setEcosystem("Java");
        // 虚拟hash：结果去重时按文件名区分
        dependency.setSha1sum("1");
        try
        {
            // A purl that cannot be built is only logged, and the dependency is still returned
            // without a software identifier.
            PurlIdentifier purlIdentifier = new PurlIdentifier();
            purlIdentifier.setPurl(new PackageURL(new StringBuilder("pkg:maven/").append(this.groupId).append("/")
                .append(this.artifactId).append("@").append(this.version).toString()));
            dependency.addSoftwareIdentifiers(new HashSet<>(Arrays.asList(purlIdentifier)));
        }
        catch (Exception e)
        {
            LOGGER.error(e.getMessage());
        }
        String name = String.format("%s", this.groupId);
        String fileContent = Utils.getFileContent(dependencyFile.getActualFile());
        String findFrom="deps";
        // A project.clj manifest lists its entries under dependencies, while any other manifest is
        // searched under deps.
        if (dependencyFile.getActualFilePath().endsWith("project.clj")){
            findFrom="dependencies";
        }

        int lineNum=Dependency.getLineIndex(dependencyFile.getFilePath(),fileContent,this.artifactId);
        // A line index of 0 is treated as not found and leaves the path bare, while an index of 12
        // turns the path into path:12.
        String filePath=dependencyFile.getFilePath()+(lineNum==0?"":(":".concat(String.valueOf(lineNum))));
        dependency.setDepExtDetail("直接依赖",
            dependencyFile.getDepth(),
            "compile",
            "file",
                filePath,
                dependencyFile.getFilePath(),
                fileContent,
            name,
            findFrom,
            false);
        return dependency;
    }
}
