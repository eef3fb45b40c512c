/*
 * Reads Kotlin dependency catalogs named Versions.kt and Dependencies.kt. It collects `name =
 * value` assignments into a variable map and turns two-colon coordinate strings into GradleNodes
 * keyed by the declared name. Files go through a priority queue so that Versions.kt lines are
 * parsed first, and dependency versions written as `$var` or `${Obj.var}` can be resolved from the
 * variables already stored. The variable map, the queue and the node map are instance state shared
 * across calls, and loadDependencies returns the node map itself.
 */
package cn.nornerio.codecheck.dependency;

import cn.nornerio.common.data.nexus.GradleNode;
import cn.nornerio.common.utils.Utils;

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
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GradleCatalogParser {
    private static final Logger LOGGER = LoggerFactory.getLogger(GradleCatalogParser.class);

    /**
     * Variable names mapped to their unquoted values. Filled from lines with no colon in any
     * catalog file.
     */
    private Map<String, String> variables;
    private PriorityQueue queue;
    /**
     * Declared dependency names mapped to their parsed nodes. A later line with the same name
     * replaces the earlier one.
     */
    private Map<String, GradleNode> nodes;
    List<File> files;

    public GradleCatalogParser(List<File> files) {
        queue = new PriorityQueue();
        variables = new HashMap<>();
        nodes = new HashMap<>();

        this.files = files;
    }

    /**
     * 处理库信息，先读取版本文件，再读取依赖文件
     *
     * @return 依赖名到节点的映射，文件列表为空时返回null
     */
    public final Map<String, GradleNode> loadDependencies() {
        if (Utils.isEmpty(files)) return null;

        for (File file : files) {
            PrioritizedFile prioritizedFile = null;
            // Versions.kt (priority 1) dequeues before Dependencies.kt (priority 0), so version
            // variables are stored before dependency lines resolve them.
            if ("Versions.kt".equals(file.getName())) {
                prioritizedFile = new PrioritizedFile(1, file);
            } else if ("Dependencies.kt".equals(file.getName())) {
                prioritizedFile = new PrioritizedFile(0, file);
            }
            // Any other file name leaves prioritizedFile null, and PriorityQueue rejects null with
            // a NullPointerException.
            queue.add(prioritizedFile);
        }

        // The loop runs once per added file, so each remove() has an element to take.
        for (int i=0;i<files.size();i++) {
            PrioritizedFile prioritizedFile = (PrioritizedFile) queue.remove();
            File file = prioritizedFile.file;

            InputStream inputStream = null;
            InputStreamReader inputStreamReader = null;
            BufferedReader bufferedReader = null;

            List<String> linesList = new ArrayList<>();
            String line = null;
            try {
                inputStream = new FileInputStream(file);
                inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                bufferedReader = new BufferedReader(inputStreamReader);
                while ((line = bufferedReader.readLine()) != null) {
                    linesList.add(line);
                }

                parseLines(linesList, file);

            } catch (UnsupportedEncodingException e) {
                // Read errors are only printed. The loop continues with the next file, and nodes
                // parsed so far are kept.
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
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
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return nodes;
    }

    /**
     * 优先队列中的文件，优先级高的先出队
     */
    final class PrioritizedFile implements Comparable {
        private int priority;
        File file;

        PrioritizedFile(int priority, File file) {
            this.priority = priority;
            this.file = file;
        }
        @Override
        public final int compareTo(@NotNull Object o) {
            PrioritizedFile other = (PrioritizedFile) o;
            // The order is reversed so that the queue's head is the highest priority. Two files of
            // equal priority come out in no set order.
            if (this.priority > other.priority) {
                return -1;
            } else if (this.priority == other.priority) {
                return 0;
            } else {
                return 1;
            }
        }
    }

    /**
     * 解析每一行的信息
     *
     * @param linesList 文件的所有行
     * @param file      行所在的文件
     */
    private void parseLines(List<String> linesList, File file) {
        if (Utils.isEmpty(linesList)) {
            return;
        }

        for (String line : linesList) {
            // When there are several matches on one line, only the last match is kept. In `val
            // retrofit = "com.squareup.retrofit2:retrofit:${Versions.retrofit}"` the second
            // alternative matches from `retrofit =` to the closing quote.
            String rex = "\\S* = \"\\S*\" | \\S* = \\S*";
            String tempString = null;
            Pattern pattern = Pattern.compile(rex);
            Matcher matcher = pattern.matcher(line);

            while (matcher.find()) {
                tempString = matcher.group();
            }

            // A line with no colon counts as a variable in either file: `kotlin = "1.9.0"` stores
            // kotlin → 1.9.0.
            if (tempString != null && countOccurrences(line, "\\:") == 0) {
                String[] tempStrings = tempString.replaceAll("\"", "").split("=");
                if (tempStrings != null && tempStrings.length == 2) {
                    variables.put(tempStrings[0].trim(), tempStrings[1].trim());
                }
            } else if (tempString != null && countOccurrences(line, "\\:") == 2 && "Dependencies.kt".equals(file.getName())) {
                String groupId = null;
                String artifactId = null;
                String version = null;
                String key = null;

                tempString = tempString.replaceAll("\"", "");
                // The retrofit example splits into "retrofit = com.squareup.retrofit2", "retrofit"
                // and "${Versions.retrofit}", which gives the key, groupId and artifactId.
                String[] tempStrings = tempString.split(":");
                if (tempStrings == null || tempStrings.length != 3) {
                    continue;
                }

                String[] subStrings = tempStrings[0].split("=");
                if (subStrings != null && subStrings.length == 2) {
                    key = subStrings[0].trim();
                    groupId = subStrings[1].trim();
                }
                artifactId = tempStrings[1].trim();

                // 版本可能是变量，但也可能是明文
                if (tempStrings[2].contains("$")) {
                    String variableName;
                    if (tempStrings[2].contains(".")) {
                        // "${Versions.retrofit}" becomes "Versions.retrofit", and the text after
                        // the last dot gives "retrofit".
                        variableName = tempStrings[2].replace("$", "").replace("{", "").replace("}", "").trim();
                        variableName = variableName.substring(variableName.lastIndexOf(".") + 1).trim();
                    } else {
                        variableName = tempStrings[2].substring(tempStrings[2].indexOf("$") + 1).trim();
                    }

                    if (Utils.isNotEmpty(variableName)) {
                        // An unknown variable leaves the version null.
                        version = variables.get(variableName);
                    }
                } else {
                    version = tempStrings[2].trim();
                }

                GradleNode node = new GradleNode(groupId, artifactId, version, "maven");
                nodes.put(key, node);
            }
        }
    }

    /**
     * Counts the characters removed by the regex, which equals the number of occurrences for a
     * one-character pattern: "a:b:c" gives 5 - 3 = 2.
     */
    private static int countOccurrences(String input, String substring) {
        int originalLength = input.length();
        int newLength = input.replaceAll(substring, "").length();
        return originalLength - newLength;
    }

}
