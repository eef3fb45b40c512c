/*
 * Unpacks an archive or a single build file into a destination directory and keeps only
 * dependency-manifest files, collecting the written files in featureFilePaths for the caller to
 * read afterwards. extractFeatureFiles picks a handler from the archive's name and lowercased
 * extension: a bare pom.xml or build.gradle is copied directly, 7z goes through SevenZFile,
 * zip-like and tar archives stream through extractArchive, and gz/bz2 are decompressed to one
 * file. The entry handlers share accept, getModel and the progress counters, and they write a file
 * only when its name or suffix is listed or it is an XML that parses as a Maven model. Each
 * instance suits one extraction, since the file list and currentFileSize carry over between calls.
 */
package cn.nornerio.util;

import cn.nornerio.common.utils.FileUtils;

import com.google.common.collect.Lists;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipFile;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.compressors.CompressorInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2Utils;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipUtils;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.maven.model.Model;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 压缩包解压
 */
public class FeatureExtract {
    private static final Logger LOGGER = LoggerFactory.getLogger(FeatureExtract.class);
    /**
     * 待解压的压缩包
     */
    private File archive;
    /**
     * 解压路径
     */
    private File destination;
    /**
     * 解压出来的文件列表
     */
    private List<File> featureFilePaths = Lists.newArrayList();

    /**
     * Stores the two files only; nothing is opened or validated until extractFeatureFiles runs.
     */
    public FeatureExtract(File archive, File destination) {
        this.archive = archive;
        this.destination = destination;
    }

    /**
     * 文件的总个数
     */
    private int fileSize = 0;
    /**
     * 当前解压到的文件索引
     */
    int currentFileSize = 1;

    // Ensure these are lower case
    private static final Set<String> KNOWN_ZIP_EXT = Collections.unmodifiableSet(newHashSet("zip", "ear", "war", "jar", "sar", "apk", "nupkg", "aar", "tmp", "xml", "gradle", "bytes", "7z", "whl"));
    /**
     * Extra extensions treated like zip; it starts empty and is checked together with
     * KNOWN_ZIP_EXT.
     */
    private static final Set<String> ADDITIONAL_ZIP_EXT = new HashSet<>();

    /**
     * 特征文件名，读取的文本内容将计算sha1（不做过滤）
     */
    List<String> acceptFileNames = Lists.newArrayList("pom.xml", "build.gradle", "composer.json", "composer.lock",
            "requirements.txt", "package.json", "package-lock.json", "npm-shrinkwrap.json", "packages.config", "go.mod", "Podfile", "Podfile.lock", "Package.swift", "rebar.config", "build.sbt", "Cargo.toml", "Cargo.lock");
    /**
     * 特征文件后缀，读取的文本内容将计算sha1
     */
    List<String> acceptFileExtensions = Lists.newArrayList(".vbproj", ".csproj", ".nuspec", ".gemspec", ".podsepc");

    /**
     * Throws on a path that escapes destination, on directory creation failure or on read errors;
     * an extension that matches no branch falls through, so nothing is extracted and the feature
     * list stays empty.
     */
    public void extractFeatureFiles() throws Exception {
        // 文件后缀名
        String archiveExt = FileUtils.getFileExtension(archive.getName()).toLowerCase();
        FileInputStream fis = new FileInputStream(archive);
        BufferedInputStream in = null;
        ZipArchiveInputStream zin = null;
        TarArchiveInputStream tin = null;
        GzipCompressorInputStream gin = null;
        BZip2CompressorInputStream bzin = null;
        SevenZFile sevenZFile = null;
        // Counted by opening the archive a second time as a java.util.zip file, so it only feeds
        // the progress log and is 0 for tar, gz, bz2 and anything ZipFile cannot read.
        fileSize = getFileSize(archive);
        try {
            // Exact file names are tested before extensions, so pom.xml and build.gradle are
            // copied as they are, even though xml and gradle also appear in the zip extension set.
            if ("pom.xml".equals(archive.getName())) {
                extractPomArchive(fis, destination, "pom.xml");
            } else if ("build.gradle".equals(archive.getName())) {
                extractPomArchive(fis, destination, "build.gradle");
            } else if ("7z".equals(archiveExt)) {
                sevenZFile = new SevenZFile(archive);
                extract7ZArchive(sevenZFile, destination);
            } else if (KNOWN_ZIP_EXT.contains(archiveExt) || ADDITIONAL_ZIP_EXT.contains(archiveExt)) {       // .zip
                in = new BufferedInputStream(fis);
                // Must run on the buffered stream before the zip reader wraps it, because it uses
                // mark/reset to leave the stream positioned at the first zip header.
                ensureReadableJar(archiveExt, in);
                // Entry names are decoded as GBK, so names stored in that encoding resolve to the
                // intended paths.
                zin = new ZipArchiveInputStream(in, "GBK");
                extractArchive(zin, destination);
            } else if ("tar".equals(archiveExt)) {          // .tar
                in = new BufferedInputStream(fis);
                tin = new TarArchiveInputStream(in);
                extractArchive(tin, destination);
            } else if ("gz".equals(archiveExt) || "tgz".equals(archiveExt)) {      // .gz或.tgz
                // Strips the compression suffix from the archive name, e.g. lib.tgz becomes
                // lib.tar and data.gz becomes data, and the result is written directly under
                // destination.
                String uncompressedName = GzipUtils.getUncompressedFilename(archive.getName());
                File f = new File(destination, uncompressedName);
                String destPath = destination.getCanonicalPath();
                // Canonical paths resolve .. segments and links, so a name that would land outside
                // destination is rejected before any byte is written.
                if (!f.getCanonicalPath().startsWith(destPath)) {
                    String msg = String.format("存档（%s）包含将写入目标目录之外的文件", archive.getPath());
                    throw new Exception(msg);
                }
                in = new BufferedInputStream(fis);
                gin = new GzipCompressorInputStream(in);
                decompressFile(gin, f);
            } else if ("bz2".equals(archiveExt) || "tbz2".equals(archiveExt)) {     // .bz2或.tbz2
                String uncompressedName = BZip2Utils.getUncompressedFilename(archive.getName());
                File f = new File(destination, uncompressedName);
                String destPath = destination.getCanonicalPath();
                if (!f.getCanonicalPath().startsWith(destPath)) {
                    String msg = String.format("存档（%s）包含将写入目标目录之外的文件", archive.getPath());
                    throw new Exception(msg);
                }
                in = new BufferedInputStream(fis);
                bzin = new BZip2CompressorInputStream(in);
                decompressFile(bzin, f);
            }
        } finally {
            FileUtils.close(fis);
            FileUtils.close(in);
            FileUtils.close(zin);
            FileUtils.close(tin);
            FileUtils.close(gin);
            FileUtils.close(bzin);
            FileUtils.close(sevenZFile);
        }
    }

    /**
     * 获取压缩包中的文件数量，无法按zip读取时返回0
     */
    private static int getFileSize(File archive) {
        // ZipFile reads the central directory to get the entry count; any failure, including a
        // non-zip format, yields 0 instead of an error.
        try (ZipFile zf = new ZipFile(archive)) {
            return zf.size();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Writes the single input stream to destination/fileName and records it; the stream is closed
     * here as well as in the caller's finally block.
     */
    private void extractPomArchive(InputStream input, File destination, String fileName) throws Exception {
        try {
            File pomFile = null;
            if (destination.isDirectory()) {
                pomFile = new File(destination, fileName);
            }
            extractAcceptedFile(input, pomFile);
        } finally {
            FileUtils.close(input);
        }
    }

    /**
     * Creates missing parent directories first, then copies the stream to file and records file in
     * featureFilePaths; an existing file is overwritten.
     */
    private void extractAcceptedFile(InputStream input, File file) throws Exception {
        File parent = file.getParentFile();
        if (!parent.isDirectory()) {
            if (!parent.mkdirs()) {
                String msg = String.format("无法建立目录 '%s'.", parent.getAbsolutePath());
                throw new Exception(msg);
            }
        }
        try (FileOutputStream fos = new FileOutputStream(file)) {
            // With an ArchiveInputStream the copy stops at the end of the current entry, because
            // reads return -1 there, so only that entry's bytes are written.
            IOUtils.copy(input, fos);
        }
        featureFilePaths.add(file);
    }

    /**
     * 解压缩文件
     */
    private void extractArchive(ArchiveInputStream input, File destination) throws Exception {
        // Walks entries in stream order: directories are created, listed or pom-like files are
        // written, and every other entry is skipped without reading its data, which getNextEntry
        // then passes over.
        try {
            Path d = destination.toPath();
            ArchiveEntry entry;
            while ((entry = input.getNextEntry()) != null) {
                // entry中包含的文件路径
                Path f = d.resolve(entry.getName()).normalize();
                // 压缩包里面是否为其他盘符，防止zipSlip攻击
                if (!f.startsWith(d)) {
                    // Reached for names such as ../b/pom.xml: with destination /tmp/a this
                    // normalizes to /tmp/b/pom.xml, and Path.startsWith compares whole name
                    // elements, so the whole extraction aborts.
                    String msg = String.format("存档包含一个文件（%s），该文件将被提取到目标目录之外。.", entry.getName());
                    throw new Exception(msg);
                }
                File file = f.toFile();
                // 目录
                if (entry.isDirectory()) {
                    if (!file.exists()) {
                        if (!file.mkdirs()) {
                            String msg = String.format("无法创建目录 '%s'.", file.getAbsolutePath());
                            throw new Exception(msg);
                        }
                    }
                } else if (accept(file)) {
                    // Listed names and suffixes are kept without any content check.
                    extractAcceptedFile(input, file);
                } else if (file.getName().endsWith(".xml")) {
                    // 解压xml文件
                    extractAcceptedFile(input, file);
                    // 判断xml文件是否是pom，否则删除
                    Model model = getModel(file);
                    // An XML file that fails Maven model parsing is dropped from the list and
                    // deleted, so only pom-shaped XML survives; it has to be written first because
                    // getModel reads it from disk.
                    if (null == model) {
                        featureFilePaths.remove(file);
                        file.delete();
                    }
                }
                // currentFileSize starts at 1 and counts every entry, including directories and
                // skipped files, while fileSize may be 0 for non-zip formats, so the log can read,
                // for example, 5 of 0.
                LOGGER.debug("文件提取中：当前第{}个/总计{}个", currentFileSize, fileSize);
                currentFileSize++;
            }
            LOGGER.info("文件提取结束");
        } finally {
            FileUtils.close(input);
        }
    }

    /**
     * 是否是需要读取的文件
     */
    private boolean accept(File file) {
        // Matches the exact file name first, then the extension from FileUtils with a leading dot
        // added, e.g. App.csproj gives .csproj; both lookups use equals and are case-sensitive.
        if (acceptFileNames.contains(file.getName())) {
            return true;
        }
        String extension = "." + FileUtils.getFileExtension(file.getName());
        if (acceptFileExtensions.contains(extension)) {
            return true;
        }
        return false;
    }

    /**
     * Returns null for any file MavenXpp3Reader cannot parse as a POM; the exception is swallowed
     * because null is the signal the callers test.
     */
    private Model getModel(File file) {
        Model model = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            MavenXpp3Reader reader = new MavenXpp3Reader();
            model = reader.read(fis);
            model.setPomFile(file);
        } catch (Exception ex) {
            // 不是有效的pom文件
        } finally {
            try {
                if (null != fis) {
                    fis.close();
                }
            } catch (IOException e) {
                // 关闭失败时忽略
            }
        }
        return model;
    }

    /**
     * Same entry walk and filtering as extractArchive, but over SevenZFile, whose entry data is
     * read through the file handle instead of an archive stream.
     */
    private void extract7ZArchive(SevenZFile input, File destination) throws Exception {
        try {
            Path d = destination.toPath();
            SevenZArchiveEntry entry;
            while ((entry = input.getNextEntry()) != null) {
                // entry中包含的文件路径
                Path f = d.resolve(entry.getName()).normalize();
                // 压缩包里面是否为其他盘符，防止zipSlip攻击
                if (!f.startsWith(d)) {
                    String msg = String.format("存档包含一个文件（%s），该文件将被提取到目标目录之外。.", entry.getName());
                    throw new Exception(msg);
                }
                File file = f.toFile();
                // 目录
                if (entry.isDirectory()) {
                    if (!file.exists()) {
                        if (!file.mkdirs()) {
                            String msg = String.format("无法创建目录 '%s'.", file.getAbsolutePath());
                            throw new Exception(msg);
                        }
                    }
                } else if (accept(file)) {
                    // SevenZFile.read returns only the current entry's data, so each write must
                    // finish before the next getNextEntry call.
                    extractAccepted7zFile(input, file);
                } else if (file.getName().endsWith(".xml")) {
                    // 解压xml文件
                    extractAccepted7zFile(input, file);
                    // 判断xml文件是否是pom，否则删除
                    Model model = getModel(file);
                    if (null == model) {
                        featureFilePaths.remove(file);
                        file.delete();
                    }
                }
                LOGGER.debug("文件提取中：当前第{}个/总计{}个", currentFileSize, fileSize);
                currentFileSize++;
            }
            LOGGER.info("文件提取结束");
        } finally {
            FileUtils.close(input);
        }
    }

    /**
     * Counterpart of extractAcceptedFile for 7z: creates parent directories, copies the current
     * entry in 1024-byte chunks and records the file.
     */
    private void extractAccepted7zFile(SevenZFile input, File file) throws Exception {
        File parent = file.getParentFile();
        if (!parent.isDirectory()) {
            if (!parent.mkdirs()) {
                String msg = String.format("无法建立目录 '%s'.", parent.getAbsolutePath());
                throw new Exception(msg);
            }
        }
        try (FileOutputStream fos = new FileOutputStream(file)) {
            try (BufferedOutputStream bos = new BufferedOutputStream(fos)) {
                int len = -1;
                byte[] buf = new byte[1024];
                while ((len = input.read(buf)) != -1) {
                    bos.write(buf, 0, len);
                }
            }
        }
        featureFilePaths.add(file);
    }

    /**
     * 跳过可执行jar开头的 "#!/bin/" 脚本头，定位到zip数据起始处
     */
    private void ensureReadableJar(String archiveExt, BufferedInputStream in) throws IOException {
        // Runs only for .jar with mark support, which BufferedInputStream provides; the first 7
        // bytes are compared with the #!/bin/ script prefix.
        if ("jar".equals(archiveExt) && in.markSupported()) {
            in.mark(7);
            byte[] b = new byte[7];
            int read = in.read(b);
            if ((read == 7) && (b[0] == '#') && (b[1] == '!')
                    && (b[2] == '/') && (b[3] == 'b') && (b[4] == 'i')
                    && (b[5] == 'n') && (b[6] == '/')) {
                boolean stillLooking = true;
                int chr;
                // Scans byte by byte; after each CR or LF it marks and peeks four bytes for 0x50
                // 0x4B followed by 03 04, 05 06 or 07 08, the zip record signatures.
                while (stillLooking && ((chr = in.read()) != -1)) {
                    if ((chr == 0x0A) || (chr == 0x0D)) {
                        in.mark(4);
                        int nxtChr;
                        if (((chr = in.read()) != -1) && (chr == 0x50)
                                && ((chr = in.read()) != -1) && (chr == 0x4B)
                                && ((chr = in.read()) != -1) && ((chr == 0x03) || (chr == 0x05) || (chr == 0x07))
                                && ((nxtChr = in.read()) != -1) && (nxtChr == chr + 1)) {
                            stillLooking = false;
                            // Resets to the mark taken just after the line break, so the zip
                            // reader starts exactly at the signature; a failed peek leaves its
                            // consumed bytes skipped and the scan continues.
                            in.reset();
                        }
                    }
                }
            } else {
                // No script prefix, or fewer than 7 bytes read: rewinds to the start so no bytes
                // are lost.
                in.reset();
            }
        }
    }

    /**
     * Copies the whole decompressed stream into outputFile, creating or overwriting it.
     */
    private void decompressFile(CompressorInputStream inputStream, File outputFile) throws Exception {
        try (FileOutputStream out = new FileOutputStream(outputFile)) {
            IOUtils.copy(inputStream, out);
        }
    }

    /**
     * 创建set
     */
    private static Set<String> newHashSet(String... strings) {
        // Sized to the argument count; duplicate strings collapse into one element.
        Set<String> set = new HashSet<>(strings.length);
        Collections.addAll(set, strings);
        return set;
    }

    /**
     * Returns the internal list itself, so it is meant to be read after extractFeatureFiles
     * returns.
     */
    public List<File> getFeatureFilePaths() {
        return featureFilePaths;
    }

}
