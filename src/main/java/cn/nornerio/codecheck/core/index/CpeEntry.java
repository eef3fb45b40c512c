/*
 * Pairs a parsed CPE with a text label; both fields are public and can be reassigned.
 */
package cn.nornerio.codecheck.core.index;

import javax.annotation.concurrent.ThreadSafe;

import us.springett.parsers.cpe.Cpe;

/**
 * CPE条目
 */
@ThreadSafe
public final class CpeEntry {

    public Cpe cpe;
    public String label;

    public CpeEntry(Cpe cpe, String label) {
        this.cpe = cpe;
        this.label = label;
    }
}
