/*
 * Vendor and product key that carries a count and a score; two entries are equal when vendor and
 * product match, whatever their count or score, so a hash set keeps one per pair.
 */
package cn.nornerio.codecheck.core.index;

import java.io.Serializable;

import javax.annotation.concurrent.ThreadSafe;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * 索引条目
 */
@ThreadSafe
public final class IndexEntry implements Serializable {
    /**
     * 厂商
     */
    public String vendor;
    /**
     * 产品
     */
    public String product;
    /**
     * 计数
     */
    public int count;
    /**
     * 条目分数
     */
    public float score;

    @Override
    public final int hashCode() {
        // Only vendor and product, the fields equals compares.
        return new HashCodeBuilder(5, 27)
                .append(vendor)
                .append(product)
                .build();
    }

    @Override
    public final boolean equals(Object o) {
        if (o == null || !(o instanceof IndexEntry)) {
            return false;
        }
        if (this == o) {
            return true;
        }
        final IndexEntry rhs = (IndexEntry) o;
        // EqualsBuilder compares with equals and treats two nulls as equal, so entries whose
        // fields are both null match each other.
        return new EqualsBuilder()
                .append(this.vendor, rhs.vendor)
                .append(this.product, rhs.product)
                .isEquals();
    }

    @Override
    public final String toString() {
        // count is left out of the text.
        return "IndexEntry{"
                + "vendor=" + vendor
                + ", product=" + product
                + "', score=" + score
                + "}";
    }
}
