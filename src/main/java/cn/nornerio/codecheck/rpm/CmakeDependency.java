/*
 * Holds a name and version taken from RPM requirement data and converts them into a virtual
 * Dependency with ecosystem "cmake". It has no file of its own, so the file name, the paths, the
 * display name and the SHA-1 all derive from the text "name:version". A package URL of type cmake
 * is added when one can be built. Every record is labelled as a direct dependency under the "rpm"
 * section tag.
 */
package cn.nornerio.codecheck.rpm;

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

/**
 * @Description CMake Dependency
 */
public class CmakeDependency {

    private static final Logger LOGGER = LoggerFactory.getLogger(CmakeDependency.class);

    private String name;

    private String version;

    public CmakeDependency(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public final Dependency toDependency(Dependency parentDependency) {
        Dependency dependency = new Dependency();
        dependency.setEcosystem("cmake");
        // The hash input is the text "name:version", for example "openssl:1.0.2_23", so equal name
        // and version pairs always yield the same checksum.
        dependency.setSha1sum(Checksum.getSHA1Checksum(String.format("%s:%s", name, version)));
        dependency.setName(name);
        dependency.setVersion(version);
        String filePath = String.format("%s:%s", name, version);
        dependency.setDisplayFileName(filePath);
        dependency.setPackagePath(filePath);
        dependency.setFileName(filePath);
        dependency.setFilePath(filePath);
        dependency.setActualFilePath(filePath);
        // Marked virtual because every path set above is the "name:version" text, not a file on
        // disk.
        dependency.setVirtual(true);
        try {
            PackageURL packageURL = PackageURLBuilder.aPackageURL().withType("cmake").withName(name).withVersion(version).build();
            PurlIdentifier purlIdentifier = new PurlIdentifier(packageURL, Confidence.HIGHEST);
            dependency.addSoftwareIdentifier(purlIdentifier);
        } catch (MalformedPackageURLException e) {
            LOGGER.debug("无法为{}构建PackageURL，原因：{}", filePath, e);
        }
        String searchText = String.format("%s", name);
        // parentDependency must be non-null; its actual file is read in full on each call.
        String fileContent = Utils.getFileContent(parentDependency.getActualFile());
        // The scope is always the direct-dependency label, whichever input the requirement came
        // from.
        dependency.setDepExtDetail("直接依赖", parentDependency.getDepth(),
                "compile", "file", parentDependency.getFilePath(), parentDependency.getFilePath(), fileContent, searchText,
                "rpm", false);
        return dependency;
    }
}
