/*
 * Holds one vulnerability identifier: a fixed value plus a link, notes and a confidence that
 * setters may change after construction. Equality and hashing use value, url and confidence but
 * never notes, so two objects that differ only in notes are equal. Ordering compares value against
 * the other side's toString, then url, then confidence. Because toString returns value alone, two
 * GenericIdentifier objects are ordered by their values first.
 */
package cn.nornerio.common.dependency.naming;

import cn.nornerio.common.dependency.Confidence;

import javax.annotation.concurrent.ThreadSafe;

import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.jetbrains.annotations.NotNull;

/**
 * 用于标识应用程序漏洞编号，名称，描述等信息
 */
@ThreadSafe
public class GenericIdentifier implements Identifier {

    /**
     * Serialization ID.
     */
    private static final long serialVersionUID = 8683243972735598200L;

    /**
     * Confidence in this GenericIdentifier.
     */
    private Confidence confidence;

    /**
     * 实际漏洞编号
     */
    private final String value;

    /**
     * 漏洞连接
     */
    private String url;

    /**
     * 漏洞描述
     */
    private String notes;



    /**
     * 创建一个不带链接的漏洞信息对象
     * @param value 实际标识符
     * @param confidence 置信度
     */
    public GenericIdentifier(String value, Confidence confidence) {
        super();
        this.confidence = confidence;
        this.value = value;
        // Explicit null here; both constructors leave notes null until setNotes is called.
        this.url = null;
    }

    /**
     * 创建一个带链接的漏洞信息对象
     * @param value 实际标识符
     * @param url 漏洞详细链接
     * @param confidence 置信度
     */
    public GenericIdentifier(String value, String url, Confidence confidence) {
        super();
        this.confidence = confidence;
        this.value = value;
        this.url = url;
    }

    /**
     *
     * @return 返回置信度
     */
    public Confidence getConfidence() {
        return confidence;
    }

    public String getValue() {
        return value;
    }

    /**
     *
     * @return 返回漏洞详细链接
     */
    public String getUrl() {
        return url;
    }

    /**
     *
     * @return 返回备注
     */
    public String getNotes() {return notes;}

    public void setConfidence(Confidence confidence) {
        this.confidence = confidence;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // instanceof also admits subclasses, which may then compare equal to a plain
        // GenericIdentifier.
        if (!(obj instanceof GenericIdentifier)) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        final GenericIdentifier other = (GenericIdentifier) obj;
        // Keep these fields in step with hashCode so that equal objects hash alike.
        return new EqualsBuilder()
                .append(this.value, other.value)
                .append(this.url, other.url)
                .append(this.confidence, other.confidence)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Both seeds are odd, as HashCodeBuilder requires. Since url and confidence have setters,
        // changing them alters the hash of an object already held in a hash-based set or map.
        return new HashCodeBuilder(5, 49)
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
        // CompareToBuilder stops at the first unequal pair and puts a null field before a non-null
        // one. For example, value "A" against an identifier whose toString is "B" gives a negative
        // result whatever the urls are.
        return new CompareToBuilder()
                .append(this.value, o.toString())
                .append(this.url, o.getUrl())
                .append(this.confidence, o.getConfidence())
                .toComparison();
    }


}
