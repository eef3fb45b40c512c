package cn.nornerio.codecheck.packagemanager;

import cn.nornerio.common.dependency.Confidence;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.dependency.naming.GenericIdentifier;
import cn.nornerio.common.dependency.naming.Identifier;
import cn.nornerio.common.dependency.naming.PackageURLBuilder;
import cn.nornerio.common.dependency.naming.PurlIdentifier;
import cn.nornerio.common.utils.Checksum;
import cn.nornerio.common.utils.Utils;

import com.github.packageurl.MalformedPackageURLException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one parsed package (name, version, ecosystem) and turns it into a child Dependency of the
 * package database file.
 */
public class PackageDependencyBuilder {

    private static final Logger LOGGER = LoggerFactory.getLogger(PackageDependencyBuilder.class);

    public final String name;
    public final String version;
    private final String ecosystem;

    private final PackageURLBuilder purlBuilder;

    PackageDependencyBuilder(String name, String version, String ecosystem) {
        this.name = name;
        this.version = version;
        this.ecosystem = ecosystem;
        // The builder is reused. Each createDependency call overwrites its name and version before
        // build(), so calls on one instance must not overlap.
        // 生态如 "alpine:3.18"，purl 类型取冒号前的部分
        this.purlBuilder = PackageURLBuilder.aPackageURL()
            .withType(StringUtils.substringBefore(ecosystem, ":"));
    }

    /**
     * Creates a Dependency object from the package.
     *
     * @param dependency the dependency to create the child package dependency from
     * @param name the name of the child dependency
     * @param version the version of the child dependency
     * @param direct whether no file content and package path are recorded in the detail
     * @return the newly created dependency
     */
    public final Dependency createDependency(Dependency dependency, String name, String version, boolean direct) {
        final Dependency d;
        // The child has no file of its own, so it points at the parent's actual file.
        d = new Dependency(dependency.getActualFile(), true);

        // Synthetic path, e.g. parent "/lib/apk/db/installed", name "musl", version "1.2.3-r0"
        // gives "/lib/apk/db/installed:musl/1.2.3-r0".
        final String filePath = String.format("%s:%s/%s", dependency.getFilePath(), name, version);

        purlBuilder.withName(name);
        purlBuilder.withVersion(version);

        d.setEcosystem(ecosystem);
        d.setDisplayFileName(name + ":" + version);
        d.setName(name);
        d.setVersion(version);
        d.setPackagePath(String.format("%s:%s", name, version));
        d.setFilePath(filePath);
        d.setFileName(filePath);
        d.setSha1sum(Checksum.getSHA1Checksum(filePath));
        d.setSha256sum(Checksum.getSHA256Checksum(filePath));
        d.setMd5sum(Checksum.getMD5Checksum(filePath));

        Identifier identifier;
        // If no package URL can be built, this falls back to a generic "name@version" identifier,
        // or just name when version is blank, at HIGH rather than HIGHEST confidence.
        try {
            identifier = new PurlIdentifier(purlBuilder.build(), Confidence.HIGHEST);
        } catch (MalformedPackageURLException e) {
            LOGGER.warn("无法在{}中为{}创建package-url标识符-原因：{}", name, dependency.getFilePath(), e.getMessage());
            StringBuilder sb = new StringBuilder(name);
            if (StringUtils.isNotBlank(version)) {
                sb.append("@").append(version);
            }
            identifier = new GenericIdentifier(sb.toString(), Confidence.HIGH);
        }
        d.addSoftwareIdentifier(identifier);

        // Direct children record empty file content and package path. Others store the whole
        // parent file content and "P:name", the installed-file name line.
        if (direct) {
            d.setDepExtDetail("直接依赖", dependency.getDepth(), "compile", "file", dependency.getFilePath(),
                dependency.getFilePath(), "", "", "installed", false);
        } else {
            String relativePackagePath = String.format("P:%s", name);

            // The parent file is read again for every non-direct package.
            String fileContent = Utils.getFileContent(dependency.getActualFile());

            d.setDepExtDetail("直接依赖", dependency.getDepth(), "compile", "file", dependency.getFilePath(),
                dependency.getFilePath(), fileContent, relativePackagePath, "installed", false);
        }
        return d;
    }

    @Override
    public String toString() {
        return name + ": " + version;
    }
}
