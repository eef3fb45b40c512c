/*
 * Holds a list of Sections in the public entries field, which starts empty so callers can add to
 * it directly.
 */
package cn.nornerio.codecheck.model;

import com.google.common.collect.Lists;

import java.util.List;

public final class Archive {
    public List<Section> entries;
    private List<Object> pending;

    public Archive() {
        entries = Lists.newArrayList();
        pending = Lists.newArrayList();
    }
}
