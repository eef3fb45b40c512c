package cn.nornerio.common.dependency.naming;

import com.github.packageurl.MalformedPackageURLException;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

/**
 * package-url（purl）标识，与 com.github.packageurl.PackageURL 接口一致，解析、校验和规范化均交给该库完成
 */
public final class PackageURL implements Serializable {

    private static final long serialVersionUID = 5163540146470392641L;

    /**
     * 实际的 purl 对象
     */
    private final com.github.packageurl.PackageURL purl;

    /**
     * 解析 purl 字符串，如 pkg:maven/org.apache.commons/commons-lang3@3.12.0
     *
     * @param purl purl 字符串
     * @throws MalformedPackageURLException purl 格式错误
     */
    public PackageURL(String purl) throws MalformedPackageURLException {
        this.purl = new com.github.packageurl.PackageURL(purl);
    }

    /**
     * @param type 类型
     * @param name 名称
     * @throws MalformedPackageURLException purl 格式错误
     */
    public PackageURL(String type, String name) throws MalformedPackageURLException {
        this.purl = new com.github.packageurl.PackageURL(type, name);
    }

    /**
     * @param type       类型
     * @param namespace  命名空间
     * @param name       名称
     * @param version    版本
     * @param qualifiers 限定符
     * @param subpath    子路径
     * @throws MalformedPackageURLException purl 格式错误
     */
    public PackageURL(String type, String namespace, String name, String version,
                      TreeMap<String, String> qualifiers, String subpath) throws MalformedPackageURLException {
        this.purl = new com.github.packageurl.PackageURL(type, namespace, name, version, qualifiers, subpath);
    }

    PackageURL(com.github.packageurl.PackageURL purl) {
        this.purl = purl;
    }

    public PackageURLBuilder toBuilder() {
        return new PackageURLBuilder(purl.toBuilder());
    }

    public String getScheme() {
        return purl.getScheme();
    }

    public String getType() {
        return purl.getType();
    }

    public String getNamespace() {
        return purl.getNamespace();
    }

    public String getName() {
        return purl.getName();
    }

    public String getVersion() {
        return purl.getVersion();
    }

    public Map<String, String> getQualifiers() {
        return purl.getQualifiers();
    }

    public String getSubpath() {
        return purl.getSubpath();
    }

    public String getCoordinates() {
        return purl.getCoordinates();
    }

    public String canonicalize() {
        return purl.canonicalize();
    }

    public static String uriDecode(String source) {
        return com.github.packageurl.PackageURL.uriDecode(source);
    }

    public boolean isCoordinatesEquals(PackageURL other) {
        return purl.isCoordinatesEquals(other.purl);
    }

    public boolean isCanonicalEquals(PackageURL other) {
        return purl.isCanonicalEquals(other.purl);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PackageURL)) {
            return false;
        }
        return purl.equals(((PackageURL) obj).purl);
    }

    @Override
    public int hashCode() {
        return purl.hashCode();
    }

    @Override
    public String toString() {
        return purl.toString();
    }
}
