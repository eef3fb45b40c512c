/*
 * Detects a Debian or Ubuntu system from the dpkg available, debian_version and os-release files
 * the engine has collected, and turns the package list into dependencies. All the work happens in
 * prepareFileTypeAnalyzer. It picks the distribution name and version from os-release or
 * debian_version. It then passes each dpkg available file to DebianPackageParser under an
 * ecosystem such as "ubuntu:22.04" and removes that file from the engine. If no such file was
 * collected, it scans the installed packages instead. The distroName field carries the chosen name
 * between these steps.
 */
package cn.nornerio.codecheck.analyzer;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.codecheck.utils.DebianPackageParser;
import cn.nornerio.codecheck.utils.FileFilterBuilder;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.utils.Utils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebianAnalyzer extends AbstractFileTypeAnalyzer {
    private static final Logger LOGGER = LoggerFactory.getLogger(DebianAnalyzer.class);
    private static final AnalysisPhase analysisPhase = AnalysisPhase.PRE_INFORMATION_COLLECTION;
    /**
     * Matches files by name only, so any file called available is picked up; the dpkg
     * parent-directory check comes later, in prepareFileTypeAnalyzer.
     */
    private static final FileFilter debianFileFilter = (new FileFilterBuilder()).addNames("available").addNames("debian_version").addNames("os-release").build();
    /**
     * Instance state that is overwritten with "ubuntu" when os-release names Ubuntu; it is never
     * set back to "debian" on this instance.
     */
    private String distroName = "debian";

    @Override
    protected final FileFilter getFileFilter() {
        return debianFileFilter;
    }

    @Override
    protected void prepareFileTypeAnalyzer(Engine engine) {
        String version;
        if (isUbuntu(engine)) {
            version = getUbuntuVersion(engine);
            this.distroName = "ubuntu";
        } else {
            // Only the first collected debian_version file is read; if none exists, the version
            // stays empty, which later disables the command-line scan.
            List<Dependency> versionDependency = Stream.of(engine.getDependencies()).filter((dependency) -> dependency.getActualFilePath().endsWith("debian_version")).collect(Collectors.toList());
            version = Utils.isEmpty(versionDependency) ? "" : DebianPackageParser.readTrimmedFile(versionDependency.get(0).getActualFilePath());
        }

        // Copies the version into an effectively final local so the lambdas below can capture it.
        String finalVersion = version;
        // Keeps only available files directly inside a directory named dpkg, e.g.
        // /var/lib/dpkg/available; an available file elsewhere is neither parsed nor removed.
        List<Dependency> dependencySet = Stream.of(engine.getDependencies()).filter((d) -> {
            return d.getActualFilePath().endsWith("available") && (new File(d.getActualFilePath())).getParentFile().getName().equals("dpkg");
        }).collect(Collectors.toList());
        boolean isFindDpkgInfo = false;
        if (!Utils.isEmpty(dependencySet)) {
            dependencySet.stream().forEach((dependency) -> {
                // The ecosystem joins distro and version with a colon, e.g. "debian:12" or
                // "ubuntu:22.04"; an empty version gives "debian:".
                dependency.setEcosystem(this.distroName + ":" + finalVersion);
                if ((new File(dependency.getActualFilePath())).getParentFile().getName().equals("dpkg")) {
                    DebianPackageParser.parseDebianControlFile(dependency, engine, finalVersion);
                }

                // Removing from the engine is safe here because the loop walks the separately
                // collected list, not the engine's own collection.
                engine.removeDependency(dependency);
            });
            isFindDpkgInfo = true;
        }

        if (!isFindDpkgInfo) {
            try {
                // Without a version the command-line scan is skipped entirely. dpkg/apt list the
                // host's packages, so they are queried only when the host's own version file is scanned.
                if (Utils.isEmpty(version) || Stream.of(engine.getDependencies()).map(Dependency::getActualFilePath)
                        .noneMatch(p -> p.equals("/etc/debian_version") || p.equals("/etc/os-release"))) {
                    return;
                }

                // The scan writes into the engine's "tmpDir" entry; a missing entry throws, and
                // like any other failure this is only logged.
                DebianPackageParser.scanInstalledPackages(engine, engine.getTmpDepInfo().get("tmpDir").toString(), version, this.distroName);
            } catch (Exception e) {
                LOGGER.error("命令行获取依赖失败：{}", e.getMessage());
            }
        }

    }

    /**
     * Returns the VERSION_ID value with quotes removed, e.g. VERSION_ID="22.04" gives 22.04; an
     * unquoted value or one containing whitespace does not match the pattern.
     */
    private static String getUbuntuVersion(Engine engine) {
        List<Dependency> osRelease = Stream.of(engine.getDependencies()).filter((d) -> {
            return d.getActualFilePath().endsWith("os-release");
        }).collect(Collectors.toList());
        if (Utils.isEmpty(osRelease)) {
            return "";
        } else {
            String ubuntuVersion = "";
            Iterator<Dependency> iterator = osRelease.iterator();

            while(iterator.hasNext()) {
                Dependency file = iterator.next();

                try {
                    String content = FileUtils.readFileToString(file.getActualFile(), "UTF-8");
                    if (!Utils.isEmpty(content)) {
                        Matcher m = Pattern.compile("VERSION_ID=\"\\S*\"").matcher(content);

                        while(m.find()) {
                            // Every match overwrites the previous one, so the last VERSION_ID in a
                            // file wins; a version already found carries over to the next file.
                            ubuntuVersion = StringUtils.substringAfter(m.group(), "=").replaceAll("\"", "").trim();
                        }

                        // stops at the first readable file that yields no version
                        if (Utils.isEmpty(ubuntuVersion)) {
                            break;
                        }
                    }
                } catch (IOException e) {
                    LOGGER.error("读取os-release文件失败,原因：{}，文件路径：{}", e.getMessage(), file.getActualFilePath());
                }
            }

            return ubuntuVersion;
        }
    }

    /**
     * Reads the os-release files in order and checks whether the quoted NAME value is Ubuntu,
     * ignoring case.
     */
    private static boolean isUbuntu(Engine engine) {
        List<Dependency> osRelease = Stream.of(engine.getDependencies()).filter((d) -> {
            return d.getActualFilePath().endsWith("os-release");
        }).collect(Collectors.toList());
        if (Utils.isEmpty(osRelease)) {
            return false;
        } else {
            String ubuntu = null;
            Iterator<Dependency> iterator = osRelease.iterator();

            while(iterator.hasNext()) {
                Dependency file = iterator.next();

                try {
                    String content = FileUtils.readFileToString(file.getActualFile(), "UTF-8");
                    if (!Utils.isEmpty(content)) {
                        // The pattern has no line anchor and requires quotes with no whitespace
                        // inside, so NAME="Ubuntu" matches but a quoted name with spaces does not.
                        Matcher m = Pattern.compile("NAME=\"\\S*\"").matcher(content);

                        while(m.find()) {
                            ubuntu = StringUtils.substringAfter(m.group(), "=").replaceAll("\"", "").trim();
                        }

                        // Stops at the first file that yields a name, so later os-release files
                        // are not consulted.
                        if (Utils.isNotEmpty(ubuntu)) {
                            break;
                        }
                    }
                } catch (IOException e) {
                    LOGGER.error("读取available文件失败,原因：{}，文件路径：{}", e.getMessage(), file.getActualFilePath());
                }
            }

            if (Utils.isNotEmpty(ubuntu) && ubuntu.equalsIgnoreCase("Ubuntu")) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Empty because every collected file is handled once, up front, in prepareFileTypeAnalyzer.
     */
    @Override
    protected void analyzeDependency(Dependency dependency, Engine engine) {
    }

    @Override
    protected final String getAnalyzerEnabledSettingKey() {
        return "analyzer.debian.enabled";
    }

    @Override
    public String getName() {
        return "Debian Analyzer";
    }

    @Override
    public AnalysisPhase getAnalysisPhase() {
        return analysisPhase;
    }
}
