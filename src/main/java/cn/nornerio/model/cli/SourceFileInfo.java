/*
 * Holds what is recorded for one scanned source file: its paths, size, effective line count,
 * whole-file hash, content and per-line hashes. equals and hashCode compare every field except
 * fileContent, and fileContent is transient, so Java serialization drops it. toString still prints
 * it. canEqual lets a subclass refuse equality with a plain SourceFileInfo.
 */
package cn.nornerio.model.cli;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

/**
 * <p>源文件信息</p>
 */
public class SourceFileInfo implements Serializable {

    // 实际的文件路径
    private String actualFilePath;

    // 带版本号的文件路径
    private String filePath;

    // 文件大小
    private long fileSize;

    // 有效行数
    private int lineSize;

    // 文件hash
    private String fileHash;

    // 文件内容
    private transient String fileContent;

    // 有效行的hash
    private List<String> lineHashs = Lists.newArrayList();

    /**
     * Leaves lineHashs as an empty list, the strings null and the numbers 0.
     */
    public SourceFileInfo() {
    }

    public String getActualFilePath() {
        return actualFilePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public long getFileSize() {
        return fileSize;
    }


    public int getLineSize() {
        return lineSize;
    }

    public String getFileHash() {
        return fileHash;
    }

    public String getFileContent() {
        return fileContent;
    }

    /**
     * Returns the held list itself, so adding to it changes what equals and hashCode see.
     */
    public List<String> getLineHashs() {
        return lineHashs;
    }

    public void setActualFilePath(String actualFilePath) {
        this.actualFilePath = actualFilePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setLineSize(int lineSize) {
        this.lineSize = lineSize;
    }

    public void setFileHash(String fileHash) {
        this.fileHash = fileHash;
    }

    public void setFileContent(String fileContent) {
        this.fileContent = fileContent;
    }

    /**
     * Accepts null; equals then treats the list as equal only to another null list.
     */
    public void setLineHashs(List<String> lineHashs) {
        this.lineHashs = lineHashs;
    }

    /**
     * Two infos with identical paths, size, line count and hashes are equal even if their
     * fileContent differs.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof SourceFileInfo)) return false;
        final SourceFileInfo other = (SourceFileInfo) o;
        // Asking the other object keeps equality symmetric when a subclass overrides canEqual.
        if (!other.canEqual(this)) return false;
        final Object this$actualFilePath = this.getActualFilePath();
        final Object other$actualFilePath = other.getActualFilePath();
        if (this$actualFilePath == null ? other$actualFilePath != null : !this$actualFilePath.equals(other$actualFilePath))
            return false;
        final Object this$filePath = this.getFilePath();
        final Object other$filePath = other.getFilePath();
        if (this$filePath == null ? other$filePath != null : !this$filePath.equals(other$filePath)) return false;
        if (this.getFileSize() != other.getFileSize()) return false;
        if (this.getLineSize() != other.getLineSize()) return false;
        final Object this$fileHash = this.getFileHash();
        final Object other$fileHash = other.getFileHash();
        if (this$fileHash == null ? other$fileHash != null : !this$fileHash.equals(other$fileHash)) return false;
        final Object this$lineHashs = this.getLineHashs();
        final Object other$lineHashs = other.getLineHashs();
        if (this$lineHashs == null ? other$lineHashs != null : !this$lineHashs.equals(other$lineHashs)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof SourceFileInfo;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, skipping fileContent, so equal objects always give equal
        // hashes; a null field contributes 43.
        final int PRIME = 59;
        int result = 1;
        final Object $actualFilePath = this.getActualFilePath();
        result = result * PRIME + ($actualFilePath == null ? 43 : $actualFilePath.hashCode());
        final Object $filePath = this.getFilePath();
        result = result * PRIME + ($filePath == null ? 43 : $filePath.hashCode());
        final long $fileSize = this.getFileSize();
        // Folds the 64-bit size into an int by XOR of its high and low halves; a size of 5
        // contributes 5.
        result = result * PRIME + (int) ($fileSize >>> 32 ^ $fileSize);
        result = result * PRIME + this.getLineSize();
        final Object $fileHash = this.getFileHash();
        result = result * PRIME + ($fileHash == null ? 43 : $fileHash.hashCode());
        final Object $lineHashs = this.getLineHashs();
        result = result * PRIME + ($lineHashs == null ? 43 : $lineHashs.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Unlike equals and hashCode, this includes fileContent, so the string can be as long as
        // the file.
        return "SourceFileInfo(actualFilePath=" + this.getActualFilePath() + ", filePath=" + this.getFilePath() + ", fileSize=" + this.getFileSize() + ", lineSize=" + this.getLineSize() + ", fileHash=" + this.getFileHash() + ", fileContent=" + this.getFileContent() + ", lineHashs=" + this.getLineHashs() + ")";
    }
}
