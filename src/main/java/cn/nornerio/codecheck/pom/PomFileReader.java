/*
 * Opens a file as a zip archive and parses into a Maven model the first entry under
 * META-INF/maven/ whose name ends in /pom.xml. Only the first match in enumeration order counts,
 * so with several embedded poms the rest are ignored. Every failure, from a missing or non-zip
 * file to unreadable XML, is logged at debug level and returns null.
 */
package cn.nornerio.codecheck.pom;

import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.maven.model.Model;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 读取 jar 包（或 Nexus3 以 .bytes 保存的 jar）中内嵌的 pom.xml
 */
public final class PomFileReader {

    private static final Logger LOGGER = LoggerFactory.getLogger(PomFileReader.class);

    private static final String POM_ENTRY_PREFIX = "META-INF/maven/";

    private static final String POM_ENTRY_NAME = "/pom.xml";

    private PomFileReader() {
    }

    /**
     * 解析归档中第一个 META-INF/maven/**&#47;pom.xml 条目
     *
     * @param file jar 文件或内容为 jar 的 .bytes 文件
     * @return pom 模型；文件不是 zip 格式、不含 pom.xml 或解析失败时返回 null
     */
    public static Model readModel(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        // try-with-resources closes the archive on every path, including the early return from
        // inside the loop.
        try (ZipFile zip = new ZipFile(file)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                if (!entry.isDirectory() && name.startsWith(POM_ENTRY_PREFIX) && name.endsWith(POM_ENTRY_NAME)) {
                    try (InputStream in = zip.getInputStream(entry)) {
                        // The false flag turns off strict parsing, so unknown elements in the pom
                        // do not fail the read.
                        return new MavenXpp3Reader().read(in, false);
                    }
                }
            }
            LOGGER.debug("{} 中没有找到 pom.xml", file.getAbsolutePath());
        } catch (Exception e) {
            LOGGER.debug("读取 {} 中的 pom.xml 失败，原因：{}", file.getAbsolutePath(), e.getMessage());
        }
        return null;
    }

}
