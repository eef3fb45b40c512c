/*
 * Collects Perl package names and versions from several text sources. parsePackageLog reads the
 * UTF-8 file at logFilePath, keeps lines ending in tar.gz, and maps each line's first token to its
 * last. buildPerlDependencies walks usedModules, finds each module's archive path in the map given
 * to the constructor, and splits the file name into a PerlPackage appended to packages. The static
 * readers scan an open reader for use statements or cpanfile requires lines and leave closing it
 * to the caller. Callers set logFilePath and usedModules directly before calling the methods that
 * read them.
 */
package cn.nornerio.codecheck.perl;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.utils.Utils;

import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * perl组件库分析
 *
 */
public class PerlDependencyParser {

    private static final Logger LOGGER = LoggerFactory.getLogger(PerlDependencyParser.class);

    /**
     * cpanfile 中的 requires 'Module', 'version'; 或 requires "Module" => "version";
     */
    private static final Pattern REQUIRES_PATTERN = Pattern.compile(
            "^\\s*requires\\s+['\"]([^'\"]+)['\"]\\s*(?:(?:,|=>)\\s*['\"]?([^'\";\\s]+))?");

    /**
     * 工程包含的包名集合
     */
    public List<PerlPackage> packages= Lists.newArrayList();
    /**
     * Read only by parsePackageLog, which opens it with UTF-8 decoding.
     */
    public String logFilePath;

    /**
     * Overwritten by each read that gets through the file, and returned as is by later calls that
     * fail.
     */
    private Map<String, String> parsedPackages;

    public Dependency dependency;
    /**
     * Set by the caller, for example from readUseStatements; buildPerlDependencies looks each name
     * up in moduleFiles.
     */
    public Set<String> usedModules;
    /**
     * Maps a module name to an archive path such as X/Foo-Bar-1.23.tar.gz, kept by reference from
     * the constructor.
     */
    private Map<String, String> moduleFiles;

    private Engine engine;

    /**
     * Stores all three arguments as given, without copying, so later changes to moduleFiles are
     * seen by buildPerlDependencies.
     */
    public PerlDependencyParser(Dependency dependency, Map<String, String> moduleFiles, Engine engine) {
        this.dependency=dependency;
        this.moduleFiles=moduleFiles;
        this.engine=engine;
    }

    /**
     * Leaves dependency, moduleFiles and engine null, and with moduleFiles null
     * buildPerlDependencies adds nothing.
     */
    public PerlDependencyParser() {

    }

    /**
     * 解析package.log中以tar.gz结尾的行，返回首列到末列的映射
     */
    public final Map<String, String> parsePackageLog() {
        // With no log path, or when reading fails, this returns whatever an earlier call stored,
        // which is null if there was none.
        try {
            if (logFilePath == null || "".equals(logFilePath)) {
                LOGGER.error("collectInfoToMap 方法异常，logFilePath 路径不存在");
            } else {
                File file = new File(logFilePath);

                InputStream inputStream = null;
                InputStreamReader reader = null;
                BufferedReader bufferedReader = null;

                try {
                    inputStream = new FileInputStream(file);
                    reader = new InputStreamReader(inputStream, "UTF-8");
                    bufferedReader = new BufferedReader(reader);
                    // parseLines gives null when the log has no tar.gz lines, so the result is
                    // then null rather than an empty map.
                    parsedPackages = parseLines(readTarballs(bufferedReader), new HashMap<>());
                } catch (UnsupportedEncodingException e) {
                    // Each read error only prints a stack trace; control then reaches the return
                    // below with parsedPackages unchanged.
                    e.printStackTrace();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Streams are closed innermost first; a failing close is printed and the
                    // remaining ones are still closed.
                    if (bufferedReader != null) {
                        try {
                            bufferedReader.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
            return parsedPackages;
        } catch (Exception e) {
            LOGGER.error("解析package.log文件失败：{}", logFilePath);
            return null;
        }
    }

    private static List<String> readTarballs(BufferedReader bufferedReader) throws IOException {
        List<String> lines = new ArrayList<>();
        String line;
        while ((line = bufferedReader.readLine()) != null) {
            String trimmed = line.trim();
            // The test runs on the trimmed line and is case sensitive, so a line ending in TAR.GZ
            // is skipped.
            if (trimmed.endsWith("tar.gz")) {
                lines.add(trimmed);
            }
        }
        return lines;
    }

    private static Map<String, String> parseLines(List<String> lines, Map<String, String> packages) {
        if (lines == null || lines.size() == 0) {
            return null;
        }
        for (String line : lines) {
            // Splits on single spaces. The first token is the key and the last is the tarball, so
            // "Moose 2.2011 E/ET/ETHER/Moose-2.2011.tar.gz" maps Moose to the path. A later line
            // with the same key replaces the earlier one.
            String[] arr = line.split(" ");
            packages.put(arr[0], arr[arr.length - 1]);
        }
        return packages;
    }

    /**
     * 构建perl的依赖
     *
     */
    public final void buildPerlDependencies() {
        try {
            // Does nothing unless both the used modules and the module-to-file map are non-empty.
            if (usedModules != null && usedModules.size() > 0 && moduleFiles != null && moduleFiles.size() > 0) {
                // Modules with no entry, or an empty path, in moduleFiles are skipped without a
                // message.
                usedModules.stream().forEach(moduleName -> {
                    String filePath = moduleFiles.get(moduleName);
                    if (Utils.isNotEmpty(filePath)) {
                        String[] fileNames = filePath.split("/");
                        // Only paths of exactly two segments are used. For
                        // "X/Foo-Bar-1.23.tar.gz", the last "-" gives "Foo-Bar", and the position
                        // before the last "t" (in "tar") ends the version "1.23".
                        if (fileNames != null && fileNames.length == 2) {
                            int dashIndex = fileNames[1].lastIndexOf("-");
                            int tIndex = fileNames[1].lastIndexOf("t");
                            // A file name with no "-" makes substring throw. The outer catch then
                            // ends the whole loop, so later modules are skipped.
                            String packageName = fileNames[1].substring(0, dashIndex);
                            // For Foo-Bar-1.23.tar.gz, dashIndex is 7 and tIndex is 13, so the
                            // version is substring(8, 12), which is 1.23.
                            String version = fileNames[1].substring(dashIndex + 1, tIndex - 1);
                            if (Utils.isNotEmpty(packageName) && Utils.isNotEmpty(version)) {
                                // packages is only appended to, so calling this twice adds every
                                // package a second time.
                                packages.add(new PerlPackage(packageName, version));
                            }
                        }
                    }
                });

            }
        } catch (Exception e) {
            LOGGER.info("perl构建依赖的方法buildPerlDependency失败，所在文件：{},错误信息：{}", dependency.getActualFile(),e.getMessage());
        }

    }

    /**
     * 读取以use开头的语句中的模块名
     */
    @SneakyThrows
    public static Set<String> readUseStatements(BufferedReader bufferedReader) {
        // An IOException from reading escapes unchecked through @SneakyThrows.
        Set<String> modules = new HashSet<>();
        String line;
        while ((line = bufferedReader.readLine()) != null) {
            String trimmed = line.trim();
            // Any line starting with "use" matches, including words like "useful". The second
            // space-separated token is cut at ";", so "use strict;" gives "strict" and "use POSIX
            // qw(floor);" gives "POSIX".
            if (trimmed.startsWith("use")) {
                // Splitting on one space means "use  strict;" with two spaces gives an empty
                // second token, which is then added as an empty name.
                String[] arr = trimmed.split(" ");
                if (arr.length >= 2) {
                    if (arr[1].contains(";")) {
                        modules.add(arr[1].substring(0, arr[1].indexOf(";")));
                    } else {

                        modules.add(arr[1]);
                    }
                }
            }
        }
        // The set removes repeats and keeps no order, and the reader is left open for the caller.
        return modules;
    }

    /**
     * 读取 cpanfile 中 requires 声明的模块及版本，未声明版本时为 fillWithDBLatestVersion
     */
    @SneakyThrows
    public static List<PerlPackage> readCpanfileRequires(BufferedReader bufferedReader) {
        List<PerlPackage> requires = new ArrayList<>();
        String line;
        while ((line = bufferedReader.readLine()) != null) {
            // The line must begin with requires, after optional spaces, followed by a quoted
            // module. So requires 'Moose', '2.2'; gives Moose and 2.2, and requires "JSON" =>
            // "4.0"; gives JSON and 4.0.
            Matcher matcher = REQUIRES_PATTERN.matcher(line);
            if (matcher.find()) {
                // Each matching line adds an entry, so a module required twice appears twice in
                // the list.
                requires.add(new PerlPackage(matcher.group(1), Utils.isNotEmpty(matcher.group(2)) ? matcher.group(2) : "fillWithDBLatestVersion"));
            }
        }
        return requires;
    }
}
