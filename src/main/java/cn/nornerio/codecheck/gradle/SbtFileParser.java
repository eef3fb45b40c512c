/*
 * Parses sbt build lines into Maven-style coordinates and an optional project tree. The
 * constructor trims lines, drops comments and records val name-to-value pairs. parseDependencies
 * then matches a caller-given regex on each kept line and appends one MavenDependencyBuilder per
 * match, reading unquoted versions from the vals. buildRootNode reads organization, name and
 * version through getValue and copies the collected dependencies under a new root. It must
 * therefore follow every parseDependencies call whose results it should include. All state lives
 * in the instance and is never reset.
 */
package cn.nornerio.codecheck.gradle;

import cn.nornerio.common.data.nexus.GradleNode;
import cn.nornerio.common.utils.Utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.concurrent.NotThreadSafe;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each parseDependencies call appends to the same dependencies list, so running overlapping
 * patterns twice adds duplicates.
 */
@NotThreadSafe
public class SbtFileParser {
    private static final Logger LOGGER = LoggerFactory.getLogger(SbtFileParser.class);
    // 存储有效元素
    private List<String> lines = Lists.newArrayList();
    // 存储所有分析到的依赖
    public List<MavenDependencyBuilder> dependencies = new ArrayList<>();
    // 存储 val 变量定义
    private Map<String, String> variables = Maps.newHashMap();

    /**
     * Null until buildRootNode finds both organization and name; each successful call replaces it
     * with a new node.
     */
    public GradleNode rootNode;

    /**
     * Lines are filtered and val definitions recorded once here, so getValue and parseDependencies
     * only ever see the trimmed, comment-free lines.
     */
    public SbtFileParser(List<String> lines) {
        this.parseLines(lines);
    }

    /**
     * 处理文件行集合
     *
     * @param fileLines 输入集合
     */
    private void parseLines(List<String> fileLines) {
        for (String line : fileLines) {
            // Trimming comes first, so indented comment lines and lines holding only spaces are
            // dropped too.
            String l = line.trim();
            // 排除无意义行
            if (Utils.isEmpty(l) || l.startsWith("//")) {
                continue;
            }
            // 去除行尾注释
            if (l.contains("//")) {
                // Cuts at the first "//" anywhere on the line, inside quotes or not.
                int idx = l.indexOf("//");
                l = l.substring(0, idx).trim();
            }
            // val 表达式提取
            if (l.startsWith("val ")) {
                try {
                    // "val v = \"1.0\"" is split on "=" into key "v" and value "1.0"; a val line
                    // without "=" throws on split[1] and is only logged.
                    String[] split = StringUtils.split(l.replace("val", ""), "=");
                    // cleanValue keeps the text inside the outer quotes, so val v = "1.0" stores v
                    // as 1.0. An unquoted value such as val w = v stores w as v and is not
                    // resolved further. A repeated name overwrites the earlier entry.
                    variables.put(split[0].trim(), cleanValue(split[1]).trim());
                } catch (Exception e) {
                    LOGGER.error("parse var {} err:{}", l, e.getMessage());
                }
            }
            // val lines are kept in lines too, after their variable is recorded.
            lines.add(l);
        }
    }

    /**
     * 构建项目节点
     */
    public final void buildRootNode() {
        // getValue gives "" for an absent key and null for an unquoted value naming no val, and
        // isEmpty treats both as missing.
        String groupName = getValue("organization");
        String artifactId = getValue("name");
        // Without both organization and name, rootNode stays null; a missing version alone falls
        // back to "unknown".
        if (StringUtils.isEmpty(groupName) || StringUtils.isEmpty(artifactId)) {
            return;
        }
        String version = getValue("version");
        if (StringUtils.isEmpty(version)) {
            version = "unknown";
        }
        // The root and every child are tagged MAVEN.
        rootNode = new GradleNode(groupName, artifactId, version, "MAVEN");
        // Children are taken from dependencies as they stand, so parseDependencies must run first
        // or the root has no children.
        this.dependencies.forEach(buildNode -> {
            // Each builder becomes a child in list order, with no deduplication, so repeated
            // entries give repeated children.
            rootNode.addChildNode(new GradleNode(buildNode.groupName, buildNode.artifactId, buildNode.version, "MAVEN"));
        });
    }

    /**
     * 识别变量定义表达式
     * organization := "com.example"
     * name := "sample"
     * version := "1.0.0"
     *
     * @param key 变量名称
     * @return 变量实际值
     */
    public final String getValue(String key) {
        // Returns "" when no line defines the key.
        String variable = "";
        // The first line that starts with the key and is followed by := decides the value; later
        // definitions are ignored.
        for (String line : lines) {
            if (line.startsWith(key)) {
                // Skips lines where the key is only a prefix, e.g. "nameX := a" when looking up
                // "name", since "X" comes before ":=".
                if (!line.substring(key.length()).trim().startsWith(":=")) {
                    continue;
                }
                // ':', '=' and ',' are stripped everywhere; a quoted value is returned without
                // quotes, an unquoted one is looked up in the val variables and is null if
                // undefined.
                String rst = line.substring(key.length()).replaceAll("[:=,]", "").trim();
                // The quote test looks at the whole line. For example, name := "demo" gives demo,
                // while name := projName looks up the val projName.
                if (line.contains("\"")) {
                    variable = rst.replace("\"", "");
                } else {
                    variable = variables.get(rst);
                }
                break;
            }
        }
        return variable;
    }


    /**
     * 提取 lines 中的有效依赖到 dependencies 中
     *
     * @param gav          构造语句匹配正则
     * @param scalaVersion 追加到 artifactId 后的后缀，为空时不追加
     */
    public final void parseDependencies(String gav, String scalaVersion) {
        // gav is compiled on every call, and an invalid pattern throws PatternSyntaxException out
        // of this method before any line is read.
        Pattern mavenRegularExpression = Pattern.compile(gav);
        lines.forEach(e -> {
            // 处理 识别行排除规则
            if (StringUtils.isEmpty(scalaVersion) && e.contains("\"test\"")) {
                return;
            }
            if (StringUtils.isNotEmpty(scalaVersion) && e.contains("\"test\"")) {
                return;
            }
            // 依赖实际语句
            String gavTmp = "";
            // find moves left to right over non-overlapping matches, so a line holding two matches
            // adds two entries.
            final Matcher matcher = mavenRegularExpression.matcher(e);
            // Each match on a line is one dependency; without a suffix the "%%" form is left to
            // the call that has one.
            while (matcher.find()) {
                gavTmp = matcher.group();
                if (StringUtils.isEmpty(scalaVersion) && gavTmp.contains("%%")) {
                    continue;
                }
                if (StringUtils.isNotEmpty(gavTmp)) {
                    try {
                        // StringUtils.split merges adjacent separators, so "%%" splits like "%";
                        // "\"org\" % \"lib\" % \"1.0\"" gives org, lib, 1.0, and with suffix "2.13"
                        // the artifact becomes "lib_2.13". Fewer than three parts throws, and the line
                        // is only logged.
                        String[] tmp = StringUtils.split(gavTmp, "%");
                        // 获取 groupName
                        String groupName = cleanValue(tmp[0]);
                        // 获取 artifactId，scalaVersion 非空时以 "_" 拼接
                        String artifactId = cleanValue(tmp[1]) + (StringUtils.isEmpty(scalaVersion) ? "" : ("_" + scalaVersion));
                        // 获取version，特殊版本格式去 KV 中查找
                        String versionKey = tmp[2];
                        String version;
                        // An unquoted version is read as a val name; an undefined name gives null and
                        // the entry is dropped with a logged error.
                        if (!versionKey.contains("\"")) {
                            // With no quotes, cleanValue only turns commas and ')' into spaces, so
                            // " akkaVersion)" becomes akkaVersion, which is then looked up.
                            String variableKey = cleanValue(versionKey);
                            version = variables.get(variableKey);
                        } else {
                            // The text up to the first quote and from the last quote onward is
                            // replaced, so ' "1.0")' becomes 1.0.
                            version = cleanValue(versionKey);
                        }
                        if (StringUtils.isEmpty(version)) {
                            throw new Exception("解析版本失败");
                        }
                        // Only entries with a non-empty version reach the list; group and artifact
                        // are not checked for emptiness.
                        this.dependencies.add(new MavenDependencyBuilder(groupName, artifactId, version));
                    } catch (Exception e1) {
                        LOGGER.error("parseGav {} err:{}", gavTmp, e1.getMessage());
                    }
                }
            }
        });
    }

    /**
     * 去除字符串中的符号
     *
     * @param value 去除值
     * @return 去除符号后的值
     */
    private static String cleanValue(String value) {
        // Quotes, commas and ')' become spaces, as does any text before the first quote or after
        // the last, so Seq("org" gives org and "1.0") gives 1.0; only the ends are trimmed, so
        // inner spaces remain.
        return value.replaceAll("^[^\"]*\"|\"[^\"]*$|[\",)]", " ").trim();
    }
}
