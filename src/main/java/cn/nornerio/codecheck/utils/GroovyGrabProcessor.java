/*
 * Finds @Grab annotations in Groovy scripts, turns them into Maven coordinates, and stores them as
 * tagged lines in the dependency's content, which loadGroovyImports can later read back into the
 * engine. collectGrabArtifacts fills the engine's groovyImportSet and groovyImportMap, and
 * processGroovyDependency serialises and then clears both, so the engine collections carry one
 * script's results at a time. A script with no usable @Grab yields no content and, unless it is a
 * component, is removed from the engine.
 */
package cn.nornerio.codecheck.utils;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.common.data.nexus.MavenArtifact;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroovyGrabProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(GroovyGrabProcessor.class);

    /** 匹配@Grab注解的正则表达式 */
    private static final Pattern GRAB_PATTERN = Pattern.compile("^@Grab\\s*\\((.*)\\)");

    /**
     * 处理Groovy依赖项
     */
    public static void processGroovyDependency(Dependency dependency, Engine engine) {
        // The header line is the baseline; comparing lengths later shows whether any import line
        // was appended.
        String scaContent = "isSecondProcess\n";
        int defaultContentLength = scaContent.length();
        collectGrabArtifacts(dependency.getActualFile(), engine);
        // 获取依赖库包的maven坐标信息
        for (MavenArtifact mavenArtifact : engine.getGroovyImportSet()) {
            String importMavenInfo = mavenArtifact.getGroupId() + ":" + mavenArtifact.getArtifactId() + ":" + mavenArtifact.getVersion();
            scaContent += "groovyImportSet@" + importMavenInfo + "\n";
        }
        // 将导入映射（坐标与文件路径）添加到内容中
        for (Map.Entry<String, String> entry : engine.getGroovyImportMap().entrySet()) {
            // Lines take the form "groovyImportMap@coordinates::absolute path", and
            // loadGroovyImports splits them on "::".
            String importClassInfo = String.format("%s::%s", entry.getKey(), entry.getValue());
            scaContent += "groovyImportMap@" + importClassInfo + "\n";
        }
        // Clearing here keeps this script's imports out of the output for the next Groovy
        // dependency.
        engine.getGroovyImportSet().clear();
        engine.getGroovyImportMap().clear();

        if (scaContent.length() <= defaultContentLength) {
            // 如果内容长度小于等于默认长度，且依赖不是组件，则移除依赖项
            if (!dependency.isComponent()) {
                engine.removeDependency(dependency);
            }
        } else {
            //设置依赖项内容
            dependency.setContent(scaContent);
        }
    }


    /**
     * 加载导入的Groovy依赖项并添加到引擎中
     */
    public static void loadGroovyImports(Engine engine, File dependencyFile) {
        List<String> lines;
        try {
            lines = FileUtils.readLines(dependencyFile, "utf-8");
            // 加载 groovyImportSet 信息
            List<String> importSetLines = lines.stream().filter((item) -> (item.startsWith("groovyImportSet@"))).collect(Collectors.toList());
            importSetLines.stream().forEach((importSetLine) -> {
                importSetLine = importSetLine.replace("groovyImportSet@", "");
                // Each line is split on ":" into group, artifact and version, so it needs at least
                // three fields.
                engine.addGroovyImportSet(new MavenArtifact(importSetLine.split(":")[0], importSetLine.split(":")[1], importSetLine.split(":")[2]));
            });
            // 加载 groovyImportMap 信息
            List<String> importMapLines;

            if (!Utils.isEmpty(importMapLines = lines.stream().filter((item) -> (item.startsWith("groovyImportMap@"))).collect(Collectors.toList()))) {
                importMapLines.stream().forEach((importMapLine) -> {
                    importMapLine = importMapLine.replace("groovyImportMap@", "");
                    // Keys and values are trimmed, and putIfAbsent keeps the path already mapped
                    // to the same coordinates.
                    engine.getGroovyImportMap().putIfAbsent(importMapLine.split("::")[0].trim(), importMapLine.split("::")[1].trim());
                });
            }
        } catch (IOException ex) {
            LOGGER.error("读取文件错误：{}，原因：{}", dependencyFile.getAbsolutePath(), ex.getMessage());
        }
    }


    /**
     * 收集@Grab注解的依赖库包信息
     */
    public static void collectGrabArtifacts(File dependencyFile, Engine engine) {
        List<String> lines;
        try {
            lines = FileUtils.readLines(dependencyFile, "utf-8");
            lines.stream().forEach((line) -> {
                Matcher matcher = GRAB_PATTERN.matcher(line.trim());
                if (matcher.find()) {
                    String arguments = matcher.group(1);
                    // Quoted form: quotes are stripped and the text split on ":", so
                    // "'org.x:lib:1.2'" gives org.x, lib and 1.2, and "'org.x:lib'" gets the
                    // placeholder version.
                    if (arguments.startsWith("'") || arguments.startsWith("\"")) {
                        MavenArtifact mavenArtifact;
                        String[] infoSegments = arguments.replace("\'", "").replace("\"", "").split(":");
                        if (infoSegments.length >= 3) {
                            mavenArtifact = new MavenArtifact(infoSegments[0].trim(), infoSegments[1].trim(), infoSegments[2].trim());
                        } else if (infoSegments.length == 2) {
                            mavenArtifact = new MavenArtifact(infoSegments[0], infoSegments[1], "fillWithDBLatestVersion");
                        } else {
                            // Returning from the lambda skips only this line; the remaining lines
                            // are still scanned.
                            return;
                        }
                        addArtifact(dependencyFile, engine, mavenArtifact);
                    } else if (arguments.contains("group=")) {
                        String groupId = extractGrabAttribute(arguments, "group");
                        String artifactId = extractGrabAttribute(arguments, "module");
                        String version = extractGrabAttribute(arguments, "version");
                        addArtifact(dependencyFile, engine, new MavenArtifact(groupId, artifactId, version));
                    }
                }
            });
        } catch (IOException ex) {
            LOGGER.error("读取文件错误，文件：{}，原因：{}", dependencyFile.getAbsolutePath(), ex.getMessage());
        }
    }

    private static void addArtifact(File dependencyFile, Engine engine, MavenArtifact artifact) {
        // 版本号为范围时改用数据库最新版本占位
        if (artifact.getVersion().contains(",")) {
            artifact.setVersion("fillWithDBLatestVersion");
        }
        String artifactCoordinates = artifact.getGroupId() + ":" + artifact.getArtifactId() + ":" + artifact.getVersion();
        // For identical coordinates the first script's path is kept in the map, while the set also
        // receives the artifact.
        engine.getGroovyImportMap().putIfAbsent(artifactCoordinates, dependencyFile.getAbsolutePath());
        engine.addGroovyImportSet(artifact);
    }

    /**
     * @param arguments @Grab注解的字符串参数
     * @param key       要提取的属性键
     */
    private static String extractGrabAttribute(String arguments, String key) {
        // The value must be quoted and free of quotes and whitespace, so for "group='org.x',
        // module='lib'" the key "module" yields "lib".
        Pattern attributePattern = Pattern.compile(key + "\\s*=\\s*['\"]\\s*([^'\"\\s]+)['\"]");
        Matcher matcher = attributePattern.matcher(arguments);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return "fillWithDBLatestVersion";
    }
}
