package cn.nornerio.codecheck.model;

public final class Section {

    private String type;
    private long offset;
    public long start;
    public long end;
    private boolean compressed;
    public byte[] data;

    /**
     * Leaves type and data null and every number at 0.
     */
    public Section() {
    }

    public Section(String type, long offset, long start, long end, boolean compressed, byte[] data) {
        this.type = type;
        this.offset = offset;
        this.start = start;
        this.end = end;
        this.compressed = compressed;
        this.data = data;
    }
}
