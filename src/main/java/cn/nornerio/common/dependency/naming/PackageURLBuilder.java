package cn.nornerio.common.dependency.naming;

import com.github.packageurl.MalformedPackageURLException;

import java.util.TreeMap;

/**
 * PackageURL 构造器，与 com.github.packageurl.PackageURLBuilder 接口一致，校验交给该库完成
 */
public final class PackageURLBuilder {

    /**
     * 实际的构造器
     */
    private final com.github.packageurl.PackageURLBuilder builder;

    PackageURLBuilder(com.github.packageurl.PackageURLBuilder builder) {
        this.builder = builder;
    }

    /**
     * @return 新的空构造器
     */
    public static PackageURLBuilder aPackageURL() {
        return new PackageURLBuilder(com.github.packageurl.PackageURLBuilder.aPackageURL());
    }

    public PackageURLBuilder withType(String type) {
        builder.withType(type);
        return this;
    }

    public PackageURLBuilder withNamespace(String namespace) {
        builder.withNamespace(namespace);
        return this;
    }

    public PackageURLBuilder withName(String name) {
        builder.withName(name);
        return this;
    }

    public PackageURLBuilder withVersion(String version) {
        builder.withVersion(version);
        return this;
    }

    public PackageURLBuilder withSubpath(String subpath) {
        builder.withSubpath(subpath);
        return this;
    }

    public PackageURLBuilder withQualifier(String key, String value) {
        builder.withQualifier(key, value);
        return this;
    }

    public PackageURLBuilder withoutQualifier(String key) {
        builder.withoutQualifier(key);
        return this;
    }

    public PackageURLBuilder withNoQualifiers() {
        builder.withNoQualifiers();
        return this;
    }

    public String getType() {
        return builder.getType();
    }

    public String getNamespace() {
        return builder.getNamespace();
    }

    public String getName() {
        return builder.getName();
    }

    public String getVersion() {
        return builder.getVersion();
    }

    public String getSubpath() {
        return builder.getSubpath();
    }

    public TreeMap<String, String> getQualifiers() {
        return builder.getQualifiers();
    }

    public String getQualifier(String key) {
        return builder.getQualifier(key);
    }

    /**
     * @return 构造出的 PackageURL
     * @throws MalformedPackageURLException 类型、名称等不符合 purl 规范
     */
    public PackageURL build() throws MalformedPackageURLException {
        return new PackageURL(builder.build());
    }
}
