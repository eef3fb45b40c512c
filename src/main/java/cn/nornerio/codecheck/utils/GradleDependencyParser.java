/*
 * Turns Gradle text into dependency data. parseTree builds a GradleNode tree from the
 * compileClasspath section of the printed dependency report, taking each line's tree-drawing
 * indent divided by five as its depth. parseArtifacts and parseKotlinArtifacts scan the
 * dependencies block of a build.gradle or build.gradle.kts with regular expressions for group,
 * name and version. parseDependencySets collects dependencySet entries, and parseGradleFile turns
 * npm(...) declarations of a Kotlin script into child nodes plus virtual Dependency records
 * gathered in the dependencies field. injectRepositories rewrites a build file so the given Maven
 * URLs sit inside a repositories block. The inherited lines list and lineIndex cursor are shared
 * parse state; nodesByName and dependencySetMap must be filled from outside for parseArtifacts to
 * resolve indirect forms, and inDependencySet keeps its value across parseDependencySets calls.
 */
package cn.nornerio.codecheck.utils;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.common.data.nexus.GradleNode;
import cn.nornerio.common.data.nexus.MavenArtifact;
import cn.nornerio.common.dependency.Confidence;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.dependency.EvidenceType;
import cn.nornerio.common.dependency.naming.PackageURL;
import cn.nornerio.common.dependency.naming.PackageURLBuilder;
import cn.nornerio.common.dependency.naming.PurlIdentifier;
import cn.nornerio.common.nornerio.model.ErrLog;
import cn.nornerio.common.utils.Checksum;
import cn.nornerio.common.utils.Utils;

import com.github.packageurl.MalformedPackageURLException;

import fr.dutra.tools.maven.deptree.core.AbstractLineBasedParser;
import fr.dutra.tools.maven.deptree.core.Node;
import fr.dutra.tools.maven.deptree.core.ParseException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * gradle 解析
 */
public class GradleDependencyParser extends AbstractLineBasedParser {

    /**
     * 从 build.gradle.kts 中解析出的 npm 依赖集合
     */
    public Set<Dependency> dependencies = new HashSet();

    /**
     * 根据gradle文件获取的所有依赖节点，map<name,node>
     */
    public Map<String, GradleNode> nodesByName;

    /**
     * dependencySet 中的依赖版本，key 为 group:name
     */
    public Map<String, String> dependencySetMap;
    /**
     * 是否是dependencySet里的内容，默认为false
     */
    private boolean inDependencySet = false;

    private final static Logger LOGGER = LoggerFactory.getLogger(GradleDependencyParser.class);


    @SneakyThrows
    public final GradleNode parseTree(Reader reader) {
        try {
            lines = splitLines(reader);
        } catch (IOException e) {
            throw new ParseException(e);
        }
        if (lines.isEmpty()) {
            return null;
        }
        //伪根节点，格式：groupId:artifactId:packaging:version
        lines.add(0, "org.example.sca.data:example-sca-data:pom:0.1.0");

        // The fake root added above has no indent, so readNode treats it as level 0 and every
        // report line becomes its descendant. "+--- a:b:1.0" has indent 5, so 5 / 5 = 1 > 0 makes
        // it a child; "|    \--- c:d:2.0" has indent 10, which is level 2.
        GradleNode root = readNode(0);
        //释放掉无关内容
        root.setGroupId(null);
        root.setArtifactId(null);
        root.setVersion(null);
        root.setPackaging(null);
        // The returned fake root carries no coordinates, only the real entries as its children.
        return root;
    }

    /**
     * 将gradle输出的树形字符串拆分，转变为列表
     *
     * @param reader gradle输出的树形字符串
     * @return 拆分好的列表
     */
    @Override
    protected List<String> splitLines(Reader reader) throws IOException {
        BufferedReader r;
        if (reader instanceof BufferedReader) {
            r = (BufferedReader) reader;
        } else {
            r = new BufferedReader(reader);
        }
        List<String> lines = new ArrayList();
        String line;
        // Lines before the one starting with compileClasspath are skipped, and that header itself
        // is not kept. Collection then stops at the first empty line or at the end of input.
        boolean start = false;
        while ((line = r.readLine()) != null && (!start || !Utils.isEmpty(line))) {
            if (start) {
                lines.add(line);
            }
            if (line.startsWith("compileClasspath")) {
                start = true;
            }
        }
        return lines;
    }

    /**
     * 读取单个节点及其子节点，如：
     * `--- org.apache.commons:commons-lang3:3.8.1 -> 3.12.0
     * - org.slf4j:slf4j-api:1.7.25 -> 1.7.30 (*)
     * - org.junit:junit-bom:5.8.2 FAILED
     * - xxx.xx.xxx1:xxx1:xxx1 -> xxx.xx.xxx1:xxx1:xxx1-whatever
     * - ...
     * - ...
     */
    private GradleNode readNode(final int level) {
        // Reads the line at lineIndex as one node, then recursively reads each following
        // deeper-indented line as its child. This advances the shared lineIndex so that lines are
        // consumed in order, each once.
        String line = lines.get(lineIndex);
        String artifact;
        // Lines marked as an active project artifact are handed to the inherited
        // extractActiveProjectArtifact. All other lines just lose their tree-drawing prefix, as
        // measured by indentOf.
        if (line.contains("active project artifact:")) {
            artifact = extractActiveProjectArtifact();
        } else {
            artifact = line.substring(indentOf(line));
        }
        // 被替换为其他模块时（如 log4j:log4j:1.2.17 -> org.slf4j:log4j-over-slf4j:1.7.36）取替换后的模块
        if (StringUtils.substringAfter(artifact, "->").contains(":")) {
            // A version-only replacement such as "a:b:1.0 -> 2.0" has no colon after the arrow.
            // The whole text is therefore kept here, and the arrow is resolved later from the
            // version part.
            artifact = StringUtils.substringAfter(artifact, "->").trim();
        }

        // 按冒号手动分割
        String groupId = null;
        String artifactId = null;
        String versionSpec = null;
        String scope = null;
        String packageType = null;
        String classifier = null;
        String extra = null;
        // 为 true 时只跳过当前节点，其子节点仍需读取
        boolean ignored = false;

        // Splits on colons only, so spaces stay inside tokens. "org.a:b:1.0 -> 2.0 (*)" gives
        // three parts, the last being "1.0 -> 2.0 (*)", and "project :app" gives "project " and
        // "app". Text after the last colon becomes a part only if it is non-empty.
        List<String> parts = new ArrayList<>(7);
        int start = 0;
        boolean inToken = false;

        int i;
        for (i = 0; i < artifact.length(); i++) {
            char c = artifact.charAt(i);
            if (c == ':') {
                parts.add(artifact.substring(start, i));
                inToken = false;
            } else if (!inToken) {
                start = i;
                inToken = true;
            }
        }
        if (inToken) {
            parts.add(artifact.substring(start, i));
        }

        // 根据令牌数量映射到正确的变量 (key:value)
        if (parts.size() == 2) {
            // project :project
            groupId = parts.get(0).trim();
            // The group is trimmed because the token before the colon keeps its trailing space. A
            // project entry keeps groupId "project" and gets the fixed version "unknown".
            if ("project".equals(groupId)) {
                artifactId = parts.get(1);
                if ("(*)".equals(artifactId.trim())) {
                    //多模块依赖的直接忽略
                    ignored = true;
                } else {
                    versionSpec = "unknown";
                }
            } else {
                // gav -- version conflict resolution
                String[] versionGroup = parts.get(1).split("->");
                // A two-part entry that is not a project is "group:name -> version" or, with no
                // version at all, "group:name" and its markers. "org.foo:bar -> 1.2" gives
                // artifactId "bar" and version "1.2"; "org.foo:bar FAILED" gives version "unknown".
                artifactId = StringUtils.substringBefore(versionGroup[0].trim(), " ");
                versionSpec = versionGroup.length > 1 ? versionGroup[1].trim()
                        : "unknown" + StringUtils.substringAfter(versionGroup[0].trim(), artifactId);
            }
        } else if (parts.size() == 3) {
            // The common group:name:version form. Any arrow, (*), (c) or FAILED marker is still
            // inside versionSpec and is stripped below.
            groupId = parts.get(0);
            artifactId = parts.get(1);
            versionSpec = parts.get(2);
        } else if (parts.size() == 4) {
            groupId = parts.get(0);
            artifactId = parts.get(1);
            scope = parts.get(2);
            versionSpec = parts.get(3);
        } else if (parts.size() == 5) {
            groupId = parts.get(0);
            artifactId = parts.get(1);
            scope = parts.get(2);
            versionSpec = parts.get(3);
            classifier = parts.get(4);
        } else if (parts.size() == 6) {
            groupId = parts.get(0);
            artifactId = parts.get(1);
            scope = parts.get(2);
            packageType = parts.get(3);
            versionSpec = parts.get(4);
            classifier = parts.get(5);
        } else  {
            // Fewer than two parts also land here, for example a line with no colon at all, as do
            // more than seven. The exception ends the whole parse.
            if (parts.size() != 7) {
                throw new IllegalStateException("令牌数量错误: " + parts.size() + " 对于 artifact: " + artifact);
            }

            groupId = parts.get(0);
            artifactId = parts.get(1);
            scope = parts.get(2);
            packageType = parts.get(3);
            versionSpec = parts.get(4);
            classifier = parts.get(5);
            extra = parts.get(6);
        }
        // An ignored node yields null, but its children are still read below so that lineIndex
        // moves past them. They are then dropped, because there is no node to attach them to.
        GradleNode root = null;
        if (!ignored) {
            // The markers are removed in this order so that only the resolved version remains.
            // "1.0 -> 2.0 (*)" becomes "2.0 (*)" and then "2.0"; "1.2 FAILED" becomes "1.2".
            String version = versionSpec;

            // remove " -> "
            if (version.contains("->")) {
                version = StringUtils.substringAfter(version, "->").trim();
            }
            // remove " (*)"
            if (version.contains("(*)")) {
                version = version.substring(0, version.indexOf("(*)")).trim();
            }
            // remove " (c)"（依赖约束，如 platform 中的版本约束）
            if (version.contains("(c)")) {
                version = version.substring(0, version.indexOf("(c)")).trim();
            }
            // remove " FAILED"
            if (version.contains("FAILED")) {
                version = version.substring(0, version.indexOf("FAILED")).trim();
            }
            boolean isFailed = false;
            //如果层级为1（直接依赖版本无法解析，但不影响间接依赖），需要设置isFailed参数
            if (1 == level && versionSpec.contains("FAILED")) {
                // The test uses the raw versionSpec, so the failed flag is set only for entries at
                // level 1. Deeper failed entries keep just their stripped version.
                isFailed = true;
            }
            //创建直接依赖或间接依赖节点
            root = new GradleNode(groupId, artifactId, packageType, classifier, version, scope, extra, false);
            root.setIsfailed(isFailed);
        }
        // Moving past this line before looking at the next one is what lets the recursive calls
        // below start on the first child.
        ++lineIndex;
        // 通过缩进关系添加子元素集合到父元素集合内
        while (lineIndex < lines.size() && (indentOf(lines.get(lineIndex)) / 5) > level) {
            // Each recursive call consumes its child's whole subtree, so the loop ends at the
            // first line of the same or a shallower depth. Under a level 1 node, a next line "+---
            // c:d:1" has indent 5, which is level 1, and returns control to the parent. A line
            // made only of prefix characters gives indentOf -1, and -1 / 5 is 0, which also ends
            // the loop.
            GradleNode child = readNode(level + 1);
            if (root != null && child != null) {
                root.addChildNode(child);
            }
        }
        return root;
    }

    /**
     * 用于计算缩进的函数
     *
     * @param s 上一次读取的那行依赖
     * @return 包含了上一行开头缩进字符的字符个数
     */
    private static int indentOf(String s) {
        // Counts the leading tree-drawing characters: space, backslash, plus, minus, bar and the
        // four other characters listed. Returns the position of the first character outside that
        // set, or -1 when there is none, as for an empty line.
        int i = 0;
        while (i < s.length()) {
            switch (s.charAt(i)) {
                case ' ':
                case '\\':
                case '+':
                case '-':
                case '|':
                case '³':
                case 'À':
                case 'Ã':
                case 'Ä':
                    i++;
                    break;
                default:
                    return i;
            }
        }
        return -1;
    }

    /**
     * 不支持，始终返回 null
     *
     * @param reader
     * @return
     */
    @Override
    public Node parse(Reader reader) {
        return null;
    }

    /**
     * 匹配字符串
     *
     * @param depLine
     * @return
     */
    private GradleNode parseDependencyLine(String depLine) {
        // Only lines starting with one of these keywords are read, so compileOnly and runtimeOnly
        // pass as prefixes, while lines starting with test do not. The strategies below are tried
        // in order and the first that yields a node wins. Each while loop keeps the last match on
        // the line.
        if (!depLine.startsWith("compile") && !depLine.startsWith("implementation") && !depLine.startsWith("runtime") &&
                !depLine.startsWith("api")) {
            return null;
        }
        String group = "";

        //匹配groupId:artifactId:version，如：compileOnly 'org.projectlombok:lombok:1.18.4'
        Pattern pattern1 = Pattern.compile("('\\S*:\\S*:\\S*'|\"\\S*:\\S*:\\S*\")");
        // For "compileOnly 'org.projectlombok:lombok:1.18.4'", the match splits into
        // org.projectlombok, lombok and 1.18.4 once the quotes are removed. Since each part may
        // itself contain colons, any fourth colon-separated part is dropped.
        Matcher matcher = pattern1.matcher(depLine);
        while (matcher.find()) {
            group = matcher.group();
        }
        if (Utils.isNotEmpty(group)) {
            String[] split = group.split(":");
            return new GradleNode(split[0].replace("'", "").replace("\"", "").trim(), split[1].replace("'", "").replace("\"", "").trim(), split[2].replace("'", "").replace("\"", "").trim());
        }
        //如：implementation group: 'org.springframework', name: 'spring-web', version: '5.2.18.RELEASE'
        Pattern pattern2 = Pattern.compile("group: '\\S*', name: '\\S*', version: '\\S*'");
        // Matches only single-quoted map notation with exactly this spacing. Each comma-separated
        // piece then loses its key, colon, spaces and quotes, so "name: 'spring-web'" gives
        // spring-web.
        matcher = pattern2.matcher(depLine);
        while (matcher.find()) {
            group = matcher.group();
        }
        if (Utils.isNotEmpty(group)) {
            String[] split = group.split(",");
            String groupId = split[0].replace("group", "").replace(":", "").replace(" ", "").replace("'", "").trim();
            String artifactId = split[1].replace("name", "").replace(":", "").replace(" ", "").replace("'", "").trim();
            String v = split[2].replace("version", "").replace(":", "").replace(" ", "").replace("'", "").trim();
            return new GradleNode(groupId, artifactId, v);
        }

        // lookupDependencySet returns a node whenever the map is non-empty and a group and name
        // can be pulled from the line, even if the map has no version for them. The dotted-name
        // step below is reached only when that fails.
        GradleNode root = lookupDependencySet(depLine);
        if (root != null) {
            return root;
        }

        // 针对含有dependencies.test...的情况处理，如：testImplementation deps.test.junit_jupiter，将提取结果赋值成：deps.test.junit_jupiter
        String pattern = "(\\S*\\.\\S*)";
        // Takes the last whitespace-free token containing a dot, and uses its text after the last
        // dot, minus any ")", as the key. "implementation(libs.foo)" is one token and gives "foo".
        // The result is whatever nodesByName holds for that key.
        Pattern pattern3 = Pattern.compile(pattern);
        matcher = pattern3.matcher(depLine);
        while (matcher.find()) {
            group = matcher.group();
        }
        if (Utils.isNotEmpty(group)) {
            // 如果nodesByName为空或者根本不存在
            if (null == nodesByName || nodesByName.size() == 0) {
                return null;
            }
            //获取最大的索引值，获取deps.test.junit_jupiter里的：junit_jupiter
            int index = group.lastIndexOf(".");
            String artifactId = group.substring(index + 1).replace(")", "").trim();
            return nodesByName.get(artifactId);
        }
        return null;
    }

    /**
     * 使用dependencySetMap对内容进行匹配
     *
     * @param depLine 依赖声明行，按 group:name 从 dependencySetMap 中查找版本
     */
    private GradleNode lookupDependencySet(String depLine) {

        if (Utils.isEmpty(depLine)) {
            return null;
        }
        LOGGER.debug("dependencySetMap：{}", dependencySetMap);
        // Nothing can be resolved without a filled dependencySetMap, so the method gives up before
        // looking at the line.
        if (null == dependencySetMap || dependencySetMap.size() == 0) {
            LOGGER.debug("dependencySetMap 的 size 为0或为null");
            return null;
        }
        String group = null;
        String name = null;
        String version = null;
        //提取depLine中的group和name，目的是为了拼接dependencySetMap的key，从dependencySetMap中获取version
        //匹配groupId:artifactId，如：'org.slf4j:slf4j-api'
        String pattern1 = "('\\S*:\\S*'|\"\\S*:\\S*\")";
        // For "implementation 'org.slf4j:slf4j-api'" the key is "org.slf4j:slf4j-api", and the
        // version is read from dependencySetMap under it.
        Pattern pattern2 = Pattern.compile(pattern1);
        Matcher cMatcher = pattern2.matcher(depLine);
        String compileL = null;
        while (cMatcher.find()) {
            compileL = cMatcher.group();
        }
        if (Utils.isNotEmpty(compileL)) {
            String[] split = compileL.split(":");
            group = split[0].replace("'", "").replace("\"", "").trim();
            name = split[1].replace("'", "").replace("\"", "").trim();

            String key = group + ":" + name;
            version = dependencySetMap.get(key);
        } else {
            //如：compile group: 'com.hankcs', name: 'hanlp', version:'portable-1.7.6'
            String pattern = "group: '\\S*', name: '\\S*'";
            Pattern pattern3 = Pattern.compile(pattern);
            cMatcher = pattern3.matcher(depLine);
            while (cMatcher.find()) {
                compileL = cMatcher.group();
            }
            if (Utils.isNotEmpty(compileL)) {
                String[] split = compileL.split(",");
                group = split[0].replace("group", "").replace(":", "").replace(" ", "").replace("'", "").trim();
                name = split[1].replace("name", "").replace(":", "").replace(" ", "").replace("'", "").trim();
                String key = group + ":" + name;
                version = dependencySetMap.get(key);
            }
        }
        // Because a missing version is replaced, a node is returned whenever group and name were
        // found. Null comes only from a line matching neither pattern.
        if (Utils.isEmpty(version)) {
            version = "unknown";
        }
        if (Utils.isNotEmpty(group) && Utils.isNotEmpty(name) && Utils.isNotEmpty(version)) {
            return new GradleNode(group, name, version);
        }
        return null;
    }

    /**
     * 截取文件
     * 将build.gradle的内容以依赖块为单位，读至list
     *
     * @param reader
     * @return
     */
    @SneakyThrows
    private static List<String> readDependencyBlock(BufferedReader reader) {
        // numDpBlock is the brace depth of the whole file and is updated after the start test. A
        // dependencies or dependencyManagement line therefore starts reading only at top level.
        // Lines starting with // are skipped before either count, so braces in them never count.
        // numDpblockEnd counts the kept lines only.
        List<String> res = new ArrayList<>();
        String line;
        //是否已开始读取依赖块，默认：false
        boolean readNode = false;
        //整个文件中 { 与 } 个数之差，默认：0
        int numDpBlock = 0;
        //依赖块中 { 与 } 个数之差，默认：0
        int numDpblockEnd = 0;

        while ((line = reader.readLine()) != null) {
            String lineTrim = line.trim();
            //过滤掉注释
            if (lineTrim.startsWith("//")) {
                continue;
            }
            //在顶层遇到 dependencies 或 dependencyManagement 时开始读取
            if ((lineTrim.startsWith("dependencies") || lineTrim.startsWith("dependencyManagement")) && numDpBlock == 0) {
                readNode = true;
            }
            //gradle文件中可以含有多个区块，存储总的符号个数
            numDpBlock += lineTrim.length() - lineTrim.replace("{", "").length() - (lineTrim.length() - lineTrim.replace("}", "").length());

            if (!readNode) {
                continue;
            }
            res.add(lineTrim);
            //gradle文件中可以含有多个区块，存储总的符号个数
            numDpblockEnd += lineTrim.length() - lineTrim.replace("{", "").length() - (lineTrim.length() - lineTrim.replace("}", "").length());
            //如果 全部存在 { } 的符号个数相等，则读取完毕
            if (numDpblockEnd == 0) {
                // For "dependencies {", "implementation 'a:b:1'", "}" the count goes 1, 1, 0, and
                // reading stops after the closing brace, which is kept. So only the first
                // top-level block is returned, as trimmed lines.
                break;
            }
        }
        return res;
    }

    /**
     * 读取所有行并去除每行首尾空白
     *
     * @param reader 文件内容
     * @return 去除首尾空白后的所有行
     */
    @SneakyThrows
    public static List<String> readTrimmedLines(BufferedReader reader) {
        String line;
        List<String> result = new ArrayList<String>();
        while ((line = reader.readLine()) != null) {
            result.add(line.trim());
        }
        return result;
    }

    /**
     * 过滤gradle中的直接依赖和间接依赖
     *
     * @param reader
     * @return
     */
    public final Set<MavenArtifact> parseArtifacts(BufferedReader reader) {
        // Overwrites the inherited lines list and keeps one MavenArtifact per line that
        // parseDependencyLine recognizes. nodesByName and dependencySetMap are read during this
        // call, so indirect forms resolve only if they were filled beforehand.
        Set<MavenArtifact> artifacts = new HashSet<>();
        //读取gradle文件，分割成List<String>
        lines = readDependencyBlock(reader);
        GradleNode item;
        //过滤List<String>只保留依赖关系
        for (String line : lines) {
            item = parseDependencyLine(line);
            if (null != item) {
                MavenArtifact artifact = new MavenArtifact(item.getGroupId(), item.getArtifactId(), item.getVersion());
                artifacts.add(artifact);
            }
        }
        return artifacts;
    }

    /**
     * 过滤kotlin的gradle中的直接依赖和间接依赖
     *
     * @param reader
     * @return
     */
    @SneakyThrows
    public final Set<MavenArtifact> parseKotlinArtifacts(BufferedReader reader) {
        // Unlike parseArtifacts, the lines come from every dependencies block of the script and
        // keep their indentation until trimmed here. npm and project entries are dropped by
        // parseKotlinDependency.
        Set<MavenArtifact> artifacts = new HashSet<>();
        //读取gradle文件，分割成列表
        lines = readKotlinDependencyBlock(reader);
        GradleNode node;
        //过滤 build.gradle只保留依赖关系
        for (String line : lines) {
            //readKotlinDependencyBlock 保留了行首缩进，去掉后再匹配
            node = parseKotlinDependency(line.trim());
            if (null != node) {
                MavenArtifact artifact = new MavenArtifact(node.getGroupId(), node.getArtifactId(), node.getVersion());
                artifacts.add(artifact);
            }
        }
        return artifacts;
    }

    /**
     * 获取dependencySet块内的依赖，如：
     * dependencySet(group: 'com.graphql-java-kickstart', version: '12.0.0') {
     * entry 'graphql-java-servlet'
     * entry 'graphql-kotlin-subscriptions-spring-client'
     * }
     *
     * @param reader
     * @return
     */
    public final Set<GradleNode> parseDependencySets(BufferedReader reader) {
        // Reads the same first top-level block as parseArtifacts into a local list, leaving the
        // lines field untouched. The state map carries the previous line, plus the current set's
        // group and version, from one parseDependencyEntry call to the next. For the block in the
        // Javadoc, the header yields nothing, and each entry yields a node with group
        // com.graphql-java-kickstart and version 12.0.0.
        Set<GradleNode> artifacts = new HashSet<>();
        List<String> lines = readDependencyBlock(reader);
        //保存当前的上一行
        Map<String, String> state = new HashMap<>();
        state.put("prior", null);
        GradleNode item;
        for (String line : lines) {
            item = parseDependencyEntry(line, state);
            if (null != item) {
                artifacts.add(item);
            }
        }
        return artifacts;
    }

    /**
     * Handles one trimmed line of the block. A dependencySet header stores its group and version
     * in state and returns null. Each following entry line becomes a node with that group and
     * version. Other dependency(...) lines are parsed as quoted group:name:version.
     * inDependencySet is cleared only when "}" directly follows an entry line, and it carries over
     * between calls.
     */
    private GradleNode parseDependencyEntry(String line, Map<String, String> state) {
        //如：dependencySet(group: 'com.graphql-java-kickstart', version: '12.0.0') {
        if ((line.startsWith("dependency") && !line.contains("dependencyManagement")) || line.startsWith("entry")) {
            // A header stores group and version from either the map form or a quoted two-part
            // form: dependencySet('org.slf4j:1.7.36') gives group org.slf4j and version 1.7.36. If
            // neither form matches, null is stored for both, and the following entries get null
            // group and version.
            if (line.contains("dependencySet")) {
                String dps = "";
                String group = null;
                String version = null;
                try {
                    String pattern = "group: '\\S*', version: '\\S*'";
                    Pattern pattern1 = Pattern.compile(pattern);
                    Matcher matcher = pattern1.matcher(line);
                    while (matcher.find()) {
                        dps = matcher.group();
                    }
                    if (Utils.isNotEmpty(dps)) {
                        String[] split = dps.split(",");
                        group = split[0].replace("group", "").replace(":", "").replace(" ", "").replace("'", "").trim();
                        version = split[1].replace("version", "").replace(":", "").replace(" ", "").replace("'", "").trim();
                    } else {
                        String pattern2 = "('\\S*:\\S*'|\"\\S*:\\S*\")";
                        Pattern pattern3 = Pattern.compile(pattern2);
                        matcher = pattern3.matcher(line);
                        while (matcher.find()) {
                            dps = matcher.group();
                        }
                        if (Utils.isNotEmpty(dps)) {
                            String[] split = dps.split(":");
                            group = split[0].replace("'", "").replace("\"", "").trim();
                            version = split[1].replace("'", "").replace("\"", "").trim();
                        }
                    }
                    state.put("dependencySet_groupId", group);
                    state.put("dependencySet_version", version);
                } catch (Exception e) {
                    // Failures are only printed; inDependencySet is set below even when the header
                    // could not be parsed.
                    e.printStackTrace();
                }
                inDependencySet = true;
                state.put("prior", line);
                return null;

            } else if (line.startsWith("entry") && inDependencySet) {
                // With the flag cleared, an entry line skips this branch and goes through the
                // quoted-triple match below instead.
                state.put("prior", line);
                String artifactId = null;
                String pattern = "('\\S*'|\"\\S*\")";
                Pattern pattern1 = Pattern.compile(pattern);
                Matcher matcher = pattern1.matcher(line);
                while (matcher.find()) {
                    // The last quoted token on the line is the artifact name; group and version
                    // come from the most recent header stored in state.
                    artifactId = matcher.group();
                }
                return new GradleNode(state.get("dependencySet_groupId"), artifactId.replace("'", "").replace("\"", "").trim(), state.get("dependencySet_version"));
            }
            state.put("prior", line);
            //如：dependency('graphql.kickstart:graphql-spring-boot-starter:12.0.0') {
            String compileL = "";
            String pattern2 = "('\\S*:\\S*:\\S*'|\"\\S*:\\S*:\\S*\")";
            Pattern pattern3 = Pattern.compile(pattern2);
            Matcher matcher1 = pattern3.matcher(line);
            while (matcher1.find()) {
                compileL = matcher1.group();
            }
            if (Utils.isNotEmpty(compileL)) {
                String[] split = compileL.split(":");
                return new GradleNode(split[0].replace("'", "").replace("\"", "").trim(), split[1].replace("'", "").replace("\"", "").trim(), split[2].replace("'", "").replace("\"", "").trim());
            }
            // The block's own "dependencies {" header also reaches here, because it starts with
            // dependency, and yields null since it holds no quoted triple.
            return null;
        }
        // A closing brace ends the set only when the line before it was an entry. Any line
        // reaching this point only updates prior.
        String priorLine = state.get("prior");
        //如：entry 'graphql-kotlin-subscriptions-spring-client'
        //如：}
        if (null != priorLine && priorLine.startsWith("entry") && line.equals("}")) {
            //dependencySet 块结束，设置inDependencySet为false，避免entry的逻辑对非dependencySet内的逻辑产生干扰
            inDependencySet = false;
        }
        state.put("prior", line);
        return null;
    }

    /**
     * 拼出repositories{}代码块
     */
    public static void injectRepositories(File gradle, BufferedReader reader, List<String> urls) {
        // The whole file is read from reader into list first and written once at the end through
        // writeLines. Each URL becomes a maven { url '...' } line indented by two tabs.
        try {
            String content = null;
            //声明一个 list 保存文件内容
            List<String> list = new ArrayList<>();
            //是否正在读取 repositories 块
            boolean inRepositories = false;
            //检测是否存在 repositories 块
            boolean isExist = false;
            //声明 左括号 计数器，默认：0
            int leftCount = 0;
            //声明 右括号 计数器，默认：0
            int rightCount = 0;
            List<String> repositObjs = new ArrayList<>();
            for (String e : urls) {
                e = "\t\tmaven { url " + "'" + e + "'" + " }";
                repositObjs.add(e);
            }
            while ((content = reader.readLine()) != null) {
                list.add(content);
                //读取以 repositories 开头的块
                if (content.contains("repositories") && !content.contains("/") && !content.contains("//") && !content.contains(".")) {
                    // A line opens a repositories block when it contains the word but no slash and
                    // no dot, so // comments and qualified forms such as a.repositories do not
                    // count. Brace counting starts on that very line. The counters are never
                    // reset, but they are equal when each block closes, so the next block's check
                    // again compares only its own braces.
                    inRepositories = true;
                    //设置为true，表示 已存在 repositories 块
                    isExist = true;
                }
                //判断 repositories 块是否结束
                if (inRepositories) {
                    //统计 {括号 的数量
                    leftCount += countOccurrences(content, "\\{");
                    //统计 }花括号 的数量
                    rightCount += countOccurrences(content, "\\}");
                    //{ 与 } 的数量相等,说明读取完成
                    if (leftCount == rightCount) {
                        //块写在一行内时（如 repositories { mavenCentral() }），先把结尾的 } 拆成单独一行
                        if (content.contains("repositories") && content.contains("{")) {
                            // For "repositories { mavenCentral() }", the line becomes
                            // "repositories { mavenCentral() " followed by a separate "}", so the
                            // insert places the entries before that brace. A multi-line block
                            // closes on a line without the word and skips this split.
                            list.set(list.size() - 1, content.substring(0, content.lastIndexOf("}")));
                            list.add(content.substring(content.lastIndexOf("}")));
                        }
                        //在块的最后一行之前插入私服地址
                        insertRepositoryBlock(list, list.size(), isExist, repositObjs);
                        // When the braces balance, the last line in list closes the block. Passing
                        // list.size() makes the insert land before that line, so the entries end
                        // up inside the braces. inRepositories is cleared so that a later block is
                        // detected anew.
                        inRepositories = false;
                    }
                }
            }
            // The file is rewritten from the collected list only after the reader is fully
            // consumed; writeLines may also add a whole new block.
            writeLines(list, repositObjs, gradle);
        } catch (IOException e) {
            LOGGER.error("----------------------------设置私服地址过程出错-----，原因：{}", e.getMessage());
        }
    }

    @SneakyThrows
    private static void writeLines(List<String> list, List<String> repositObjs, File gradle) {
        // Looks for a repositories line with a looser test than injectRepositories, one that
        // allows dots. With none found, a new block holding the entries is inserted directly
        // before the first line containing dependencies. The file is written only when a
        // repositories line existed or a block was inserted.
        boolean hasRepositories = false;
        for (String str : list) {
            if (str.contains("repositories") && !str.contains("/") && !str.contains("//")) {
                hasRepositories = true;
                break;
            }
        }
        if (!hasRepositories) {
            boolean isDependencies = false;
            if (list.size() != 0) {
                int dependenciesIndex = 0;
                for (int i = 0; i < list.size(); i++) {
                    String dp = list.get(i);
                    if (dp.contains("dependencies")) {
                        dependenciesIndex = i;
                        break;
                    }
                }

                // dependenciesIndex stays 0 both when no line contains "dependencies" and when the
                // very first line does, so in both cases nothing is inserted and the file is left
                // unchanged.
                if (dependenciesIndex > 0) {
                    List<String> temp = new ArrayList<>();
                    temp.add("repositories {");
                    repositObjs.forEach(repositObj -> {
                        temp.add(repositObj);
                    });
                    temp.add("}");
                    //添加repositories到此处索引值
                    list.addAll(dependenciesIndex, temp);
                    isDependencies = true;
                }
            }
            hasRepositories = isDependencies;
        }
        if (hasRepositories) {
            FileWriter fw = null;
            BufferedWriter bw = null;
            try {
                // FileWriter replaces the file's content in the platform's default charset, and
                // every line is ended with CR LF whatever the original line endings were.
                fw = new FileWriter(gradle.getAbsolutePath());
                bw = new BufferedWriter(fw);
                for (int i = 0; i < list.size(); i++) {
                    bw.write(list.get(i) + "\r\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // A write failure inside the try block is only printed. @SneakyThrows lets an
                // IOException from flush or close escape without a throws clause.
                if (bw != null) {
                    bw.flush();
                }
                if (fw != null) {
                    fw.flush();
                }
                if (bw != null) {
                    bw.close();
                }
                if (fw != null) {
                    fw.close();
                }
            }
        }
    }

    /**
     * 在指定的位置插入repositories块
     *
     * @param list           文件内容
     * @param index          索引
     * @param isExist        是否存在repositories块
     * @param repositoryObjs 要添加到文件中的对象
     */
    private static void insertRepositoryBlock(List<String> list, Integer index, boolean isExist, List<String> repositoryObjs) {
        // The entries go in at index - 1, in front of the line that was last when the block
        // balanced. With five lines and the closing brace at position 4, index 5 puts them at 4
        // and the brace moves after them. The index is fixed, so the growing list never matches a
        // second time.
        try {
            for (int i = 0; i < list.size(); i++) {
                if (i == index - 1) {
                    if (isExist) {
                        list.addAll(i, repositoryObjs);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("----------------------设置私服地址失败-----------，原因：{}", e.getMessage());
        }
    }

    /**
     * 统计str中被正则target匹配掉的字符个数
     *
     * @param str    表达式
     * @param target 匹配内容
     * @return 被匹配掉的字符个数
     */
    private static int countOccurrences(String str, String target) {
        // Because target is a regular expression, callers escape the braces. "a{b{" with an
        // escaped brace gives 4 - 2 = 2. The count equals the number of matches only for
        // one-character patterns.
        return str.length() - str.replaceAll(target, "").length();
    }

    /**
     * 读取kotlin项目的gradle文件，解析其中的npm依赖并添加为子节点
     *
     * @param node
     * @param gradle
     * @param engine
     * @return
     */
    public final GradleNode parseGradleFile(GradleNode node, File gradle, Engine engine) {
        // Opens the file as UTF-8 and hands it to parseGradleReader; on a read error the exception
        // is printed and the node passed in is returned. The finally block closes the three
        // streams, reader first, even after the return in the try block.
        InputStream inputStream = null;
        InputStreamReader isr = null;
        BufferedReader reader = null;
        try {
            inputStream = new FileInputStream(gradle);
            isr = new InputStreamReader(inputStream, "UTF-8");
            reader = new BufferedReader(isr);
            node = parseGradleReader(node, reader, engine, gradle);
            return node;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (isr != null) {
                try {
                    isr.close();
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
        return node;
    }

    private GradleNode parseGradleReader(GradleNode node, BufferedReader reader, Engine engine, File gradle) {
        try {
            // All dependencies blocks of the script, with their indentation, are scanned for npm
            // declarations.
            List<String> lines = readKotlinDependencyBlock(reader);
            node = parseNpmComponents(lines, node, engine, gradle);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return node;
    }

    /**
     * 读取含有dependencies块的代码
     *
     * @param reader gradle文件
     * @return 返回dependencies块的代码
     */
    private static List<String> readKotlinDependencyBlock(BufferedReader reader) throws IOException {
        // Starts collecting at any line containing dependencies, wherever the word appears, and
        // stops when the running counts of { and } are equal again. Collection resumes at the next
        // such line, so every block is returned. The counts are never reset, but they are equal
        // after each block, so each block is closed by its own braces.
        String line;
        List<String> res = new ArrayList<>();
        boolean readNode = false;
        int numDpBlock = 0;
        int numDpBlockEnd = 0;
        while ((line = reader.readLine()) != null) {
            if (line.contains("dependencies")) {
                readNode = true;
            }
            if (readNode) {
                res.add(line);
                numDpBlock += countOccurrences(line, "\\{");
                numDpBlockEnd += countOccurrences(line, "\\}");
                if (numDpBlockEnd == numDpBlock) {
                    readNode = false;
                }
            }
        }
        return res;
    }

    /**
     * 解析kotlin脚本中声明的npm依赖
     *
     * @param lines
     * @param node
     * @param engine
     * @param gradle
     * @return
     */
    private GradleNode parseNpmComponents(List<String> lines, GradleNode node, Engine engine, File gradle) {
        //解析js组件
        try {
            if (lines == null || lines.size() == 0) {
                return node;
            }
            //如：implementation(npm("charenc", "0.0.2"))
            String pattern = "implementation\\(npm\\(\\S*, \\S*\\)\\)";
            // Requires one comma and a space between the two arguments and no spaces inside them.
            // implementation(npm("charenc", "0.0.2")) matches; once the prefix, parentheses, ^, ~
            // and double quotes are stripped, it becomes "charenc, 0.0.2".
            Pattern npmPattern = Pattern.compile(pattern);
            List<String> npmList = new ArrayList<>();
            for (String line : lines) {
                if (line.contains("npm")) {
                    line = line.trim();
                    Matcher matcher = npmPattern.matcher(line);
                    String npm = null;
                    while (matcher.find()) {
                        npm = matcher.group();
                    }
                    if (npm != null) {
                        npm = npm.replaceAll("implementation\\(npm\\(", "")
                                .replaceAll("\\)", "")
                                .replaceAll("\\^","")
                                .replaceAll("~","")
                                .replaceAll("\"", "");
                        if (!npm.contains("npm")) {
                            npmList.add(npm);
                        }
                    }
                }
            }
            node = addNpmNodes(npmList, node, engine, gradle);
        } catch (Exception e) {
            // The exception is logged without its cause, and the node passed in is returned with
            // any children already added.
            LOGGER.error("---------------------------build.gradle.kts 硬解 js组件错误------------------------");
        }
        return node;
    }

    /**
     * 添加npm依赖
     *
     * @param npmList
     * @param node
     * @param engine
     * @param gradle
     * @return
     */
    private GradleNode addNpmNodes(List<String> npmList, GradleNode node, Engine engine, File gradle) {
        GradleNode nodeChild = null;
        if (Utils.isEmpty(npmList)) {
            return node;
        }
        String[] split = null;
        String name = null;
        String version = null;
        for (String npm : npmList) {
            split = npm.split(",");
            if (Utils.isNotEmpty(split) && split.length == 2) {
                // Each entry must split into exactly two comma pieces, so "charenc, 0.0.2" gives
                // name charenc and version 0.0.2; entries with any other count are skipped.
                name = split[0].trim();
                version = split[1].trim();
                nodeChild = new GradleNode(null, name, version, "npm");
                // The child is attached before the package URL is built, so the node stays even
                // when the matching Dependency is dropped on a build failure below.
                node.addChildNode(nodeChild);
                String componentName = nodeChild.getArtifactId();
                String componentVersion = nodeChild.getVersion();
                Dependency dependency = new Dependency(gradle, true);
                dependency.setEcosystem("npm");
                // The SHA-1 is taken over the text "name:version", such as "charenc:0.0.2", not
                // over any file, and the same text serves as display name and package path.
                String sha1sum = Checksum.getSHA1Checksum(String.format("%s:%s", componentName, componentVersion));
                dependency.setSha1sum(sha1sum);
                dependency.addEvidence(EvidenceType.VENDOR, gradle.getName(), "name", componentName, Confidence.HIGHEST);
                dependency.addEvidence(EvidenceType.PRODUCT, gradle.getName(), "name", componentName, Confidence.HIGHEST);
                dependency.addEvidence(EvidenceType.VERSION, gradle.getName(), "version", componentVersion, Confidence.HIGHEST);
                dependency.setName(nodeChild.getArtifactId());
                dependency.setVersion(nodeChild.getVersion());
                String format = String.format("%s:%s", componentName, componentVersion);
                dependency.setDisplayFileName(format);
                dependency.setPackagePath(format);
                dependency.setVirtual(true);
                //设置purl
                try {
                    PackageURL packageURL = PackageURLBuilder.aPackageURL().withType("npm").withName(componentName).withVersion(componentVersion).build();
                    dependency.addSoftwareIdentifier(new PurlIdentifier(packageURL, Confidence.HIGHEST));
                    String artifactId = nodeChild.getArtifactId();
                    // The first engine dependency whose actual path is this script serves as the
                    // direct dependency. The record's path is that dependency's file path plus ":"
                    // and the index Dependency.getLineIndex returns for the name: index 12 gives a
                    // ":12" suffix, while 0 adds nothing. Without such a dependency the extra
                    // detail is skipped, but the record is still added.
                    List<Dependency> fileDependencies =
                            Arrays.stream(engine.getDependencies()).filter(dd -> gradle.getAbsolutePath().equals(dd.getActualFilePath())).collect(Collectors.toList());
                    if (Utils.isNotEmpty(fileDependencies)) {
                        final Dependency directDep = fileDependencies.get(0);
                        String content = Utils.getFileContent(gradle);
                        final int lineIndex = Dependency.getLineIndex(gradle.getAbsolutePath(), content, artifactId);
                        final String depPath = directDep.getFilePath() +
                                (lineIndex == 0 ? "" : ":" + lineIndex);
                        dependency.setDepExtDetail("直接依赖", directDep.getDepth(), "compile", "file", depPath, directDep.getFilePath(), content, artifactId, "dependencies", false);
                    }
                    // Only records whose package URL was built join the dependencies set.
                    dependencies.add(dependency);
                } catch (MalformedPackageURLException mex) {
                    LOGGER.debug("无法为{}构建packageURL，原因：{}", format, mex.getMessage());
                    engine.addErrLog(new ErrLog("PomParseAnalyzer",
                            dependency.getFileName(),
                            "analyzer_file_parse",
                            "middle",
                            "构建packageURL失败(Kotlin / js....)，原因：" + mex.getMessage()));
                }
            }
        }
        // Set once after the loop, only when npmList was non-empty, even if no entry split into
        // two parts.
        engine.setCurrentIsNpmCompent(true);
        return node;
    }

    /**
     * 如：org.jetbrains.kotlin.jvm:org.jetbrains.kotlin.jvm.gradle.plugin:1.3.0
     *
     * @param dependency
     * @return
     */
    private static GradleNode parseKotlinDependency(String dependency) {
        // Same keyword rule as parseDependencyLine; npm(...) lines are left to parseNpmComponents.
        if (!dependency.startsWith("compile") && !dependency.startsWith("implementation") && !dependency.startsWith("runtime") &&
                !dependency.startsWith("api")) {
            return null;
        }
        //剔除：npm相关依赖
        if (dependency.contains("npm(")) {
            return null;
        }

        String group = "";

        //匹配groupId:artifactId:version ，如：compileOnly("org.projectlombok:lombok:1.18.16")
        Pattern pattern = Pattern.compile("\"\\S*:\\S*:\\S*\"");
        // Only the double-quoted form is recognized.
        // compileOnly("org.projectlombok:lombok:1.18.16") gives org.projectlombok, lombok and
        // 1.18.16. A match with four or more colon parts yields null rather than a truncated node.
        Matcher matcher = pattern.matcher(dependency);
        while (matcher.find()) {
            group = matcher.group();
        }
        if (Utils.isNotEmpty(group)) {
            String[] split = null;
            // Lines referring to another module of the build, such as project(":core"), are dropped.
            try {
                //剔除：project相关依赖
                if (dependency.contains("project(")) {
                    // This test runs only after a quoted triple was found. A plain
                    // project(":core") line has no triple and already ends with null below.
                    return null;
                }
                split = group.replaceAll("\"", "").split(":");
                if (split == null || split.length != 3) {
                    return null;
                }
                return new GradleNode(split[0].trim(), split[1].trim(), split[2].trim());
            } catch (Exception e) {
                LOGGER.error("硬解解析build.gradle.kt 文件出现错误，原因：{}", e.getMessage());
                return null;
            }
        }
        return null;
    }
}
