/*
 * Mutable two-field holder whose equality and hash code are based on the values of left and right.
 */
package cn.nornerio.codecheck.utils;

import javax.annotation.concurrent.ThreadSafe;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * 元组类
 */
@ThreadSafe
public final class Pair<L,R> {

    public L left = null;
    public R right = null;

    @Override
    public final int hashCode () {
        // HashCodeBuilder takes odd seed and multiplier values; both fields feed it in the same
        // order equals compares them, so equal pairs hash alike.
        return new HashCodeBuilder(19, 53).append(left).append(right)
                .toHashCode();
    }

    @Override
    public final boolean equals (Object obj) {
        // The instanceof test also rejects null; generic arguments are erased, so pairs with
        // different type arguments but equal values compare equal.
        if (!(obj instanceof Pair<?, ?>)) {
            return false;
        }
        //elementary correctness check
        if (this == obj) {
            return true;
        }
        @SuppressWarnings("rawtypes")
        final Pair rhs = (Pair) obj;
        return new EqualsBuilder().
                append(left, rhs.left).
                append(right, rhs.right).
                isEquals();
    }
}
