/*
 * Describes one section of binary data; start, size and data are public fields, while type, offset
 * and writable are set only through the full constructor.
 */
package cn.nornerio.codecheck.model;

public final class Section {

    private String type;
    private long offset;
    public long start;
    public long size;
    private boolean writable;
    public byte[] data;

    public Section() {
    }

    public Section(String type, long offset, long start, long size, boolean writable, byte[] data) {
        this.type = type;
        this.offset = offset;
        this.start = start;
        this.size = size;
        this.writable = writable;
        this.data = data;
    }
}
