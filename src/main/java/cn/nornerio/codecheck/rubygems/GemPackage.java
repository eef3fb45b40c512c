package cn.nornerio.codecheck.rubygems;

import cn.nornerio.common.dependency.Confidence;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.dependency.naming.GenericIdentifier;
import cn.nornerio.common.dependency.naming.PackageURL;
import cn.nornerio.common.dependency.naming.PackageURLBuilder;
import cn.nornerio.common.dependency.naming.PurlIdentifier;
import cn.nornerio.common.utils.Checksum;
import cn.nornerio.common.utils.Utils;

import com.github.packageurl.MalformedPackageURLException;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public final class GemPackage {
    /**
     * Name of the gem.
     */
    public String name;

    /**
     * Version of the gem.
     */
    public String version;

    /**
     * Package URL builder preset to the rubygems type.
     */
    private final PackageURLBuilder purlBuilder;

    /**
     * Constructs a <code>GemPackage</code> with the given arguments.
     *
     * @param name    the name of the gem
     * @param version the version of the gem
     */
    public GemPackage(final String name, final String version) {
        // The name and version fields are public and mutable, so changing them after the object is
        // put in a hash set breaks lookups by equals and hashCode.
        this.name = name;
        this.version = version;
        this.purlBuilder = PackageURLBuilder.aPackageURL().withType("rubygems");
    }

    /**
     * Compares two <code>GemPackage</code> objects.
     *
     * @param o the other <code>GemPackage</code> object
     * @return a boolean signaling the equality of the two objects
     */
    @Override
    public final boolean equals(final Object o) {
        if (o == null || !(o instanceof GemPackage)) {
            return false;
        }
        if (this == o) {
            return true;
        }
        final GemPackage other = (GemPackage) o;
        return new EqualsBuilder()
                .append(this.name, other.name)
                .append(this.version, other.version)
                .isEquals();
    }

    /**
     * Generates a hash code for the <code>GemPackage</code>.
     *
     * @return the hashCode
     */
    @Override
    public final int hashCode() {
        // This uses the same two fields as equals, so equal gems hash alike; keep the two methods
        // in step.
        return new HashCodeBuilder(7, 89)
                .append(this.name)
                .append(this.version)
                .toHashCode();
    }

    /**
     * Converts this object into a {@link Dependency}.
     *
     * @param parent the dependency of the file that declares this gem
     * @return the constructed {@link Dependency}
     */
    public final Dependency toDependency(final Dependency parent) {
        // The dependency points at the file that declares the gem, not at a file of its own.
        final Dependency dependency = new Dependency(parent.getActualFile(), true);
        dependency.setEcosystem("rubygems");
        dependency.setDisplayFileName(name+":"+version);
        dependency.setName(name);
        dependency.setVersion(version);
        dependency.setPackagePath(String.format("%s:%s", name, version));
        // For example, parent "app/Gemfile.lock", name "rake" and version "13.0.6" give
        // "app/Gemfile.lock:rake/13.0.6". The SHA-1 below is derived from this path.
        String filePath = String.format("%s:%s/%s", parent.getFilePath(), name, version);
        dependency.setFilePath(filePath);
        dependency.setSha1sum(Checksum.getSHA1Checksum(filePath));

        // A purl that cannot be built falls back to a generic "rubygems:name@version" identifier.
        // A null version drops the "@" part.
        try {
            PackageURL packageURL = PackageURLBuilder.aPackageURL().withType("rubygems").withName(name).withVersion(version).build();
            dependency.addSoftwareIdentifier(new PurlIdentifier(packageURL, Confidence.HIGHEST));
        } catch (MalformedPackageURLException e) {
            GenericIdentifier id;
            if (version != null) {
                id = new GenericIdentifier("rubygems:" + name + "@" + version, Confidence.HIGHEST);
            } else {
                id = new GenericIdentifier("rubygems:" + name, Confidence.HIGHEST);
            }
            dependency.addSoftwareIdentifier(id);
        }
        String packageName = String.format("%s", name);

        // The whole declaring file is read again for every gem converted.
        String rawContent = Utils.getFileContent(parent.getActualFile());

        // Every gem is recorded as a direct dependency with compile scope at the parent's depth.
        dependency.setDepExtDetail("直接依赖", parent.getDepth(), "compile",
                "file", parent.getFilePath(), parent.getFilePath(),
                rawContent, packageName, "add_dependency",
                false);
        return dependency;
    }
}
