/*
 * Derives the data and index file paths, plus backup copies of each, from one base path, and
 * copies a file from one path to another.
 */
package cn.nornerio.model2;

import java.io.File;
import java.io.IOException;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.apache.commons.io.FileUtils;

@EqualsAndHashCode
@ToString
@NoArgsConstructor
public final class EhCacheFileOperation {
    private String basicPath;
    public String dataPath;
    public String indexPath;
    public String dataBakPath;
    public String indexBakPath;

    /**
     * For example, base "cache/store" gives "cache/store.data", "cache/store.index",
     * "cache/store_bak.data" and "cache/store_bak.index".
     */
    public EhCacheFileOperation(String basicPath) {
        this.basicPath = basicPath;
        this.dataPath = basicPath + ".data";
        this.indexPath = basicPath + ".index";
        this.dataBakPath = basicPath + "_bak.data";
        this.indexBakPath = basicPath + "_bak.index";
    }

    /**
     * Does nothing if the source is absent. An IOException is only printed, so callers can't see a
     * failed copy.
     */
    public static void copyFile(String srcPath, String targetPath) {
        File srcFile = new File(srcPath);
        if (!srcFile.exists()) {
            return;
        }
        File storeFile = new File(targetPath);

        try {
            if (!storeFile.exists()) {
                storeFile.createNewFile();
            }
            FileUtils.copyFile(srcFile, storeFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
