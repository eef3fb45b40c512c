/*
 * Parses an apk installed database file by reading it whole and finding each "P:" name line
 * followed directly by a "V:" version line. One PackageDependencyBuilder per pair is added to
 * packages, and any failure becomes AnalysisException, thrown via SneakyThrows.
 */
package cn.nornerio.codecheck.packagemanager;

import cn.nornerio.common.utils.Utils;
import cn.nornerio.codecheck.exception.AnalysisException;

import java.io.File;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.concurrent.NotThreadSafe;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NotThreadSafe
public class InstalledFileParser extends PackageParser {

    private String filePath;
    private String ecosystem;

    private static final Logger LOGGER = LoggerFactory.getLogger(InstalledFileParser.class);

    public InstalledFileParser(String filePath, String ecosystem) {
        this.filePath = filePath;
        this.ecosystem = ecosystem;
    }

    @Override
    @SneakyThrows
    public final void process()  {
        try {
            String installedInfo = FileUtils.readFileToString(new File(filePath),
                Charset.defaultCharset());

            if (Utils.isEmpty(installedInfo)) {
                return;
            }
            // The V line must come right after the P line, joined by "\n". With "\r\n" line ends
            // the pattern does not match, because \S* stops before "\r". An empty name or version
            // still matches.
            Pattern pattern = Pattern.compile("P:(\\S*)\nV:(\\S*)");
            Matcher matcher = pattern.matcher(installedInfo);

            while (matcher.find()) {
                String name = matcher.group(1);
                String version = matcher.group(2);
                packages.add(new PackageDependencyBuilder(name, version, ecosystem));
            }
        } catch (Exception e) {
            LOGGER.debug(e.getMessage(), e);
            throw new AnalysisException("解析installed文件时出错", e);
        }
    }
}
