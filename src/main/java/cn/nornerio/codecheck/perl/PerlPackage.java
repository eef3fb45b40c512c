/*
 * Turns one Perl module name and version into a component Dependency built from the file it was
 * found in. buildDependency takes name and version as parameters that shadow the fields, so it
 * never reads the values set by the constructor. It derives a synthetic path and three checksums
 * from that path. It adds a perl package URL when one can be built and attaches the source file's
 * text as direct-dependency detail.
 */
package cn.nornerio.codecheck.perl;

import cn.nornerio.common.dependency.Confidence;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.dependency.naming.PackageURL;
import cn.nornerio.common.dependency.naming.PackageURLBuilder;
import cn.nornerio.common.dependency.naming.PurlIdentifier;
import cn.nornerio.common.utils.Checksum;
import cn.nornerio.common.utils.Utils;

import com.github.packageurl.MalformedPackageURLException;

import java.util.HashSet;
import java.util.Set;

/**
 * 对应包的属性(类似npm的name、version)
 */
public final class PerlPackage {
    public String                   name;
    public String                   version;
    private final PackageURLBuilder purlBuilder;

    public PerlPackage(String name,String version){
        this.name=name;
        this.version=version;
        purlBuilder = PackageURLBuilder.aPackageURL().withType("perl");
    }

    public final Dependency buildDependency(Dependency dependency,String name,String version){
        Dependency rs = new Dependency(dependency.getActualFile(),true);
        // For example, source cpanfile, name Foo and version 1.2 give cpanfile:Foo/1.2. The SHA-1,
        // SHA-256 and MD5 below are all computed by passing this string.
        String filePath=String.format("%s:%s/%s", dependency.getFilePath(),name,version);
        purlBuilder.withName(name);
        purlBuilder.withVersion(version);
        rs.setEcosystem("perl");
		rs.setDisplayFileName(name + "-" + version);
		rs.setName(name);
		rs.setVersion(version);
		rs.setPackagePath(String.format("%s:%s",name,version));
		rs.setFilePath(filePath);
		rs.setSha1sum(Checksum.getSHA1Checksum(filePath));
		rs.setSha256sum(Checksum.getSHA256Checksum(filePath));
		rs.setMd5sum(Checksum.getMD5Checksum(filePath));
		
        // If the purl is malformed, only the stack trace is printed and the set stays empty, so
        // the dependency carries no identifier.
        Set identifiers = new HashSet<>();
        try {
            PackageURL packageURL = purlBuilder.build();
            identifiers.add(new PurlIdentifier(packageURL, Confidence.HIGHEST));
        } catch (MalformedPackageURLException ex) {
            ex.printStackTrace();
        }
        rs.setSoftwareIdentifiers(identifiers);
        rs.setComponent(true);

        String searchText = String.format("%s",name);
        String fileContent = Utils.getFileContent(dependency.getActualFile());

        rs.setDepExtDetail("直接依赖",dependency.getDepth(),"compile", "file",dependency.getFilePath(),dependency.getFilePath(),fileContent,searchText, "use", false);
        return rs;
    }
}
