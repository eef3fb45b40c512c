/*
 * Reads Name and Version from Python distribution metadata. The source is either a METADATA or
 * PKG-INFO file on disk, or the metadata entry inside a whl or egg archive. analyzeDependency
 * picks the source by file extension and fills the dependency through readMetadata. When a name
 * was found, it marks the dependency as a component in the docker-python ecosystem with a pypi
 * package URL. Read failures are logged and stored as error logs, and the method stops there.
 */
package cn.nornerio.codecheck.analyzer.sub;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.codecheck.analyzer.AbstractFileTypeAnalyzer;
import cn.nornerio.codecheck.analyzer.AnalysisPhase;
import cn.nornerio.codecheck.utils.FileFilterBuilder;
import cn.nornerio.common.dependency.Confidence;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.dependency.naming.PackageURLBuilder;
import cn.nornerio.common.dependency.naming.PurlIdentifier;
import cn.nornerio.common.nornerio.model.ErrLog;
import cn.nornerio.common.utils.Utils;

import com.github.packageurl.MalformedPackageURLException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Python 发行包分析器：dist-info/METADATA、egg-info/PKG-INFO、whl 和 egg。
 */
public class PythonDistributionAnalyzer extends AbstractFileTypeAnalyzer {

    private static final Logger LOGGER = LoggerFactory.getLogger(PythonDistributionAnalyzer.class);

    /**
     * 发行包依赖的生态，由 Python Distribution Analyzer 的后置处理改为 python 并加入依赖树
     */
    private static final String ECOSYSTEM = "docker-python";

    /**
     * METADATA and PKG-INFO match whole file names, while whl and egg match by extension.
     */
    private static final FileFilter FILTER = new FileFilterBuilder()
            .addNames("METADATA", "PKG-INFO")
            .addExtensions("whl", "egg")
            .build();

    public PythonDistributionAnalyzer() {
    }

    @Override
    public String getName() {
        return "Python Distribution Analyzer";
    }

    @Override
    public AnalysisPhase getAnalysisPhase() {
        return AnalysisPhase.INFORMATION_COLLECTION;
    }

    @Override
    protected String getAnalyzerEnabledSettingKey() {
        return "analyzer.python.distribution.enabled";
    }

    @Override
    protected FileFilter getFileFilter() {
        return FILTER;
    }

    @Override
    protected void prepareFileTypeAnalyzer(Engine engine) {
    }

    @Override
    protected void analyzeDependency(Dependency dependency, Engine engine) {
        File file = dependency.getActualFile();
        String fileName = file.getName();
        try {
            if (fileName.endsWith(".whl") || fileName.endsWith(".egg")) {
                // whl 中为 *.dist-info/METADATA，egg 中为 EGG-INFO/PKG-INFO
                try (ZipFile zip = new ZipFile(file)) {
                    Enumeration<? extends ZipEntry> entries = zip.entries();
                    while (entries.hasMoreElements()) {
                        ZipEntry entry = entries.nextElement();
                        // Only the first matching entry in archive order is read, and break stops
                        // the scan. An archive with neither entry leaves name and version unset,
                        // so the name check below returns.
                        if (entry.getName().endsWith(".dist-info/METADATA") || entry.getName().equals("EGG-INFO/PKG-INFO")) {
                            // readMetadata closes the entry stream through its reader, and the try
                            // block closes the ZipFile.
                            readMetadata(zip.getInputStream(entry), dependency);
                            break;
                        }
                    }
                }
            } else {
                // This stream is closed by readMetadata's try-with-resources.
                readMetadata(Files.newInputStream(file.toPath()), dependency);
            }
        } catch (IOException e) {
            LOGGER.error("解析{}文件失败：{}", file.getAbsolutePath(), e.getMessage());
            engine.addErrLog(new ErrLog(getName(), dependency.getFilePath(), "analyzer_file_parse", "high", e.getMessage()));
            // Returning here stops a partly read dependency from becoming a component.
            return;
        }
        // Without a Name header, the file keeps its original state, with no ecosystem, component
        // flag or identifier.
        if (Utils.isEmpty(dependency.getName())) {
            return;
        }
        dependency.setEcosystem(ECOSYSTEM);
        dependency.setComponent(true);
        try {
            dependency.addSoftwareIdentifier(new PurlIdentifier(PackageURLBuilder.aPackageURL().withType("pypi")
                    .withName(dependency.getName()).withVersion(dependency.getVersion()).build(), Confidence.HIGHEST));
        } catch (MalformedPackageURLException e) {
            // A failed build loses only the identifier. The dependency keeps its ecosystem and
            // component flag.
            LOGGER.debug("无法为{}构建PackageURL，原因：{}", dependency.getDisplayName(), e.getMessage());
        }
    }

    /**
     * 读取元数据头部（第一个空行之前）的 Name 和 Version
     */
    private static void readMetadata(InputStream in, Dependency dependency) throws IOException {
        // The headers are always decoded as UTF-8.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            // Reading stops at the first empty line, where the headers end and the description
            // body starts, so Name: lines in the body are ignored. A repeated header overwrites
            // the earlier value, and trim drops the spaces, so "Version:  1.0 " gives "1.0".
            while ((line = reader.readLine()) != null && !line.isEmpty()) {
                if (line.startsWith("Name:")) {
                    dependency.setName(line.substring("Name:".length()).trim());
                } else if (line.startsWith("Version:")) {
                    dependency.setVersion(line.substring("Version:".length()).trim());
                }
            }
        }
    }
}
