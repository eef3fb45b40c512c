package cn.nornerio.common.dependency.naming;

import com.github.packageurl.MalformedPackageURLException;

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

    public PackageURLBuilder withName(String name) {
        builder.withName(name);
        return this;
    }

    public PackageURLBuilder withVersion(String version) {
        builder.withVersion(version);
        return this;
    }

    /**
     * @return 构造出的 PackageURL
     * @throws MalformedPackageURLException 类型、名称等不符合 purl 规范
     */
    public PackageURL build() throws MalformedPackageURLException {
        return new PackageURL(builder.build());
    }
}
