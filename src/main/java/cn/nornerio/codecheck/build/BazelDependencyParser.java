/*
 * Extracts third-party repository coordinates from a Bazel workspace-style file and turns them
 * into a one-level dependency tree. The calls must run in order. collectRuleBlocks cuts the file
 * into blocks of lines that each begin at a repository rule. parseRuleBlocks reduces each block to
 * a "name:version" spec. collectLibraries splits those specs into CmakeLibrary entries. buildTree
 * hangs the entries under a root node. Each step reads only the state the previous one filled, so
 * skipping or reordering a step leaves the later results empty.
 */
package cn.nornerio.codecheck.build;

import cn.nornerio.common.data.nexus.GradleNode;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.utils.Utils;

import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class BazelDependencyParser {

    private static final Logger LOGGER = LoggerFactory.getLogger(BazelDependencyParser.class);

    /**
     * A line opens a block only when, after trimming and removing every "(", it equals one of
     * these names exactly. So "http_archive(" matches, but "http_archive(name = x" written on one
     * line does not.
     */
    public static List<String> repoRules = Lists.newArrayList("git_repository", "http_archive", "new_git_repository", "new_http_archive", "maybe");

    /**
     * parseRuleBlocks compares against these names to pick a group: the three archive-style rules
     * go to group 1 and the two git rules to group 2.
     */
    public static String httpArchiveRule = "http_archive";

    public static String newHttpArchiveRule = "new_http_archive";

    public static String gitRepositoryRule = "git_repository";

    public static String newGitRepositoryRule = "new_git_repository";

    public static String maybeRule = "maybe";

    /**
     * Filled by collectLibraries from dependencySpecs and read by buildTree; each call to
     * collectLibraries appends, so calling it twice duplicates the entries.
     */
    public List<CmakeLibrary> libraries;

    /**
     * Stays null until buildTree gets past its directory check.
     */
    public GradleNode tree;

    /**
     * Each inner list holds the trimmed lines of one rule, from its opening line through the line
     * that brings its parenthesis count to an even total.
     */
    public List<List<String>> ruleBlocks;

    /**
     * Deduplicated "name:version" strings. As a HashSet it keeps no parse order, so the order of
     * the libraries and tree children is unspecified.
     */
    private Set<String> dependencySpecs;

    private Dependency dependency;

    public BazelDependencyParser(Dependency dependency) {
        libraries = new ArrayList<>();
        ruleBlocks = new ArrayList<>();
        dependencySpecs = new HashSet<>();
        this.dependency = dependency;
    }

    /**
     * The root is named after the directory that holds the file, not the file itself, and gets
     * version "unknown". If the directory is missing, tree keeps its previous value. A file with
     * no parent makes getParentFile return null; the resulting exception is caught and logged,
     * again leaving tree unchanged.
     */
    public final void buildTree(){
        try {
            File parent = dependency.getActualFile().getParentFile();
            if (!parent.exists() || !parent.isDirectory())  {
                LOGGER.error("无法创建bazel依赖树，文件:{}不存在或不是目录", parent.getAbsolutePath());
                return;
            }
            String name = parent.getName();
            this.tree = new GradleNode(null, name, "unknown", "cmake");
            this.libraries.stream().forEach(library -> {
                this.tree.addChildNode(new GradleNode(null, library.name, library.version, "cmake"));
            });
        } catch (Exception e){
            LOGGER.error("文件：{}->:bazel依赖树构建失败，错误：{}", dependency.getActualFilePath() , e.getMessage());
        }
    }

    public final void collectLibraries() {
        if(CollectionUtils.isEmpty(dependencySpecs)) {
            LOGGER.warn("[Bazel]解析没有提取到第三方库信息........,文件：{}", dependency.getActualFilePath());
            return;
        }
       // The spec is split at its first colon, so "foo:1.2:rc" gives name foo and version
       // "1.2:rc". A spec with no colon gives an empty version.
       dependencySpecs.stream().forEach( spec -> {
            String name = StringUtils.substringBefore(spec, ":");
            String version = StringUtils.substringAfter(spec, ":");
            this.libraries.add(new CmakeLibrary(name, version));
        });
    }

    /**
     * Reads the whole file and scans it line by line. A new rule line always starts a fresh block,
     * so a block still open at that point is dropped. A block still open at end of file is never
     * added.
     */
    public final void collectRuleBlocks() {
        File buildFile = dependency.getActualFile();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(buildFile)))) {
            String fileContent = IOUtils.toString(br);
            if (StringUtils.isBlank(fileContent)) { return;}
            boolean ruleBlockStart = false;
            int bracketsBalance = 0;
            List<String> currentRuleBlock = null;
            // Splitting on \n alone still handles CRLF files, because trim removes the trailing \r
            // before any comparison.
            for (String line : fileContent.split("\n")) {
                String trimedLine = line.trim();
                if (repoRules.contains(trimedLine.replace("(", "").trim())) {
                    ruleBlockStart = true;
                    currentRuleBlock = new ArrayList<>();
                }
                if (ruleBlockStart) {
                    currentRuleBlock.add(trimedLine);

                    // Both counts are added rather than subtracted, so only parity matters.
                    // Example: "http_archive(" adds 1, which is odd, so the block stays open;
                    // "name = \"foo\"," adds 0; ")" brings the total to 2, which is even, so the
                    // block closes. A line such as "sha256 = f(x)," adds 2 and leaves the block
                    // open. bracketsBalance is never reset, but each finished block leaves it
                    // even, so the test still works block by block.
                    int leftBracketCount = countStr(trimedLine, "\\(");
                    int rightBracketCount = countStr(trimedLine, "\\)");
                    bracketsBalance += leftBracketCount;
                    bracketsBalance += rightBracketCount;
                    // 括号总数为偶数时认为规则块结束
                    if (bracketsBalance % 2 == 0) {
                        ruleBlockStart = false;
                        ruleBlocks.add(currentRuleBlock);
                    }
                }

            }
        } catch (IOException e) {
            LOGGER.error("[Bazel解析错误]，方法collectInfo，错误信息{}", e.getMessage());
        }
    }

    /**
     * Only the first line in a block that names a rule decides its group. Blocks without such a
     * line are skipped. A spec is stored only if Utils.isNotEmpty accepts it.
     */
    public final void parseRuleBlocks(List<List<String>> ruleBlocks) {
        if (CollectionUtils.isEmpty(ruleBlocks)) { return; }
        for (List<String> ruleBlock : ruleBlocks) {
            Integer ruleGroup = null;
            for (String line : ruleBlock) {
                String trimedLine = line.replace("(", "").trim();
                if (repoRules.contains(trimedLine)) {
                    if (httpArchiveRule.equals(trimedLine)
                            || newHttpArchiveRule.equals(trimedLine)
                            || maybeRule.equals(trimedLine)) {
                        ruleGroup = 1;
                    } else if (gitRepositoryRule.equals(trimedLine)
                            || newGitRepositoryRule.equals(trimedLine)) {
                        ruleGroup = 2;
                    }
                    break;
                }
            }
            if (ruleGroup == null) {
                continue;
            }
            String spec = null;
            if (ruleGroup.equals(1)) {
                spec = parseHttpArchiveRule(ruleBlock);
            } else if (ruleGroup.equals(2)) {
                if(CollectionUtils.isEmpty(ruleBlock)) {
                    spec = null;
                } else {
                    // These defaults are kept when no remote or tag line appears, so a block with
                    // a remote line but no tag line yields "foo:fillWithDBLatestVersion".
                    String name = "unknown";
                    String version = "fillWithDBLatestVersion";
                    for (String line : ruleBlock) {
                        // Quotes and commas are removed first so each value can be read after "=".
                        // Example: a remote ending in /org/foo.git gives name foo, and tag =
                        // "v1.2.3" gives 1.2.3.
                        line = line.replaceAll("\"", "").replaceAll("'", "").replaceAll(",", "").trim();
                        if (line.startsWith("remote")) {
                            name = StringUtils.substringAfter(line, "=");
                            name = StringUtils.substringAfterLast(name, "/");
                            name = name.replace(".git", "").replaceAll("\\)", "");
                        }
                        if (line.startsWith("tag")) {
                            version = StringUtils.substringAfter(line, "=");
                            version = version.replaceAll("v|V", "").replaceAll("\\)", "");
                        }
                        // The check runs after every line, so a tag of 32 or more characters is
                        // replaced by the marker before the spec is built.
                        if (version.length() >= 32) {
                            version = "fillWithDBLatestVersion";
                        }
                    }
                    spec = name.trim() + ":" + version.trim();
                }
            }
            if(Utils.isNotEmpty(spec)) {
                dependencySpecs.add(spec);
            }

        }
    }

    /**
     * Returns at the first strip_prefix line, so later lines are ignored. The name comes from an
     * earlier name line if present. Example: "name = foo" and "strip_prefix = foo-1.2.3" give
     * "foo:1.2.3", and "name = com_foo" with "strip_prefix = foo-1.2.3" gives "com_foo:1.2.3".
     * Without a name line, "foo-bar-1.2" gives "foo-bar:1.2", and "foo-release-1.0" gives
     * "foo:release-1.0".
     */
    private static String parseHttpArchiveRule(List<String> ruleBlock) {
        try {
            if (CollectionUtils.isEmpty(ruleBlock)) { return null; }
            boolean urlsScopeStart = false;
            int bkLeftNum = 0;
            int bkRightNum = 0;
            String library_name = null;
            String library_version = null;
            String urlsSpec = null;
            List<String> urlsScope = new ArrayList<>();
            for (String line : ruleBlock) {

                // Lines arrive already trimmed, so each startsWith test sees the key first. Both
                // the name value and val keep the space that follows "=", which is why
                // library_name + "-" still matches inside val. The trims at each return remove
                // that space.
                line = line.replaceAll("\"", "").replaceAll("'", "").replaceAll(",", "");

                if (line.startsWith("strip_prefix")) {
                    String val = StringUtils.substringAfter(line, "=");
                    if (line.contains("release")) {
                        if (StringUtils.isBlank(library_name)) {
                            library_name = StringUtils.substringBefore(val, "-release");
                        }
                        library_version = StringUtils.substringAfter(val, StringUtils.substringBefore(val, "-release") + "-");
                        return library_name.trim() + ":" + library_version.trim();
                    } else {
                        if (StringUtils.isBlank(library_name)) {
                            library_name = StringUtils.substringBeforeLast(val, "-");
                        }
                        library_version = StringUtils.substringAfter(val, library_name + "-");
                        // 规则名不是strip_prefix的前缀时，取最后一个"-"之后的部分
                        if (StringUtils.isEmpty(library_version)) {
                            library_version = StringUtils.substringAfterLast(val, "-");
                        }
                        if (library_version.length() >= 32) {
                            library_version = "fillWithDBLatestVersion";
                        }
                        return library_name.trim() + ":" + library_version.trim();
                    }
                } else if (line.startsWith("name")) {
                    // The continue keeps a name line out of any urls list that is being collected.
                    library_name = StringUtils.substringAfter(line, "=");
                    continue;
                } else if (line.startsWith("urls")) {
                    urlsScopeStart = true;
                }
                // Lines are collected from the urls line until the square brackets balance; a
                // one-line list such as urls = [x] balances on that same line. A strip_prefix line
                // returns directly whether it comes before or after the list, so it wins over the
                // urls result.
                if (urlsScopeStart) {
                    urlsScope.add(line);
                    bkLeftNum += countStr(line, "\\[");
                    bkRightNum += countStr(line, "\\]");
                    if (bkLeftNum == bkRightNum) {
                        urlsScopeStart = false;
                        urlsSpec = parseUrlsScope(urlsScope);
                    }
                }
            }
            // Reached only when the block has no strip_prefix line. The result is null if there
            // was no urls list, its brackets never balanced, or it held no https entry.
            return urlsSpec;
        } catch (Exception e) {
            LOGGER.error("[Bazel解析错误]，方法goHandleHttpArchive，错误信息{}", e.getMessage());
        }
        return null;
    }

    /**
     * Returns the spec from the first line that contains https, so later mirrors are ignored. With
     * /archive/ in the line, the name is the path segment just before it and the tag is the last
     * segment: .../foo/archive/v1.2.3.tar.gz gives foo:v1.2.3. Otherwise the file name is split at
     * its last '-': .../foo-1.2.tar.gz gives foo:1.2. A file name with no '-' yields the whole
     * file name and an empty version.
     */
    private static String parseUrlsScope(List<String> urls) {
        for (String url : urls) {
            try {
                if (!url.contains("https")) {
                    continue;
                }
                String tag = "";
                String name = "";
                if (url.contains("archive")) {
                    url = StringUtils.substringBefore(url, "]");
                    String val = StringUtils.substringBefore(url, "/archive/");
                    name = StringUtils.substringAfterLast(val, "/");
                    tag = StringUtils.substringAfterLast(url, "/");
                    tag = tag.replaceAll("\\.tar\\.gz","").replaceAll("\\.zip","").replaceAll("]","");
                    // Tags of 32 or more characters are replaced by the fillWithDBLatestVersion
                    // marker.
                    if (tag.length() >= 32) {
                        tag = "fillWithDBLatestVersion";
                    }
                } else {
                    String url_info = StringUtils.substringAfterLast(url, "/");
                    tag = StringUtils.substringAfterLast(url_info, "-");
                    name = StringUtils.substringBeforeLast(url_info, "-" + tag);
                    tag = tag.replaceAll("\\.tar\\.gz","").replaceAll("\\.zip","").replaceAll("]","");
                }
                return name.trim() + ":" + tag.trim();
            } catch (Exception e) {
                LOGGER.error("[Bazel解析错误]，方法parseUrlsScope，错误信息{}", e.getMessage());
            }
        }
        return null;
    }

    /**
     * 统计子字符串出现的次数
     *
     * @param str 被查找的字符串
     * @param reg 要查找的正则表达式
     * @return 被匹配掉的字符数
     */
    private static int countStr(String str, String reg) {
        // This gives a true count only for patterns that match single characters, such as \\( or
        // \\[, and every caller passes such a pattern.
        return (str.length() - str.replaceAll(reg, "").length());
    }
}
