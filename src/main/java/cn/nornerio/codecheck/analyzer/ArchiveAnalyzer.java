/*
 * Unpacks archives found among the scanned inputs into numbered subdirectories of a per-run temp
 * directory, then has the engine scan each extracted tree so its contents replace the archive as
 * dependencies. It belongs to the INITIAL phase and handles archives one at a time. The first
 * archive processed also records its location in the engine's tmpDepInfo map and tmp path.
 * Extracted dependencies get a display path made of the archive path plus their path inside it,
 * while their actual path still points at the extracted file. The whole temp tree is deleted on
 * close.
 */
package cn.nornerio.codecheck.analyzer;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.codecheck.docker.LayerExtractor;
import cn.nornerio.codecheck.exception.AnalysisException;
import cn.nornerio.codecheck.exception.InitException;
import cn.nornerio.codecheck.utils.ArchiveExtractor;
import cn.nornerio.codecheck.utils.FileFilterBuilder;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.utils.FileUtils;
import cn.nornerio.common.vo.Settings;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 归档文件分析器：解压输入中的 zip、tar、tar.gz/tgz、gz、bz2 和 docker save 镜像，把解压出的文件
 * 重新扫描进引擎，归档本身从依赖列表中移除。
 */
public class ArchiveAnalyzer extends AbstractFileTypeAnalyzer {

    private static final Logger LOGGER = LoggerFactory.getLogger(ArchiveAnalyzer.class);

    /**
     * 按 zip 解压的扩展名；extensions.zip 配置的扩展名追加到这里
     */
    private static final List<String> ZIP_EXTENSIONS = Arrays.asList("zip");

    /**
     * 按 tar/压缩流解压的扩展名
     */
    private static final List<String> STREAM_EXTENSIONS = Arrays.asList("tar", "gz", "tgz", "bz2", "tbz2");

    /**
     * Per-instance copy, so extensions added from settings extend only this analyzer and never the
     * shared constant list.
     */
    private final List<String> zipExtensions = new ArrayList<>(ZIP_EXTENSIONS);

    /**
     * Built at construction from the defaults and rebuilt in initialize when extra zip extensions
     * are configured; accept always reads the current filter.
     */
    private FileFilter fileFilter = buildFilter();

    /**
     * 本分析器的解压根目录，关闭时删除
     */
    private File workDirectory;

    /**
     * Numbers each archive's extraction directory, so names never collide between archives.
     */
    private final AtomicInteger archiveCount = new AtomicInteger();

    public ArchiveAnalyzer() {
    }

    @Override
    public String getName() {
        return "Archive Analyzer";
    }

    @Override
    public AnalysisPhase getAnalysisPhase() {
        // INITIAL places this analyzer in the collection pass that AnalyzerExecution.shouldRun
        // reserves for that phase.
        return AnalysisPhase.INITIAL;
    }

    @Override
    protected String getAnalyzerEnabledSettingKey() {
        return "analyzer.archive.enabled";
    }

    @Override
    protected FileFilter getFileFilter() {
        return fileFilter;
    }

    /**
     * 读取 extensions.zip 中附加的 zip 扩展名（逗号分隔）
     */
    @Override
    public void initialize(Settings settings) {
        super.initialize(settings);
        String[] additional = settings.getArray("extensions.zip");
        if (additional != null) {
            for (String ext : additional) {
                // Example: '.jar' and 'JAR' both become 'jar'; values already in the list are
                // skipped, so it holds no duplicates.
                String e = ext.startsWith(".") ? ext.substring(1) : ext;
                if (!zipExtensions.contains(e.toLowerCase())) {
                    zipExtensions.add(e.toLowerCase());
                }
            }
            // Rebuilt only when the key is present, because the constructor built the filter from
            // the default zipExtensions.
            fileFilter = buildFilter();
        }
    }

    private FileFilter buildFilter() {
        List<String> extensions = new ArrayList<>(zipExtensions);
        extensions.addAll(STREAM_EXTENSIONS);
        return new FileFilterBuilder().addExtensions(extensions).build();
    }

    /**
     * tmpDepInfo 是普通 HashMap，归档逐个处理
     */
    @Override
    public boolean supportsParallelProcessing() {
        return false;
    }

    @Override
    protected void prepareFileTypeAnalyzer(Engine engine) {
        try {
            // Created under the configured temp directory; a failure stops preparation with
            // InitException rather than leaving workDirectory null for analyzeDependency.
            workDirectory = Files.createTempDirectory(settings.getTempDirectory().toPath(), "archive").toFile();
        } catch (IOException e) {
            throw new InitException("创建归档解压目录失败", e);
        }
    }

    @Override
    protected void analyzeDependency(Dependency dependency, Engine engine) {
        final File archive = dependency.getActualFile();
        // incrementAndGet starts at 1, so the first archive extracts to workDirectory/1 and the
        // second to workDirectory/2.
        final File destination = new File(workDirectory, String.valueOf(archiveCount.incrementAndGet()));
        // mkdirs returns false both on failure and when the path already exists; either case
        // aborts this archive with AnalysisException.
        if (!destination.mkdirs()) {
            throw new AnalysisException("无法创建解压目录：" + destination.getAbsolutePath());
        }
        LOGGER.info("解压归档文件 {} 到 {}", archive.getAbsolutePath(), destination.getAbsolutePath());
        final List<File> entries = extract(archive, destination);
        // docker save 镜像：tar 根目录有 manifest.json，逐层解压后删除外层的层文件和清单
        if (!entries.isEmpty() && new File(destination, "manifest.json").isFile()) {
            try {
                new LayerExtractor(destination).extractLayers(engine);
                LOGGER.info("{} 为docker镜像，已提取镜像层", archive.getName());
                // Deletes exactly the files written from the outer tar, and only after
                // extractLayers returned normally; on failure they stay and the scan below treats
                // the image as a plain archive.
                entries.forEach(File::delete);
            } catch (Exception e) {
                // manifest.json 不是镜像清单时按普通归档处理
                LOGGER.warn("{} 提取docker镜像层失败，按普通归档处理：{}", archive.getName(), e.getMessage());
            }
        }
        // The archive itself is dropped from the engine's list; only its extracted contents are
        // analysed further.
        engine.removeDependency(dependency);

        final Map<String, Object> tmpDepInfo = engine.getTmpDepInfo();
        // Only the first archive processed fills tmpDepInfo and sets the engine tmp path; later
        // archives leave both unchanged. This check-then-put on the shared map relies on the
        // sequential processing chosen above.
        if (!tmpDepInfo.containsKey("tmpDir")) {
            tmpDepInfo.put("tmpDir", destination.getAbsolutePath());
            tmpDepInfo.put("fileName", dependency.getFileName());
            tmpDepInfo.put("filePath", dependency.getFilePath());
            // A new set is stored, so later changes to this dependency's project references do not
            // alter the recorded copy.
            tmpDepInfo.put("projectReferences", new HashSet<>(dependency.getProjectReferences()));
            engine.setTmpPath(destination.getAbsolutePath());
        }

        // Scans the extracted tree under the archive's file name; a null result leaves nothing to
        // relabel.
        final List<Dependency> scanned = engine.scan(destination, dependency.getFileName());
        if (scanned == null) {
            return;
        }
        // 展示路径改为"归档路径/归档内路径"，实际路径仍指向解压出的文件
        final Path root = destination.toPath();
        for (Dependency d : scanned) {
            // Only dependencies whose actual file lies inside this archive's extraction directory
            // are relabelled; anything else returned is left as it is.
            if (d.getActualFilePath() == null || !d.getActualFilePath().startsWith(destination.getAbsolutePath())) {
                continue;
            }
            String relative = root.relativize(new File(d.getActualFilePath()).toPath()).toString();
            // Example: archive path /in/app.zip and extracted file destination/lib/a.jar give the
            // display path /in/app.zip/lib/a.jar.
            d.setFilePath(dependency.getFilePath() + File.separator + relative);
            // Extracted dependencies gain the archive's project references in addition to their
            // own.
            d.addAllProjectReferences(dependency.getProjectReferences());
        }
        // 路径参与 hashCode，已放入关联依赖集合的依赖改了路径后需要重建集合
        for (Dependency d : engine.getDependencies()) {
            // Copying into a new HashSet rehashes members whose path changed above; empty sets are
            // skipped because they hold nothing to rehash.
            if (!d.getRelatedDependencies().isEmpty()) {
                d.setRelatedDependencies(new HashSet<>(d.getRelatedDependencies()));
            }
        }
    }

    /**
     * 解压归档
     *
     * @return 从外层归档写出的文件（zip 时为空）
     */
    private List<File> extract(File archive, File destination) {
        // The type comes from the last extension only, so 'a.tar.gz' yields 'gz' and takes the
        // stream route, where the compressor and any inner tar are detected from the content.
        final String extension = FilenameUtils.getExtension(archive.getName()).toLowerCase();
        if (zipExtensions.contains(extension)) {
            // Zip-family files go through ArchiveExtractor with a filter that accepts every entry.
            ArchiveExtractor.extractArchive(archive, destination, (dir, name) -> true);
            // The empty list means analyzeDependency never makes the docker image check for zip
            // archives.
            return new ArrayList<>();
        }
        try (InputStream in = new BufferedInputStream(Files.newInputStream(archive.toPath()))) {
            InputStream data = in;
            try {
                // detect reads the leading magic bytes and then resets the stream, which needs the
                // mark support BufferedInputStream provides.
                String compressor = CompressorStreamFactory.detect(in);
                // The decompressed stream is buffered again so the archive detection below can
                // also mark and reset it.
                data = new BufferedInputStream(new CompressorStreamFactory().createCompressorInputStream(compressor, in));
            } catch (CompressorException e) {
                // Not compressed: data stays the raw buffered stream, and archive detection runs
                // on the original bytes.
                LOGGER.debug("{} 未压缩", archive.getName());
            }
            String type;
            try {
                type = ArchiveStreamFactory.detect(data);
            } catch (ArchiveException e) {
                // 单个压缩文件（如 x.json.gz），解压为去掉扩展名的文件
                File target = new File(destination, FilenameUtils.getBaseName(archive.getName()));
                // Example: config.json.gz becomes destination/config.json. A .gz holding no tar
                // lands here, and so does a file that is neither compressed nor an archive, whose
                // bytes are then copied unchanged.
                Files.copy(data, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                List<File> single = new ArrayList<>();
                single.add(target);
                return single;
            }
            try (ArchiveInputStream<? extends ArchiveEntry> entries =
                         new ArchiveStreamFactory().createArchiveInputStream(type, data)) {
                // The inner try closes the archive stream, and the outer one closes the file
                // stream.
                return extractEntries(entries, destination);
            }
        } catch (IOException | ArchiveException e) {
            // Both I/O errors and an unsupported archive type surface as an AnalysisException that
            // names the archive.
            throw new AnalysisException("解压归档文件" + archive.getName() + "失败：" + e.getMessage(), e);
        }
    }

    /**
     * 写出归档条目，跳过指向目标目录之外的条目和链接等非普通文件
     */
    private static List<File> extractEntries(ArchiveInputStream<? extends ArchiveEntry> input, File destination)
            throws IOException {
        final List<File> files = new ArrayList<>();
        // The absolute, normalized root is the reference for the containment check below.
        final Path root = destination.toPath().toAbsolutePath().normalize();
        ArchiveEntry entry;
        while ((entry = input.getNextEntry()) != null) {
            // normalize collapses '..' segments, so an entry named '../x' resolves outside root
            // and fails the startsWith test.
            Path target = root.resolve(entry.getName()).normalize();
            // canReadEntryData is false for entries the stream cannot decode, for example an
            // unsupported compression method; they are skipped.
            if (!target.startsWith(root) || !input.canReadEntryData(entry)) {
                LOGGER.debug("跳过归档条目 {}", entry.getName());
                continue;
            }
            if (entry.isDirectory()) {
                Files.createDirectories(target);
                continue;
            }
            // Tar links, devices and other non-regular entries are skipped; entries from other
            // archive formats are not checked this way.
            if (entry instanceof TarArchiveEntry && !((TarArchiveEntry) entry).isFile()) {
                continue;
            }
            // Parent directories are created because an entry may come before its directory entry,
            // or have none.
            Files.createDirectories(target.getParent());
            // Copies only the current entry's bytes, since the archive stream stops at the entry
            // boundary; a later entry with the same name overwrites the earlier file.
            Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING);
            files.add(target.toFile());
        }
        return files;
    }

    /**
     * 删除解压目录
     */
    @Override
    protected void closeAnalyzer() {
        if (workDirectory != null) {
            // Deletes the tree holding every archive's extraction and clears the field, so a
            // second close does nothing.
            FileUtils.delete(workDirectory);
            workDirectory = null;
        }
    }
}
