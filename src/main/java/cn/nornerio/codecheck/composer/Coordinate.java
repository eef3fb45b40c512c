/*
 * Immutable group, artifact and version triple whose equality and hash code cover all three
 * fields, so equal coordinates match in sets and maps.
 */
package cn.nornerio.codecheck.composer;

import javax.annotation.concurrent.ThreadSafe;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * 表示一个Composer坐标
 * <p>
 * 由group/package对与版本组成的三元坐标.
 *
 */
@ThreadSafe
public final class Coordinate {
	public final String group;
	public final String artifact;
	public final String version;

	public Coordinate(final String group, final String artifact, final String version) {
		this.group = group;
		this.artifact = artifact;
		this.version = version;
	}

	@Override
    public final boolean equals( final Object o ) {
		if (o == null || !(o instanceof Coordinate))
			return false;

		if (this == o)
			return true;

		final Coordinate rhs = (Coordinate) o;
		// EqualsBuilder accepts nulls, so two coordinates with null groups and equal other fields
		// are equal.
		return new EqualsBuilder().append(group, rhs.group).append(artifact, rhs.artifact).append(version, rhs.version)
				.build();

	}

	/**
	 * 使用{@linkplain org.apache.commons.lang3.builder.HashCodeBuilder HashCodeBuilder}由三个坐标成员生成哈希码.
	 */
	@Override
    public final int hashCode() {
		// HashCodeBuilder rejects even seeds, so both constants must stay odd; changing them
		// changes every hash but not equality.
		return new HashCodeBuilder(103, 199).append(group).append(artifact).append(version).toHashCode();
	}
}
