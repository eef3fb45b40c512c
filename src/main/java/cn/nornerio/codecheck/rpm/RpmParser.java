/*
 * Collects requirement names and versions from either an RPM requires list or a spec file, then
 * turns each distinct "name version" key into a CmakeDependency in the public requirements list.
 * The two-argument constructor sets the requires file and the one-argument constructor takes the
 * parent's actual file as the spec. The type given to parse must match the constructor used, since
 * the other file field stays null. A requirement with no version gets the placeholder
 * "fillWithDBLatestVersion", and read or parse errors are logged rather than thrown.
 */
package cn.nornerio.codecheck.rpm;

import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description RPM Parser
 */
public class RpmParser {

    private static final Logger LOGGER = LoggerFactory.getLogger(RpmParser.class);

    private File requiresFile;

    private File specFile;

    private Dependency parentDependency;

    /**
     * Keys are "name version" strings; because this is a set, a requirement listed twice yields
     * one CmakeDependency.
     */
    private Set<String> requirementKeys = new HashSet<>();

    /**
     * Filled by buildEntries in the iteration order of the key set, so the order of entries is not
     * defined.
     */
    public List<CmakeDependency> requirements = new ArrayList<>();

    /**
     * Matches sonames with an empty first parenthesis, such as "libz.so.1()(64bit)", which give
     * name "libz" and no version.
     */
    private static Pattern soRequirePattern = Pattern.compile("\\S+\\.so.*\\(\\)\\(\\S+\\)");

    /**
     * Matches symbol-versioned sonames, e.g. "libcrypto.so.10(OPENSSL_1.0.2_23)(64bit)", or
     * "libc.so.6(GLIBC_2.1)" without the arch part. The first parenthesis is split at its first
     * underscore, giving name "openssl" and version "1.0.2_23".
     */
    private static Pattern soRequireArchPattern = Pattern.compile("\\S+\\.so.*\\(\\S+\\)");

    /**
     * Separates name from version in each key and replaces operators and runs of whitespace while
     * splitting.
     */
    private static String SPACE = " ";

    public RpmParser(File requiresFile, Dependency parentDependency) {
        this.parentDependency = parentDependency;
        this.requiresFile = requiresFile;
    }

    public RpmParser(Dependency parentDependency) {
        this.parentDependency = parentDependency;
        this.specFile = parentDependency.getActualFile();
    }

    public final void parse(String extractMethodType) {
        if (extractMethodType.equals("spec")) {
            parseSpecFile();
        } else if (extractMethodType.equals("rpmPkg")) {
            parseRequiresFile();
        }
        // Runs after either parser; with an unrecognised type no keys were added and nothing is
        // built.
        buildEntries();
    }

    /**
     * Splits each key at its first space, so a name or a version holding a colon, such as
     * "perl(Thread::Queue)" or "32:4.19.0-5.oe1", stays whole.
     */
    private void buildEntries() {
        if (CollectionUtils.isEmpty(requirementKeys)) {
            return;
        }

        requirementKeys.forEach((dependencyKey) -> {
            String name = StringUtils.substringBefore(dependencyKey,SPACE);
            String version = StringUtils.substringAfter(dependencyKey,SPACE);
            requirements.add(new CmakeDependency(name, version));
        });
    }


    /**
     * Requirements holding "/" are file paths, such as "/bin/sh", and are skipped.
     */
    private void parseRequiresFile() {
        if (!requiresFile.exists()) {
            LOGGER.error("[RpmParser解析失败]，requires.txt文件不存在");
            return;
        }
        List<String> requiredDependencies;
        try {
            requiredDependencies = readLines(requiresFile);
            if (Utils.isEmpty(requiredDependencies)) {
                LOGGER.error("[RpmParser解析失败]，requires.txt文件内容为空，{}", requiresFile.getAbsolutePath());
                return;
            }
            for (String requirement : requiredDependencies) {
                String key = requirement.trim();
                String name = null;
                String version = null;
                if (!key.contains("/")) {
                    if (key.contains(".so")) {
                        //ex:libcrypto.so.10(OPENSSL_1.0.2_23)(64bit)
                        String soDependencyKey = null;
                        Matcher matcher = soRequirePattern.matcher(key);
                        // When several matches occur, the last one sets the name.
                        while (matcher.find()) {
                            soDependencyKey = matcher.group();
                            name = StringUtils.substringBefore(soDependencyKey,".so");
                        }
                        // Only when no empty-parenthesis form matched is the symbol-versioned form
                        // tried.
                        if (Utils.isEmpty(soDependencyKey)) {
                            matcher = soRequireArchPattern.matcher(key);
                            while (matcher.find()) {
                                soDependencyKey = StringUtils.substringAfter(matcher.group(), "(");
                                soDependencyKey = StringUtils.substringBefore(soDependencyKey, ")");
                                key = StringUtils.substringBefore(soDependencyKey,"_");
                                // The symbol prefix is lower-cased, so "OPENSSL" becomes
                                // "openssl".
                                name = key.toLowerCase();
                                version = StringUtils.substringAfter(soDependencyKey,"_");
                            }
                        }
                        // A soname without parentheses, e.g. "libc.so.6", gives the name before ".so".
                        if (name == null) {
                            name = StringUtils.substringBefore(key, ".so");
                        }
                    } else {
                        //ex:perl(Thread::Queue) >= 2.11
                        //ex:nspr = 32:4.19.0-5.oe1
                        key = key.replaceAll(">",SPACE);
                        key = key.replaceAll("=",SPACE);
                        key = key.replaceAll("<",SPACE);
                        // Operators become single spaces, so "perl(Thread::Queue) >= 2.11" gives
                        // name "perl(Thread::Queue)" and version "2.11", and "nspr =
                        // 32:4.19.0-5.oe1" gives version "32:4.19.0-5.oe1".
                        key = key.replaceAll("\\s+",SPACE);
                        name = StringUtils.substringBefore(key," ");
                        version = StringUtils.substringAfter(key," ");
                    }
                    if (Utils.isEmpty(version)) {
                        version = "fillWithDBLatestVersion";
                    }
                    // Adding to the set makes a requirement that repeats with the same name and
                    // version count once.
                    requirementKeys.add(name.trim()+SPACE+version.trim());
                }
            }
        } catch (Exception e) {
            // Keys gathered before the failing line are kept and still built.
            LOGGER.error("[RpmParser解析失败]，requires.txt文件解析出现错误，{}，原因：{}", requiresFile.getAbsolutePath(), e.getMessage());
        }
    }

    private void parseSpecFile() {
        if (!specFile.exists()) {
            LOGGER.error("[RpmParser解析失败]，spec文件不存在");
            return;
        }
        List<String> fileLines;
        fileLines = readLines(specFile);
        if (Utils.isEmpty(fileLines)) {
            LOGGER.error("[RpmParser解析失败]，spec文件内容为空，{}", specFile.getAbsolutePath());
            return;
        }
        try {
            for (String line : fileLines) {
                line = line.trim();
                // A line carrying a macro, a brace or a path is skipped whole, even when it also
                // lists plain requirements.
                if (line.contains("%") || line.contains("{") || line.contains("/")) {
                    //%_pkgdocdir、%{?_isa}
                    continue;
                }
                if (line.contains(">") || line.contains("=") || line.contains("<")) {
                    line = line.replaceAll("\\s*[>|=|<]{1,2}\\s*", "@");
                }
                if (line.contains("Requires") || line.contains("Requires(pre)") || line.contains("BuildRequires")) {
                    parseSpecRequires(StringUtils.substringAfter(line, ":").replaceAll(",",SPACE).replaceAll("\\s+", SPACE));
                }
            }
        } catch (Exception e) {
            LOGGER.error("[RpmParser解析失败]，spec文件解析出现错误，{}，原因：{}", specFile.getAbsolutePath(), e.getMessage());
        }
    }

    private void parseSpecRequires(String line) {
        if (Utils.isEmpty(line)) {
            return;
        }
        List<String> lines = Arrays.stream(line.split(SPACE)).collect(Collectors.toList());

        if (Utils.isEmpty(lines)) {
            return;
        }
        for (String subLine : lines) {
            String name = null;
            String version = null;
            // The leading space left after the colon produces an empty first token, which is
            // skipped here.
            if (Utils.isEmpty(subLine)) {
                continue;
            }
            if (subLine.contains("@")) {
                name = StringUtils.substringBefore(subLine, "@");
                version = StringUtils.substringAfter(subLine, "@");
            } else if (subLine.contains("pkgconfig")) {
                //ex:pkgconfig(libdw)
                String temp = StringUtils.substringAfter(subLine, "(");
                name = StringUtils.substringBefore(temp, ")");
                // The text after the last hyphen is dropped, so "pkgconfig(gtk+-3.0)" gives
                // "gtk+"; a name without a hyphen stays whole.
                name = StringUtils.substringBeforeLast(name, "-");
            } else {
                name = subLine;
            }

            if (Utils.isEmpty(version)) {
                version = "fillWithDBLatestVersion";
            }
            requirementKeys.add(name.trim()+SPACE+version.trim());
        }
    }

    /**
     * Splits on "\n" only, so a file with CRLF line ends keeps "\r" at each line end. On an
     * IOException it prints the stack trace and returns null.
     */
    private static List<String> readLines(File file) {
        try {
            String content = FileUtils.readFileToString(file, Charset.defaultCharset());
            return Arrays.stream(content.split("\n")).collect(Collectors.toList());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

}
