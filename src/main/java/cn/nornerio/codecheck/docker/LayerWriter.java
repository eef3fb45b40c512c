/*
 * Copies the bytes of the current tar entry to a file, and holds the list of files an extractor
 * collects for later analysis.
 */
package cn.nornerio.codecheck.docker;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LayerWriter {


    private static final Logger LOGGER = LoggerFactory.getLogger(LayerWriter.class);

    /**
     * Package-private and filled directly by LayerExtractor; the writer never adds to it itself.
     */
    List<File> files;

    public LayerWriter() {
        files = Lists.newArrayList();
    }


    /**
     * Apache Commons Compress 写入文件
     */
    @SneakyThrows
    static void writeEntry(TarArchiveInputStream tarIn, File f) {
        // 写入文件不存在，则创建
        File parent = f.getParentFile();
        // Parents are created here because a file entry can come without its directory entry or
        // before it.
        if (!parent.exists()) parent.mkdirs();
        // Overwrites any existing file; IOUtils.copy stops at the end of the current entry,
        // because TarArchiveInputStream limits reads to that entry.
        try (FileOutputStream fout = new FileOutputStream(f)) {
            IOUtils.copy(tarIn, fout);
        }
    }
}
