package cn.nornerio.common.dependency.naming;

import cn.nornerio.common.dependency.Confidence;

import com.alibaba.fastjson.annotation.JSONField;

import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.jetbrains.annotations.NotNull;

/**
 * 以 package-url（purl）表示的软件标识符
 */
public class PurlIdentifier implements Identifier {

    /**
     * Serialization ID.
     */
    private static final long serialVersionUID = -4912466331306215337L;

    /**
     * 置信度
     */
    private Confidence confidence;

    /**
     * purl 对象
     */
    private PackageURL purl;

    /**
     * 规范化后的 purl 字符串，随 purl 一起设置，输出 json 时作为标识值
     */
    private String value;

    /**
     * 详细链接
     */
    private String url;

    /**
     * 备注
     */
    private String notes;

    /**
     * 创建空标识符，之后通过 setPurl 设置 purl
     */
    public PurlIdentifier() {
        super();
    }

    /**
     * @param purl       purl 对象
     * @param confidence 置信度
     */
    public PurlIdentifier(PackageURL purl, Confidence confidence) {
        super();
        this.confidence = confidence;
        setPurl(purl);
    }

    /**
     * json 中只保留 value，不输出 purl 对象本身
     *
     * @return 返回 purl 对象
     */
    @JSONField(serialize = false, deserialize = false)
    public PackageURL getPurl() {
        return purl;
    }

    @JSONField(serialize = false, deserialize = false)
    public void setPurl(PackageURL purl) {
        this.purl = purl;
        this.value = purl == null ? null : purl.canonicalize();
    }

    @Override
    public Confidence getConfidence() {
        return confidence;
    }

    @Override
    public void setConfidence(Confidence confidence) {
        this.confidence = confidence;
    }

    /**
     * @return 返回规范化后的 purl 字符串
     */
    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String getNotes() {
        return notes;
    }

    @Override
    public void setNotes(String notes) {
        this.notes = notes;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PurlIdentifier)) {
            return false;
        }
        final PurlIdentifier other = (PurlIdentifier) obj;
        return new EqualsBuilder()
                .append(this.value, other.value)
                .append(this.url, other.url)
                .append(this.confidence, other.confidence)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(3, 47)
                .append(this.value)
                .append(this.url)
                .append(this.confidence)
                .toHashCode();
    }

    @Override
    public String toString() {
        return value;
    }

    @Override
    public int compareTo(@NotNull Identifier o) {
        return new CompareToBuilder()
                .append(this.value, o.toString())
                .append(this.url, o.getUrl())
                .append(this.confidence, o.getConfidence())
                .toComparison();
    }
}
