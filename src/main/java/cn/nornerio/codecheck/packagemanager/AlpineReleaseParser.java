/*
 * Parses an Alpine package listing file line by line. Each line's first token is split into
 * package name and version, and one PackageDependencyBuilder per line is added to the inherited
 * packages list. Any failure is wrapped in AnalysisException, which SneakyThrows lets escape
 * process() without a throws clause.
 */
package cn.nornerio.codecheck.packagemanager;

import cn.nornerio.common.utils.Utils;
import cn.nornerio.codecheck.exception.AnalysisException;

import java.io.File;
import java.nio.charset.Charset;
import java.util.List;

import javax.annotation.concurrent.NotThreadSafe;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NotThreadSafe
public class AlpineReleaseParser extends PackageParser {

    private String filePath;
    private String ecosystem;
    private static final Logger LOGGER = LoggerFactory.getLogger(AlpineReleaseParser.class);

    public AlpineReleaseParser(String filePath, String ecosystem) {
        this.filePath = filePath;
        this.ecosystem = ecosystem;
    }

    @Override
    @SneakyThrows
    public final void process()  {
        try {
            List<String> releaseInfos = FileUtils.readLines(new File(filePath),
                Charset.defaultCharset());

            // An empty file returns early and leaves packages empty.
            if (Utils.isEmpty(releaseInfos)) {
                return;
            }
            for (String info : releaseInfos) {
                //alpine-base-3.12.10-r0 x86_64 {alpine-base} (MIT) [installed]
                String[] infos = info.split(" ");
                String packageNameVersion = infos[0];
                //alpine-base-3.12.10-r0
                String[] packageNameVersions = packageNameVersion.split("-");
                // The version is always the last two hyphen parts: "alpine-base-3.12.10-r0" gives
                // "3.12.10-r0". A token without a hyphen makes the index -1 and ends in
                // AnalysisException.
                String version = String.format("%s-%s", packageNameVersions[packageNameVersions.length - 2],
                    packageNameVersions[packageNameVersions.length - 1]);
                // Removing "-3.12.10-r0" leaves "alpine-base", so hyphenated names stay whole.
                String name = packageNameVersion.replace("-" + version, "");
                packages.add(new PackageDependencyBuilder(name, version, ecosystem));
            }
        } catch (Exception e) {
            LOGGER.debug(e.getMessage(), e);
            throw new AnalysisException("解析alpine-release.json时出错", e);
        }
    }
}
