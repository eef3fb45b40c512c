/*
 * Turns one CocoaPods pod name and version into a Dependency record built from the manifest
 * Dependency it was parsed from. buildDependency copies the actual file and depth of the source
 * dependency. It derives a synthetic path, checksum and package URL from name and version, and
 * attaches the manifest's text as direct-dependency detail. equals and hashCode both use only name
 * and version, so pods with the same pair count as duplicates in hash-based collections.
 */
package cn.nornerio.codecheck.cocoapods;

import cn.nornerio.common.data.nexus.MavenArtifact;
import cn.nornerio.common.dependency.Confidence;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.dependency.naming.GenericIdentifier;
import cn.nornerio.common.dependency.naming.PackageURL;
import cn.nornerio.common.dependency.naming.PackageURLBuilder;
import cn.nornerio.common.dependency.naming.PurlIdentifier;
import cn.nornerio.common.utils.Checksum;
import cn.nornerio.common.utils.Utils;

import com.github.packageurl.MalformedPackageURLException;

import java.util.Arrays;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * 对应包的属性(类似npm的name、version)
 */
public final class CocoaPodsPackage {
    public String                   name;
    public String                   version;
    /**
     * Builder preset to type cocoapods, created once per instance; buildDependency sets name and
     * version on it each time it is called.
     */
    private final PackageURLBuilder purlBuilder;

    public CocoaPodsPackage(String name,String version){
        this.name=name;
        this.version=version;
        purlBuilder = PackageURLBuilder.aPackageURL().withType("cocoapods");
    }

    @Override
	public final boolean equals(Object o) {
		// instanceof already rejects null and other types; only name and version are compared,
		// matching hashCode.
		if (null == o || !(o instanceof CocoaPodsPackage)) return false;
		if(this == o) return true;
		CocoaPodsPackage that = (CocoaPodsPackage)o;
		return new EqualsBuilder().append(name, that.name).append(version,that.version).isEquals();
	}

    @Override
    public final int hashCode(){
        return new HashCodeBuilder(7,89).append(name)
        	.append(version).toHashCode();
    }

    public final Dependency buildDependency(Dependency dependency){
        Dependency rs = new Dependency(dependency.getActualFile(),true);
        rs.setEcosystem("cocoapods");
        rs.setDisplayFileName(name + ":" + version);
		rs.setName(name);
		rs.setVersion(version);
		rs.setPackagePath(String.format("%s:%s",name,version));
        // Synthetic per-pod path: source path Podfile.lock, name Foo and version 1.2 give
        // Podfile.lock:Foo/1.2. This string, not file content, is what the SHA-1 checksum is
        // given.
        String filePath = String.format("%s:%s/%s", dependency.getFilePath(),name,version);
		rs.setFilePath(filePath);
		rs.setSha1sum(Checksum.getSHA1Checksum(filePath));

        // The group is empty, so the pod appears as a Maven-style artifact with only name and
        // version.
        MavenArtifact mavenArtifact =new MavenArtifact("", name, version);
		rs.setMavenArtifactList(Arrays.asList(mavenArtifact));
        try {
            PackageURL packageURL = purlBuilder.withName(name).withVersion(version).build();
            rs.addSoftwareIdentifier(new PurlIdentifier(packageURL, Confidence.HIGHEST));
        } catch (MalformedPackageURLException ex) {
            // When the purl can't be built, a plain cocoapods:name@version identifier is used
            // instead, dropping @version if version is null.
            GenericIdentifier i;
            if(version!= null)
                i = new GenericIdentifier("cocoapods:" + name + "@" + version, Confidence.HIGHEST);
            else
                i = new GenericIdentifier("cocoapods:" + name, Confidence.HIGHEST);
            rs.addSoftwareIdentifier(i);
        }

        String packageName = String.format("%s",name);
        String fileContent = Utils.getFileContent(dependency.getActualFile());

        // Records a direct compile dependency declared in the source file, passing its path and
        // full text along with the pod name.
        rs.setDepExtDetail("直接依赖",dependency.getDepth(),"compile", "file",dependency.getFilePath(),dependency.getFilePath(),fileContent,packageName, "dependency", false);
        return rs;
    }
}
