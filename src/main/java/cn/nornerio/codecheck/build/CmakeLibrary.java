/*
 * Holds a name and version for a native library found by the Bazel parsing code. It converts them
 * into a virtual cmake dependency tied to the file that declared the library. The one
 * "name:version" string feeds the checksum, every file and path field, and the display name.
 */
package cn.nornerio.codecheck.build;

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

public class CmakeLibrary {
    private static final Logger LOGGER = LoggerFactory.getLogger(CmakeLibrary.class);
    /**
     * Package-private so BazelDependencyParser can read them directly; version is empty when the
     * library comes from a BUILD target.
     */
    String name;
    String version;

    public CmakeLibrary (String name, String version) {
        this.name = name;
        this.version = version;
    }

    public final Dependency toDependency(Dependency parent) {
        Dependency dependency = new Dependency();
        dependency.setEcosystem("cmake");
        // Hashing "name:version" gives equal pairs equal checksums; for example, foo with an empty
        // version hashes "foo:".
        dependency.setSha1sum(Checksum.getSHA1Checksum(String.format("%s:%s", this.name, this.version)));
        dependency.setName(this.name);
        dependency.setVersion(this.version);
        String formatName = String.format("%s:%s", this.name, this.version);
        dependency.setDisplayFileName(formatName);
        dependency.setPackagePath(formatName);
        dependency.setFileName(formatName);
        dependency.setFilePath(formatName);
        dependency.setActualFilePath(formatName);
        dependency.setVirtual(true);
        try {
            PackageURL packageURL = PackageURLBuilder.aPackageURL().withType("cmake").withName(this.name).withVersion(this.version).build();
            dependency.addSoftwareIdentifier(new PurlIdentifier(packageURL, Confidence.HIGHEST));
        } catch (MalformedPackageURLException e) {
            LOGGER.debug("无法为{}构建PackageURL，原因：{}", formatName, e);
        }
        // Regex that matches the name between single or double quotes, such as 'foo' or "foo". The
        // name is inserted unescaped, so any regex characters in it keep their special meaning.
        // The pattern is passed along with the parent's file content.
        String matchPattern = "[\\'\\\"]" + this.name + "[\\'\\\"]";
        dependency.setDepExtDetail("直接依赖", parent.getDepth(), "compile", "file",
                parent.getFilePath(), parent.getFilePath(), Utils.getFileContent(parent.getActualFile()), matchPattern,
                "git_repository",false);
        return dependency;
    }
}
