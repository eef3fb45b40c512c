/*
 * Extracts a zip archive into a directory and deletes files or directories, reporting failure
 * through a return value or a log line instead of exceptions. unzip streams each entry, vets its
 * name through checkEntryName and picks its target through resolveEntryFile, which also creates
 * parent directories.
 */
package cn.nornerio.codecheck.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZipUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(ZipUtils.class);

    public static boolean unzip(String zipFilePath, String outputDir) {
        // Entry names are decoded as GBK, so archives written with that encoding keep their
        // non-ASCII names.
        try (ZipArchiveInputStream archiveInput = new ZipArchiveInputStream(new FileInputStream(zipFilePath), "GBK")) {
            ZipArchiveEntry entry;
            File dest;
            int n;
            byte[] buffer = new byte[512];
            while ((entry = archiveInput.getNextZipEntry()) != null) {
                // A name with a ".." segment throws here, which ends the whole extraction with
                // false; entries already written stay on disk.
                String entryName = checkEntryName(entry.getName());
                if (entry.isDirectory()) {
                    dest = new File(outputDir + "/" + entryName);
                    if (!dest.exists()) {
                        dest.mkdirs();
                    }
                    continue;
                }
                dest = resolveEntryFile(outputDir, entryName);
                try (FileOutputStream fos = new FileOutputStream(dest)) {
                    // read returns -1 at the end of the current entry, not the end of the archive,
                    // so each file gets only its own bytes.
                    while ((n = archiveInput.read(buffer, 0, buffer.length)) != -1) {
                        fos.write(buffer, 0, n);
                    }
                }
            }
            return true;
        } catch (FileNotFoundException e) {
            LOGGER.debug(e.getMessage());
        } catch (IOException e) {
            LOGGER.debug(e.getMessage());
        }
        return false;
    }

    /**
     * Splits on both forward and back slashes, so "a/../b" and "a\..\b" are both refused; a name
     * like "..a" passes, since only whole segments are compared.
     */
    private static String checkEntryName(String entryName) throws IOException {
        for (String part : entryName.split("[/\\\\]")) {
            if ("..".equals(part)) {
                throw new IOException("Invalid zip entry name: " + entryName);
            }
        }
        return entryName;
    }

    private static File resolveEntryFile(String outputDir, String entryName) {
        // Splits on "/" only. For example, "a/b/c.txt" creates outputDir/a/b and returns
        // outputDir/a/b/c.txt, while "c.txt" only ensures outputDir exists and returns
        // outputDir/c.txt.
        String[] dirNames = entryName.split("/");
        File des = new File(outputDir);
        if (dirNames.length > 1) {
            for (int i = 0; i < dirNames.length - 1; i++) {
                des = new File(des, dirNames[i]);
            }
            if (!des.exists()) {
                des.mkdirs();
            }
            des = new File(des, dirNames[dirNames.length - 1]);
        } else {
            if (!des.exists()) {
                des.mkdirs();
            }
            des = new File(des, dirNames[0]);
        }
        return des;
    }

    /**
     * forceDelete removes a single file or a whole directory tree; any failure is only logged as a
     * warning.
     */
    public static void deleteDirectory(String path) {
        try {
            FileUtils.forceDelete(new File(path));
        } catch (Exception e) {
            LOGGER.warn("删除文件夹失败：{}", path);
        }
    }
}
