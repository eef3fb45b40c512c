/*
 * Unpacks a ZIP archive into a destination directory, recreating every directory entry and writing
 * only those regular entries that a caller-supplied filter accepts. extractArchive opens the
 * archive file and hands a buffered ZIP stream to extractEntries. extractEntries walks the entries
 * in order and checks that each resolved path stays under the destination's canonical path. It
 * then copies each entry's bytes straight from the shared stream. Failures inside the loop are
 * wrapped in ArchiveWrapException or raised as ExtractException, and extractArchive reports
 * wrapped failures as ExtractException.
 */
package cn.nornerio.codecheck.utils;

import cn.nornerio.codecheck.exception.AnalysisException;
import cn.nornerio.codecheck.exception.ArchiveWrapException;
import cn.nornerio.codecheck.exception.ExtractException;
import cn.nornerio.common.utils.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;

import javax.annotation.concurrent.ThreadSafe;

import lombok.SneakyThrows;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ThreadSafe
public final class ArchiveExtractor {

    private static final Logger LOGGER = LoggerFactory.getLogger(ArchiveExtractor.class);

    /**
     * Private constructor for utility class.
     */
    private ArchiveExtractor() {
    }

    /**
     * Extracts files from an archive.
     *
     * @param archive the archive file to extract files from
     * @param destination the directory to extract the files to
     * @param filter determines which files get extracted from the archive
     * @throws ExtractException thrown if there is an exception extracting files
     * from the archive
     */
    @SneakyThrows
    public static void extractArchive(File archive, File destination, FilenameFilter filter) {
        // A null destination makes the call a silent no-op: the archive is never opened and
        // nothing is thrown.
        if (destination == null) {
            return;
        }

        // The try-with-resources closes the file stream, while the ZIP and buffered wrappers are
        // closed by extractEntries in its finally block.
        try  (FileInputStream fis = new FileInputStream(archive)){
            extractEntries(new ZipArchiveInputStream(new BufferedInputStream(fis)), destination, filter);
        } catch (FileNotFoundException ex) {
            // Reached when the archive cannot be opened for reading; the cause is logged at debug
            // level only and is not chained to the new exception.
            final String msg = String.format("使用过滤器%s提取文件`%s`时出错",
                    archive.getAbsolutePath(), ex.getMessage());
            LOGGER.debug(msg, ex);
            throw new ExtractException(msg);
        } catch (IOException | ArchiveWrapException ex) {
            // IO failures and the path or directory errors that extractEntries wraps all end up as
            // one ExtractException carrying the cause.
            LOGGER.warn("提取存档异常.", archive.getAbsolutePath());
            LOGGER.debug("", ex);
            throw new ExtractException("无法从存档中提取", ex);
        }
    }

    /**
     * Extracts all files from an archive.
     *
     * @param input the ArchiveInputStream to extract files from
     * @param destination the directory to extract the files to
     * @param filter determines which files get extracted from the archive
     * @throws ExtractException thrown if there is an exception extracting files
     * from the archive
     * @throws ArchiveWrapException thrown if a directory entry cannot be
     * created or an IO error occurs
     */
    @SneakyThrows
    private static void extractEntries(ArchiveInputStream input, File destination, FilenameFilter filter) {
        ArchiveEntry entry;
        try {
            // Canonical form resolves ".", ".." and symbolic links, so under destination "/out" an
            // entry named "../x" becomes "/x" and fails the prefix checks below.
            final String destPath = destination.getCanonicalPath();
            // entries must lie inside the destination directory itself, not in a sibling sharing its prefix
            final String destPrefix = destPath.endsWith(File.separator) ? destPath : destPath + File.separator;
            // getNextEntry positions the stream at the start of that entry's data, so the copy
            // below reads exactly this entry; null marks the end of the archive.
            while ((entry = input.getNextEntry()) != null) {
                // Directory entries are created whether or not the filter would accept them; the
                // filter is applied only to regular files.
                if (entry.isDirectory()) {
                    final File subDirectory = new File(destination, entry.getName());
                    final String subPath = subDirectory.getCanonicalPath();
                    // The directory may be the destination itself (an entry such as "./") or lie
                    // beneath destPrefix; a sibling "/out2" fails for destination "/out" because
                    // the prefix is "/out/".
                    if (!subPath.equals(destPath) && !subPath.startsWith(destPrefix)) {
                        final String msg = String.format("存档包含一个路径 (%s)，它将被提取到目标目录之外。", subDirectory.getAbsolutePath());
                        // AnalysisException is caught below and rethrown as ArchiveWrapException,
                        // which ends extraction at this entry; files already written stay on disk.
                        throw new AnalysisException(msg);
                    }
                    // exists() is checked first so that a directory left by an earlier entry is
                    // not reported as a mkdirs failure.
                    if (!subDirectory.exists() && !subDirectory.mkdirs()) {
                        final String m = String.format("无法创建目录 %s。", subDirectory.getAbsolutePath());
                        throw new AnalysisException(m);
                    }
                } else {
                    final File file = new File(destination, entry.getName());
                    try {
                        // The filter receives the entry's parent directory under destination and
                        // its base name, so a name filter matches entry "lib/a.jar" by "a.jar".
                        if (filter.accept(file.getParentFile(), file.getName())) {
                            final String destinationFilePath = destination.getCanonicalPath();
                            final String destinationFilePrefix = destinationFilePath.endsWith(File.separator)
                                    ? destinationFilePath : destinationFilePath + File.separator;
                            // Unlike the directory branch, the destination path itself is not
                            // accepted here, because a file path must carry the trailing-separator
                            // prefix.
                            if (!file.getCanonicalPath().startsWith(destinationFilePrefix)) {
                                final String message = String.format("存档包含一个文件（%s），该文件将被提取到目标目录之外。", file.getAbsolutePath());
                                throw new ExtractException(message);
                            }
                            LOGGER.debug("正在提取 {}", file.getPath());
                            // The parent comes from the entry path, so a file whose directory
                            // entry appears later in the archive, or not at all, still gets its
                            // folders.
                            final File directory = file.getParentFile();
                            if (!directory.isDirectory()) {
                                // Spit out error message if there's an error
                                // making directories and it's not just because
                                // the directory already exists.
                                if (!directory.mkdirs()) {
                                    final String msg = String.format("无法建立目录 %s。", directory.getAbsolutePath());
                                    throw new ExtractException(msg);
                                }
                            }
                            // FileOutputStream truncates an existing file, so when an entry name
                            // repeats, the last copy's bytes remain.
                            try(final FileOutputStream fos = new FileOutputStream(file)) {
                                // ZipArchiveInputStream reports end of stream at the end of the
                                // current entry, so the copy stops there rather than at the end of
                                // the archive.
                                IOUtils.copy(input, fos);
                            } catch (FileNotFoundException ex) {
                                LOGGER.debug("", ex);
                                final String msg = String.format("找不到文件%s。", file.getName());
                                throw new ExtractException(msg, ex);
                            }
                        }
                    } catch (IOException ex) {
                        // IOExceptions from resolving the canonical path or from copying this
                        // entry are reported with the entry's file name.
                        LOGGER.debug("", ex);
                        final String msg = String.format("解析文件时出现IO异常%s。", file.getName());
                        throw new ExtractException(msg, ex);
                    }
                }
            }
        } catch (IOException | AnalysisException ex) {
            throw new ArchiveWrapException(ex);
        } finally {
            // Runs whether the loop finishes or throws, so the archive stream is released on every
            // path out of the method.
            FileUtils.close(input);
        }
    }

}
