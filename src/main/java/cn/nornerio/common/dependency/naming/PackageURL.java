package cn.nornerio.common.dependency.naming;

import com.github.packageurl.MalformedPackageURLException;

import java.io.Serializable;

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

    PackageURL(com.github.packageurl.PackageURL purl) {
        this.purl = purl;
    }

    public String getName() {
        return purl.getName();
    }

    public String getVersion() {
        return purl.getVersion();
    }

    public String canonicalize() {
        return purl.canonicalize();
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
