/*
 * Turns one Erlang package name and version into a Dependency record tied to a root dependency.
 * The constructor prepares a package-URL builder typed "erlang". toDependency then fills that
 * builder with the name and version and builds a new Dependency on the root's file, with
 * checksums, a package-URL identifier, name and version evidence, and dependency-tree details. The
 * builder belongs to the instance and is changed on every call.
 */
package cn.nornerio.codecheck.erlang;

import cn.nornerio.common.dependency.Confidence;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.dependency.EvidenceType;
import cn.nornerio.common.dependency.naming.PackageURLBuilder;
import cn.nornerio.common.dependency.naming.PurlIdentifier;
import cn.nornerio.common.utils.Checksum;
import cn.nornerio.common.utils.Utils;

import com.github.packageurl.MalformedPackageURLException;

import java.util.HashSet;
import java.util.Set;

/**
 * 依赖组件
 */
public final class ErlangDependency {
    /**
     * 依赖名称
     */
    String name;

    /*
     * 依赖版本
     */
    String version;

    /**
     * PackageURL 构造器
     */
    private final PackageURLBuilder purlBuilder;


    public ErlangDependency(String name, String version) {
        this.name = name;
        this.version = version;
        // Only the type is fixed here; name and version are set on the builder each time a
        // dependency is built.
        this.purlBuilder = PackageURLBuilder.aPackageURL().withType("erlang");
    }

    public final Dependency toDependency(Dependency rootDependency) {

        return buildDependency(rootDependency, this.name,this.version);
    }

    private Dependency buildDependency(Dependency rootDependency, String name, String version) {
        Dependency dependency = new Dependency(rootDependency.getActualFile(), true);
        // For example, root path "app/rebar.config", name "cowboy" and version "2.9.0" give
        // "app/rebar.config:cowboy/2.9.0".
        String filePath = String.format("%s:%s/%s", rootDependency.getFilePath(), name, version);

        // These must be set before build() below, because the shared builder otherwise keeps the
        // values from the previous call.
        purlBuilder.withName(name);
        purlBuilder.withVersion(version);

        dependency.setEcosystem("erlang");
        dependency.setDisplayFileName(name + ":" + version);
        dependency.setName(name);
        dependency.setVersion(version);
        dependency.setPackagePath(String.format("%s:%s", name, version));
        dependency.setFilePath(filePath);
        // All three checksums take the composed path string as their argument, so the same root
        // path, name and version give the same sums.
        dependency.setSha1sum(Checksum.getSHA1Checksum(filePath));
        dependency.setSha256sum(Checksum.getSHA256Checksum(filePath));
        dependency.setMd5sum(Checksum.getMD5Checksum(filePath));

        Set identifiers = new HashSet<>();
        // If build() throws, the stack trace is printed and the dependency keeps an empty
        // identifier set.
        try {
            identifiers.add(new PurlIdentifier(this.purlBuilder.build(), Confidence.HIGHEST));
        } catch (MalformedPackageURLException e) {
            e.printStackTrace();
        }
        dependency.setSoftwareIdentifiers(identifiers);
        dependency.setComponent(true);

        dependency.addEvidence(EvidenceType.VENDOR, "rebar.config", "name", name, Confidence.HIGHEST);
        dependency.addEvidence(EvidenceType.PRODUCT, "rebar.config", "name", name, Confidence.HIGHEST);
        dependency.addEvidence(EvidenceType.VERSION, "rebar.config", "version", version, Confidence.HIGHEST);

        final String prod_name = String.format("%s", name);

        // 设置依赖树扩展属性信息
        String content=Utils.getFileContent(rootDependency.getActualFile());
        // Reads the root's actual file and records this entry as a direct dependency at the root's
        // depth, passing the root path for both path arguments.
        dependency.setDepExtDetail("直接依赖", rootDependency.getDepth(), "compile", "file",
                rootDependency.getFilePath(), rootDependency.getFilePath(), content, prod_name, "deps", false);
        return dependency;
    }
}
