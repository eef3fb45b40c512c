/*
 * Holds one Cargo crate's name and version and turns it into a Dependency record tied to the
 * parent manifest's file. A crate carries either a scope label derived from an integer kind or the
 * set of crate names it depends on from a lock entry, depending on which constructor built it.
 * Equality and hashing look only at the name. toDependency builds synthetic paths from the
 * parent's path, the name and the version, and adds a package URL identifier or, if that fails, a
 * generic one.
 */
package cn.nornerio.codecheck.cargo;

import cn.nornerio.common.dependency.Confidence;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.dependency.naming.GenericIdentifier;
import cn.nornerio.common.dependency.naming.PackageURL;
import cn.nornerio.common.dependency.naming.PackageURLBuilder;
import cn.nornerio.common.dependency.naming.PurlIdentifier;
import cn.nornerio.common.utils.Checksum;
import cn.nornerio.common.utils.Utils;

import com.github.packageurl.MalformedPackageURLException;

import java.util.Set;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public final class CargoDependency {
    private String name;

    /**
     * Package-private and read directly by the lock parser when it updates node versions.
     */
    String version;

    /**
     * Set only by the second constructor and left null by the first; the lock parser iterates it
     * to add child nodes.
     */
    Set<String> dependencyNames;

    /**
     * Set only by the first constructor, so a crate built from a lock entry passes a null scope to
     * setDepExtDetail.
     */
    private String scope;

    public CargoDependency(String name, String version, int kind) {
        this.name = name;
        this.version = version;
        // Kind 0 or 1 selects the direct-dependency label; any other value, such as 2 or -1,
        // selects the indirect label.
        if (kind == 0 || 1 == kind) {
            scope = "直接依赖";
        } else {
            scope = "间接依赖";
        }
    }

    public CargoDependency(String name, String version, Set<String> dependencyNames) {
        this.name = name;
        this.version = version;
        this.dependencyNames = dependencyNames;
    }

    /**
     * Versions are ignored, so "serde 1.0.188" equals "serde 1.0.100", and a hash set of these
     * holds one entry per crate name.
     */
    @Override
    public final boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof CargoDependency)) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        final CargoDependency other = (CargoDependency) obj;

        return new EqualsBuilder().append(name, other.name).isEquals();
    }

    @Override
    public final int hashCode() {
        return new HashCodeBuilder(7, 89).append(name).toHashCode();
    }

    /**
     * parentDependency must be non-null, and its actual file is read in full on every call.
     */
    public final Dependency toDependency(Dependency parentDependency) {
        Dependency dependency = new Dependency(parentDependency.getActualFile(), true);
        dependency.setEcosystem("cargo");
        dependency.setDisplayFileName(name + ":" + version);
        dependency.setName(name);
        dependency.setVersion(version);
        dependency.setPackagePath(String.format("%s:%s", name, version));
        // With parent path "/p/Cargo.toml", name "serde" and version "1.0.188", this gives
        // "/p/Cargo.toml:serde/1.0.188", so each parent, crate and version gets its own path.
        String filePath = String.format("%s:%s/%s", parentDependency.getFilePath(), name, version);
        dependency.setFilePath(filePath);
        // The checksum input is this derived path string, not any crate contents.
        dependency.setSha1sum(Checksum.getSHA1Checksum(filePath));
        try {
            PackageURL packageURL = PackageURLBuilder.aPackageURL().withType("cargo").withName(name).withVersion(version).build();
            PurlIdentifier purlIdentifier = new PurlIdentifier(packageURL, Confidence.HIGHEST);
            dependency.addSoftwareIdentifier(purlIdentifier);
        } catch (MalformedPackageURLException e) {
            GenericIdentifier genericIdentifier;
            if (version != null) {
                genericIdentifier = new GenericIdentifier("cargo:" + name + "@" + version, Confidence.HIGHEST);
            } else {
                genericIdentifier = new GenericIdentifier("cargo:" + name, Confidence.HIGHEST);
            }
            dependency.addSoftwareIdentifier(genericIdentifier);
        }
        // Only the crate name is passed as search text, together with the parent's file content
        // and the "[dependencies]" section tag.
        String searchText = String.format("%s", name);
        String fileContent = Utils.getFileContent(parentDependency.getActualFile());
        dependency.setDepExtDetail(scope, parentDependency.getDepth(),
                "compile", "file", parentDependency.getFilePath(), parentDependency.getFilePath(), fileContent,
                searchText, "[dependencies]", false);
        return dependency;
    }
}
