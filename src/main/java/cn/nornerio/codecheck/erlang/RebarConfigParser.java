/*
 * Reads an Erlang config file once, in the constructor, keeps only the deps section and reshapes
 * it into a brace-and-colon string stored in json. readDepsLines picks the lines. joinDepLines
 * strips terminators and comments, rewrites git entries through fixBrackets, and turns
 * name-separating commas into colons using positions from findCommaIndices. parseDeps then reads
 * that string with fastjson into the public dependencies list. buildDependencyTree turns that list
 * into a one-level GradleNode tree typed "erlang". All three public fields are shared state that
 * the caller reads or passes back in.
 */
package cn.nornerio.codecheck.erlang;

import cn.nornerio.common.data.nexus.GradleNode;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.utils.Utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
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
import java.util.List;
import java.util.Map;

import lombok.Lombok;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pulls the {deps,...} block out of an Erlang config file, rewrites it into a JSON-like string
 * fastjson can read, and turns each name/version pair into an ErlangDependency.
 */
public class RebarConfigParser {
    private static final Logger LOGGER = LoggerFactory.getLogger(RebarConfigParser.class);

    /**
     * Grows with each parseDeps call and is never cleared; buildDependencyTree reads it as it
     * stands.
     */
    public List<ErlangDependency> dependencies = Lists.newArrayList();
    public GradleNode rootNode;
    /**
     * Public so the caller can pass it to parseDeps; nothing in the class reads it directly.
     */
    public String json;
    public Dependency dependency;

    /**
     * This only reads and normalizes, and json stays null if the file cannot be read. Call
     * parseDeps(json) and then buildDependencyTree to fill dependencies and rootNode.
     */
    public RebarConfigParser(Dependency dependency) {
        this.dependency = dependency;
        File actualFile = dependency.getActualFile();
        InputStream read = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        try {

            read = new FileInputStream(actualFile);
            inputStreamReader = new InputStreamReader(read, "UTF-8");
            bufferedReader = new BufferedReader(inputStreamReader);
            // Any exception other than an IOException, for example one thrown while joinDepLines
            // rewrites a line, passes out of the constructor.
            json = joinDepLines(readDepsLines(bufferedReader));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Each close has its own try. Closing bufferedReader already closes the wrapped reader
            // and stream, so the later closes only repeat that.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (read != null) {
                try {
                    read.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Expects an object whose "deps" array holds maps from name to version, and each key becomes
     * one entry. Entries are appended, so a second call duplicates them. Any failure is logged and
     * keeps what was added so far.
     */
    public final void parseDeps(String json) {
        try {
            JSONObject jsonObject = JSON.parseObject(json);
            // getJSONArray returns null for a missing key, and the next check treats that like an
            // empty array.
            JSONArray deps = jsonObject.getJSONArray("deps");

            if (deps != null && deps.size() != 0) {
                deps.stream().forEach(depInfo -> {
                    // Each array element is treated as a map from name to version; an element of
                    // another type throws ClassCastException.
                    Map<String, String> d = (Map<String, String>) depInfo;
                    for (String depName : d.keySet()) {
                        // A map with several keys, like {a:"1",b:"2"}, yields one entry per key,
                        // in the map's key order.
                        ErlangDependency e = new ErlangDependency(depName, d.get(depName));
                        dependencies.add(e);
                    }
                });
            }

        } catch (Exception e) {
            LOGGER.error("方法 buildErlangDependency 失败：{}", e.getMessage());
        }

    }



    /**
     * Lines starting with "%" are skipped everywhere. Collection starts at the line beginning
     * "{deps" and stops once one line holding "[" and one holding "]" have been counted, or a
     * single line holding both. Without a deps line the list is empty.
     */
    private static List<String> readDepsLines(BufferedReader br) {
        List<String> res = new ArrayList<>();
        String str = null;
        int itm = 0;
        boolean doRead = false;

        try {
            while ((str = br.readLine()) != null) {
                // Trimming first means indented comment lines are skipped too, and stored lines
                // carry no outer whitespace.
                str = str.trim();
                // 排除注释
                if (str.startsWith("%")) {
                    continue;
                }
                // doRead never resets, so every line after the first "{deps" line is kept until
                // the bracket count ends the loop.
                if (str.startsWith("{deps")) {
                    doRead = true;
                }

                if (!doRead) {
                    continue;
                }
                res.add(str);
                // Counting is per line and per bracket kind. For example, "{deps, [" counts 1 and
                // the closing "]}." line makes 2, but any second bracket-bearing line ends
                // collection, whichever dependency it belongs to.
                if (str.contains("[")) {
                    itm++;
                }

                if (str.contains("]")) {
                    itm++;
                }

                if (itm == 2) {
                    break;
                }
            }
        } catch ( Throwable t) {
            // Lombok.sneakyThrow rethrows the IOException from readLine without declaring it, and
            // the constructor's IOException catch receives it.
            throw Lombok.sneakyThrow(t);
        }

        return res;
    }


    /**
     * Worked example: "{deps, [", "{cowboy, \"2.9.0\"},", "{ranch, \"1.8.0\"}", "]}." become
     * {deps:[{cowboy:"2.9.0"},{ranch:"1.8.0"}]}.
     */
    private static String joinDepLines(List<String> deps) {
        // Lines are joined with nothing between them, relying on the commas already at their ends.
        StringBuilder sb = new StringBuilder();
        for (String dep : deps) {
            // This removes every space, including spaces inside quoted strings, and full-width
            // commas become plain separators.
            dep = dep.replace(" ", "").replace("，", ",").trim();

            // Strips the final '.' that ends the Erlang term, so "]}." becomes "]}" and
            // {ranch,"1.8.0"}. becomes {ranch,"1.8.0"}.
            if (dep.endsWith("]}.") || dep.endsWith("}.")) {
                dep = dep.substring(0, dep.lastIndexOf("."));
            }

            // Git lines with a branch are dropped. Other git lines go through fixBrackets and
            // survive only if the rewrite no longer mentions git; one without a comma is dropped.
            if (dep.contains("git") && (dep.contains("branch") || (dep = fixBrackets(dep)) == null || dep.contains("git"))) {
                continue;
            }

            // A trailing inline comment is cut off, while a "%" at index 0 is left alone.
            if (dep.contains("%")) {
                int index = dep.indexOf("%");
                if (index != 0) {
                    dep = dep.substring(0, index);
                }
            }

            String[] indexs = findCommaIndices(dep);
            // A line without commas, such as "]}", is appended unchanged.
            if (indexs == null || indexs.length == 0 || indexs[0].equals("")) {
                sb.append(dep);
                continue;
            }

            // Each replacement swaps one character for one, so the indices found on the original
            // line stay valid while tmp changes.
            StringBuilder tmp = new StringBuilder().append(dep);
            for (String index : indexs) {
                // ","位于开头且后一位是"["，或前一位不是"}"时，
                // 把","替换为":"

                int pre = Integer.parseInt(index) - 1;
                int after = Integer.parseInt(index) + 1;
                // Worked example: in {cowboy,"2.9.0"}, the comma at 7 follows 'y' and becomes ':',
                // while the one at 16 follows '}' and stays, giving {cowboy:"2.9.0"},. A leading
                // comma stays unless '[' follows it.
                if (pre == -1) {
                    if (dep.charAt(after) == '[') {
                        dep = tmp.replace(Integer.parseInt(index), Integer.parseInt(index) + 1, ":").toString();
                    }
                } else if (dep.charAt(pre) != '}') {
                    dep = tmp.replace(Integer.parseInt(index), Integer.parseInt(index) + 1, ":").toString();
                }
            }
            sb.append(dep);
        }
        return sb.toString();
    }



    /**
     * Worked example: {cowlib,{git,"url",{tag,"2.1"}}} is cut at the first "}" and splits on ","
     * into five parts. Keeping the first and last gives {cowlib,"2.1"}, with no "git" left.
     * Returns null when the line has no comma.
     */
    private static String fixBrackets(String str) {
        // Receives one space-free line already known to mention git. errorPre marks a comma at
        // index 0 and errorAfter a comma at the last index; both only shape the rebuilt text
        // below.
        String result = str;
        String[] commaIndices = findCommaIndices(str);
        if ((commaIndices != null && commaIndices.length != 0) && !commaIndices[0].equals("")) {
            Integer errorPre = null;
            Integer errorAfter = null;
            for (String commaIndex : commaIndices) {
                int pre = Integer.parseInt(commaIndex) - 1;
                if (pre == -1) {
                    errorPre = pre;
                }
                if (Integer.parseInt(commaIndex) == str.length() - 1) {
                    errorAfter = Integer.parseInt(commaIndex);
                }
            }

            // 先把中括号和中括号之间的内容拿出来
            String in = "";
            // With a "[", the cut runs from just after the first "[" through the first "}";
            // otherwise it runs from the first "{" through the first "}".
            if (str.contains("[")) {
                in = str.substring(str.indexOf("[") + 1, str.indexOf("}") + 1);
            } else {
                in = str.substring(str.indexOf("{"), str.indexOf("}") + 1);
            }

            // 判断中括号和中括号之间的内容是不是由 "," 分割成的5个字符串，且包含tag
            // 如果满足则只保留首尾两段，以 "," 重新拼装
            String[] parts = in.split(",");
            // Any other shape returns the extracted text unchanged.
            if (parts.length == 5 && in.contains("tag")) {
                String part1 = parts[0];
                String part5 = parts[parts.length-1].substring(0, parts[parts.length-1].indexOf("}")+1);
                String merged = part1 + "," + part5;

                // errorPre不为null说明这一行以 "," 开头
                // errorAfter不为null说明这一行以 "," 结尾
                if( errorPre != null ) { in = "," + merged; }
                // This is checked after errorPre, so a line that both starts and ends with a comma
                // gets the trailing form.
                if( errorAfter != null ) {
                    // For example, the Javadoc line with a trailing comma,
                    // {cowlib,{git,"url",{tag,"2.1"}}},, has no "[" and becomes {cowlib,"2.1"},.
                    if( result.contains("[") ) {
                        in = "["+ merged +"," ;
                    } else { in = merged + ","; }
                }

                // Puts back the brackets the extraction cut off, based on which of "[" and "]" the
                // original line held; a line with neither is the merged form itself.
                if (errorPre == null && errorAfter == null) {
                    if (result.contains("[") && !result.contains("]")) {
                        in = "[" + merged;
                    } else if (result.contains("[") && result.contains("]")) {
                        // Worked example: {deps,[{cowlib,{git,"url",{tag,"2.1"}}}]} is cut to
                        // {cowlib,{git,"url",{tag,"2.1"} and merged to {cowlib,"2.1"}. Since the
                        // line holds "]}", it is rebuilt as {deps,[{cowlib,"2.1"}]}.
                        if (result.contains("]}")) {
                            in = "{deps,[" + merged + "]}";
                        } else {
                            in = "[" + merged + "]";
                        }
                    } else if (!result.contains("[") && result.contains("]")) {
                        // A line with "]" but no "]}" keeps the unmerged extracted text.
                        if (result.contains("]}")) {
                            in = merged + "]}" ;
                        }
                    } else {
                        in = merged;
                    }

                }
            }
            result = in;

        } else {
            return null;
        }
        return result;
    }

    /**
     * Returns comma positions as decimal strings, so "a,b,c" gives ["1","3"], and null when there
     * is no comma. count caps the loop at the string length.
     */
    private static String[] findCommaIndices(String str) {
        int index = 0, count = 0;
        StringBuilder stringBuilder = new StringBuilder();
        while (count < str.length() && (index = str.indexOf(",", index)) != -1) {
            stringBuilder = stringBuilder.append(index).append(",");
            index++;
            count++;

        }

        if( Utils.isEmpty(stringBuilder.toString()) ) {
            return null;
        }

        // split drops the empty piece after the final separator, so "1,3," gives two elements.
        return stringBuilder.toString().split(",");
    }






    /**
     * @description:构建依赖树
     */
    public final void buildDependencyTree(Dependency dependency) {
        // The root node is named after the file's parent directory with version "unknown", and
        // every parsed dependency becomes a direct child in list order. parseDeps must run first
        // or the root stays childless. rootNode stays unset when the parent is not a directory.
        try {
            File file = dependency.getActualFile();
            // getParentFile returns null for a bare file name. The exception that follows is
            // caught and logged, leaving rootNode as it was.
            File parentFile = file.getParentFile();
            if (parentFile.exists() && parentFile.isDirectory()) {
                String path = parentFile.getName();
                GradleNode gradleNode = new GradleNode(null, path, "unknown", "erlang");
                rootNode = gradleNode;
                // Each child gets a null first argument, the dependency's name and its version, so
                // duplicates in the list become duplicate children.
                dependencies.forEach(e -> {
                    GradleNode node = new GradleNode(null, e.name, e.version, "erlang");
                    gradleNode.addChildNode(node);
                });
            } else {
                LOGGER.error("无法创建依赖树，文件:{}不存在或不是目录", parentFile.getAbsolutePath());
            }

        } catch (Exception e) {
            LOGGER.error("文件：{}->依赖树构建失败，错误：{}", dependency.getActualFilePath(), e.getMessage());
        }

    }
}
