/*
 * Holds a CMake package name and version and converts them into a virtual Dependency via
 * buildDependency, which is given the manifest file Dependency they were found in. Every identity
 * field of the record uses the name:version string, a cmake purl is attached when one can be
 * built, and a direct-dependency detail entry refers back to the manifest and its content.
 */
package cn.nornerio.codecheck.cmake;

import cn.nornerio.common.dependency.Confidence;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.dependency.naming.PackageURL;
import cn.nornerio.common.dependency.naming.PackageURLBuilder;
import cn.nornerio.common.dependency.naming.PurlIdentifier;
import cn.nornerio.common.utils.Checksum;
import cn.nornerio.common.utils.Utils;

import com.github.packageurl.MalformedPackageURLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CmakeDependency
{
    
    private static final Logger LOGGER = LoggerFactory.getLogger(CmakeDependency.class);
    
    String name;
    
    String version;
    
    public CmakeDependency(String name, String version)
    {
        super();
        this.name = name;
        this.version = version;
    }
    
    public final Dependency buildDependency(Dependency dependency)
    {
        Dependency dep = new Dependency();
        dep.setEcosystem("cmake");
        // The SHA-1 of name:version is used as the checksum, so equal name and version pairs
        // always get the same hash; zlib with 1.2.13, for example, hashes the string zlib:1.2.13.
        String sha1sum = Checksum.getSHA1Checksum(String.format("%s:%s", this.name, this.version));
        dep.setSha1sum(sha1sum);
        dep.setName(this.name);
        dep.setVersion(this.version);
        String fileName = String.format("%s:%s", this.name, this.version);
        dep.setDisplayFileName(fileName);
        dep.setPackagePath(fileName);
        dep.setFileName(fileName);
        dep.setFilePath(fileName);
        dep.setActualFilePath(fileName);
        dep.setVirtual(true);
        try
        {
            PackageURL packageURL = PackageURLBuilder.aPackageURL()
                .withType("cmake")
                .withName(this.name)
                .withVersion(this.version)
                .build();
            dep.addSoftwareIdentifier(new PurlIdentifier(packageURL, Confidence.HIGHEST));
        }
        catch (MalformedPackageURLException e)
        {
            // A build failure is logged only at debug level, and the dependency is returned
            // without a purl.
            LOGGER.debug("无法为{}构建PackageURL，原因：{}", fileName, e);
        }
        // The name is wrapped in double quotes, so zlib becomes "zlib", before it is passed as the
        // name of the detail entry.
        String name = String.format("\"%s\"", this.name);
        String fileContent = Utils.getFileContent(dependency.getActualFile());
        dep.setDepExtDetail("直接依赖",
            dependency.getDepth(),
            "compile",
            "file",
            dependency.getFilePath(),
            dependency.getFilePath(),
            fileContent,
            name,
            "dependencies",
            false);
        return dep;
    }
    
}
