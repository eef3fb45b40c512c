/*
 * Parses the raw lines of a go.mod file into the inherited package list and dependency tree. The
 * constructor strips comments and the right side of "=>", sends one-line require/replace
 * directives straight to requires, keeps the module path, and joins every other line into content.
 * process then pulls parenthesised require/replace blocks out of content and adds their entry
 * lines to requires. It splits each entry into path and version, and builds the tree before
 * appending the module itself when its version is known.
 */
package cn.nornerio.codecheck.golang;

import cn.nornerio.common.utils.Utils;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.concurrent.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 将go.mod解析为文本数组列表
 *
 */
@NotThreadSafe
public class GoModTextParser extends GoModParser {
    /**
     * Lines not consumed as one-line directives or the module line, joined by the system line
     * separator that process later splits on.
     */
    private String content;
    List<String> requires = Lists.newArrayList();
    String modulePath;
    private static final Logger LOGGER = LoggerFactory.getLogger(GoModTextParser.class);

    /**
     * 构造GoModTextParser的实例。
     */
    public GoModTextParser(List<String> content) {
        super();

        StringBuilder sb = new StringBuilder();
        String line;
        for(String tmp : content) {
            line = tmp.trim();
            if(Utils.isEmpty(line) || line.startsWith("//")) {
                continue;
            }

            // 去除单行注释
            if(line.contains("//")) {
                // Example: "golang.org/x/text v0.3.0 // indirect" becomes "golang.org/x/text
                // v0.3.0".
                line = line.substring(0, line.indexOf("//")).trim();
            }

            // 去除单行=>替换
            if(line.contains("=>")) {
                // Keeps only the replaced side: "a v1.0.0 => b v2.0.0" becomes "a v1.0.0".
                line = line.substring(0, line.indexOf("=>")).trim();
            }

            // Opening lines such as "require (" contain "(" and fall through to content for the
            // block regex.
            if((line.startsWith("require") || line.startsWith("replace")) && !line.contains("(")) {
                line = line.replace("require", "");
                line = line.replace("replace", "");
                requires.add(line.trim());
            } else if(line.startsWith("module")) {
                modulePath = line.replace("module", "").trim();
            } else {
                sb.append(line).append(System.lineSeparator());
            }
        }
        this.content = sb.toString();
    }

    /**
     * 解析输入流并构建一组<code> go.mod </code>包。
     */
    @Override
    public final void process() {
        List<String> requireBlocks = Lists.newArrayList();

        // The lazy match ends each block at its first ")", so consecutive blocks are captured
        // separately.
        Pattern package_pattern = Pattern.compile("(require|replace)\\s*\\([\\s\\S]+?\\)");
        Matcher m = package_pattern.matcher(content);

        while(m.find()) {
            requireBlocks.add(m.group());
        }

        requireBlocks.forEach(rawlist -> {
            // rawlist差不多是这样: require %28\n %09gopkg.in/sourcemap.v1 v1.0.5\n)
            Arrays.stream(rawlist.split(System.lineSeparator())).forEach(value -> {
                // The block's opening "require (" line strips to empty and the closing ")" line is
                // skipped, leaving only the entries.
                if (Utils.isNotEmpty(value) && !value.startsWith(")")) {
                    if (value.startsWith("require")) {
                        value = value.replace("require", "").replace("(","").trim();
                    }
                    if (value.startsWith("replace")) {
                        value = value.replace("replace", "").replace("(","").trim();
                    }
                    if (Utils.isNotEmpty(value)) {
                        requires.add(value);
                    }
                }
            });
        });
        requires.forEach(require -> {
            String[] splited = splitPathVersion(require);
            // Entries without a version, such as "a" left over from "a => ../a", are dropped.
            if(splited.length > 1) {
                packages.add(new GoModRequirement(splited[0].replace("\"",""), splited[1]));
            }
        });
        String modulePath = "";
        String moduleVersion = "";
        if(Utils.isNotEmpty(this.modulePath)) {
            String[] splited = splitPathVersion(this.modulePath);
            modulePath = splited[0];
            if(splited.length > 1) {
                moduleVersion = splited[1];
            }
            if(Utils.isEmpty(moduleVersion)) {
                // The "unknown" marker keeps a versionless module out of packages below.
                moduleVersion = "unknown";
            }
        }
        this.buildTree(modulePath, moduleVersion);
        if(Utils.isNotEmpty(modulePath) && !"unknown".equals(moduleVersion)) {
            packages.add(new GoModRequirement(modulePath, moduleVersion));
        }
    }


    /**
     * 按空格拆分路径与版本，并去掉版本开头的"v"。
     */
    private static String[] splitPathVersion(String require) {
        // Example: "gopkg.in/yaml.v2 v2.4.0" gives ["gopkg.in/yaml.v2", "2.4.0"].
        String[] items = require.split(" +");
        if (items.length > 1 && items[1].startsWith("v")) {
            items[1] = items[1].substring(1);
        }
        return items;
    }
}
