/*
 * Prepares dependency files for scanning by loading the text of recognised manifest and source
 * files into each Dependency, and later writing that text back to disk. loadDependencyContents
 * selects files by name ending and routes Groovy, R and JavaScript files to their own handlers,
 * while all other selected files are read whole. writeDependencyFiles records the temporary
 * directory and root file name in the engine's tmpDepInfo map and recreates every file whose
 * content is set. parseGradleVersion adds the build tool, its version and its executable path to
 * the same map from a Gradle wrapper configuration. Read and write failures are logged, not
 * thrown.
 */
package cn.nornerio.codecheck.utils;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.utils.Utils;
import cn.nornerio.common.vo.Settings;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DependencyFileProcessor {
    private static final Logger LOGGER = LoggerFactory.getLogger(DependencyFileProcessor.class);

    /**
     * 获取依赖项文件内容 将部分文件内容设置到依赖项中
     * @param engine 引擎
     */
    public static void loadDependencyContents(Engine engine) {
        Dependency[] dependencies = engine.getDependencies();
        // Entries are matched with endsWith, so a bare name such as "Podfile" also matches
        // "MyPodfile", and ".txt" and ".lock" already cover "conanfile.txt" and "Cargo.lock".
        List<String> suffix = Lists.newArrayList(".xml", ".gradle", ".properties", ".lock", ".json", ".txt", ".py",
                ".js", ".vbproj", ".csproj", "packages.config", ".nuspec", "go.mod", ".gemspec", ".podspec", "Podfile",
                "Podfile.lock", "Package.swift", ".groovy", ".R", ".r", "rebar.config", ".pm", "build.sbt", "Cargo.toml",
                "Cargo.lock", "available", "debian_version", "alpine-release", "installed", "Versions.kt", "Dependencies.kt",
                "build.gradle.kts", "deps.edn", "project.clj", "cpanfile","conanfile.txt","conanfile.py","WORKSPACE",
                "BUILD",".spec",".rpm");
        // Utils.isEmpty here covers both a null and a zero-length array, ending the call before
        // any dependency is touched.
        if (Utils.isEmpty(dependencies)) {
            return;
        }
        for (Dependency dependency : dependencies) {
            String fileName = dependency.getActualFile().getName();
            boolean isLoadContent = false;
            for (String key : suffix) {
                if (fileName.endsWith(key)) {
                    isLoadContent = true;
                    break;
                }
            }
            if (!isLoadContent) {
                continue;
            }
            // ".groovy" files may be removed from the engine when they hold no usable @Grab;
            // ".R"/".r" and ".js" files get their content through their own collectors.
            if (fileName.endsWith(".groovy")) {
                //Groovy 处理 Grab 依赖
                GroovyGrabProcessor.processGroovyDependency(dependency, engine);
            } else if (fileName.endsWith(".R") || fileName.endsWith(".r")) {
                RLibraryCollector.writeRLibraryContent(dependency, engine);
            } else if(fileName.endsWith(".js")){
                CommentHeaderReader.loadContent(dependency);
            }else {
                // getFileContent returns null when the read fails, which leaves the content empty
                // and makes writeDependencyFiles skip this dependency.
                dependency.setContent(getFileContent(dependency.getActualFile()));
            }
        }

    }

    /**
     * 将上传的依赖文件依次写入中间目录
     * @param engine 引擎
     */
    public static void writeDependencyFiles(Engine engine) {
        Dependency[] dependencies = engine.getDependencies();
        if (dependencies == null || dependencies.length == 0) {
            return;
        }
        // Only the first dependency's offline temp directory is recorded.
        String tmpDir = dependencies[0].offlineFileTmpDir();
        if (Utils.isNotEmpty(tmpDir)) {
            engine.getTmpDepInfo().put("tmpDir",tmpDir);
        }
        // 处理已采集的特征时不经过归档解压，以扫描根文件名作为 fileName
        if (engine.getRootFile() != null) {
            // putIfAbsent keeps any "fileName" that an earlier step placed in tmpDepInfo, using
            // the root file name only when none is present.
            engine.getTmpDepInfo().putIfAbsent("fileName", engine.getRootFile().getName());
        }
        for (Dependency dependency : dependencies) {
            // Only dependencies with non-empty content are written; all others are left as they
            // are on disk.
            if (Utils.isNotEmpty(dependency.getContent())) {
                try {
                    // The rewritten path is stored back on the dependency before its file is
                    // fetched, so on non-Windows hosts a backslash path is written under
                    // toLocalPath's base directory.
                    dependency.setActualFilePath(toLocalPath(dependency.getActualFilePath()));
                    File file = dependency.getActualFile();
                    File parentFile = file.getParentFile();
                    // The result of mkdirs is not checked; a failure shows up as an exception from
                    // the write and is logged below.
                    if (!parentFile.exists()) {
                        parentFile.mkdirs();
                    }
                    // Written in the platform default charset, the same charset getFileContent
                    // reads with.
                    FileUtils.writeStringToFile(file, dependency.getContent(), Charset.defaultCharset());
                } catch (Exception e) {
                    // Errors are logged per dependency, so one bad path does not stop the
                    // remaining files from being written.
                    LOGGER.error("{} 生成文件错误，原因：{}", dependency.getActualFilePath(), e.getMessage());
                }
            }
        }
    }

    /**
     * Reads the whole file into memory in the platform default charset and returns null, rather
     * than throwing, on an IOException.
     */
    public static String getFileContent(File file) {
        String content = null;
        try {
            content = FileUtils.readFileToString(file, Charset.defaultCharset());
        } catch (IOException e) {
            LOGGER.error("{} 获取文件内容失败，原因：{}", file.getAbsolutePath(), e.getMessage());
        }
        return content;
    }

    /**
     * Null or empty input yields null. On Windows, or when there is no backslash, the path is
     * returned unchanged; otherwise backslashes become slashes and a fixed base directory is
     * prefixed, so "a\b.xml" becomes that directory plus "a/b.xml".
     */
    public static String toLocalPath(String path){
        if(Utils.isEmpty(path)){
            return null;
        }
        if(!OsUtils.isWindows() && path.indexOf("\\")!=-1){
            path = "/home/file/featurefile/" + path.replace("\\", "/");
        }
        return path;
    }

    /**
     * 获取gradle构建路径和版本号
     * @param file gradle wrapper配置文件
     * @param engine 引擎
     */
    public static void parseGradleVersion(File file, Engine engine) {
        try {
            List<String> list = FileUtils.readLines(file);
            if (Utils.isNotEmpty(list)) {
                list.stream().forEach(line -> {
                    // Each matching line is processed in turn; when several qualify, the last
                    // valid version overwrites the earlier map entries.
                    if (line.trim().startsWith("distributionUrl")) {
                        // First form: a URL ending in "gradle-bin/6.8/gradle" splits to
                        // "6.8/gradle", and the first path segment "6.8" is the version.
                        String[] t = line.split("gradle-bin/|gradle-bin\\\\");
                        String gradleVersion = t[t.length - 1].split("/|\\\\")[0];
                        if (!gradleVersion.matches("^[0-9.]+$")) {
                            // Second form: "...gradle-bin-6.8.zip" captures "6.8", because the
                            // greedy group gives back ".zip" for the trailing match.
                            Pattern pattern = Pattern.compile("\\s*\\S*gradle-bin-\\s*(\\S*)\\s*.zip");
                            Matcher matcher = pattern.matcher(line);
                            if (matcher.find()) {
                                gradleVersion = matcher.group(1);
                            } else {
                                gradleVersion = null;
                            }
                        }
                        if (Utils.isEmpty(gradleVersion)) {
                            // Fallback: for "dists/gradle-7.4-bin.zip" neither form matches, the
                            // last path segment "gradle-7.4-bin.zip" splits on "-", and the first
                            // all-numeric piece "7.4" is taken.
                            gradleVersion = line.split("/|\\\\")[line.split("/|\\\\").length - 1];
                            String[] gr = gradleVersion.split("-");
                            for (int i = 0; i < gr.length; i++) {
                                if (gr[i].matches("^[0-9.]+$")) {
                                    gradleVersion = gr[i];
                                    break;
                                }
                            }
                        }
                        // The three keys are set together, and only when the version is digits and
                        // dots; otherwise the map is left unchanged for this line.
                        if (Utils.isNotEmpty(gradleVersion) && gradleVersion.matches("^[0-9.]+$")) {
                            engine.getTmpDepInfo().put("build", "gradle");
                            engine.getTmpDepInfo().put("buildVersion", gradleVersion);
                            // No separator is inserted after the "gradle.dir" setting, so version
                            // "7.4" yields the setting followed directly by "7.4/bin/gradle".
                            engine.getTmpDepInfo().put("buildPath", new Settings().getString("gradle.dir") + gradleVersion + File.separator + "bin" + File.separator + "gradle");
                        }
                    }
                });
            }
        } catch (IOException e) {
            LOGGER.error("获取gradle版本路径异常：{}", e.getMessage());
        }
    }
}
