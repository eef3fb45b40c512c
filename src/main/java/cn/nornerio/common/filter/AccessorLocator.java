/*
 * Finds Java getters and setters whose body only returns, or only assigns, the field of the same
 * name, and reports each one's first and last line so those lines can be marked later. Each line
 * is checked with all whitespace removed and lowercased. A signature line starts a candidate, and
 * lines are joined until one that holds a closing brace. The joined text is then matched against
 * the exact accessor shape. Map keys are 1-based start lines and values are 1-based end lines.
 */
package cn.nornerio.common.filter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccessorLocator {
    /**
     * 声明日志
     */
    private static final Logger log = LoggerFactory.getLogger(AccessorLocator.class);

    /**
     * Tested on a line with its whitespace removed, so "public String getName() {" arrives as
     * "publicstringgetname(){". Any modifier line with "get" before "()" is a candidate.
     */
    private static Pattern getterPattern = Pattern.compile("(public|protected|private).*get.*\\(\\).*");
    /**
     * Because whitespace is removed, "void" must follow the modifier directly: "public static void
     * setX(...)" becomes "publicstaticvoidsetx(...)" and does not match.
     */
    private static Pattern setterPattern = Pattern.compile("(public|protected|private)"+"void"+"set.*\\(.*\\).*");
    private static Pattern closingBracePattern = Pattern.compile(".*\\}.*");

    /**
     * 定位get/set所在行
     * 读取 java 文件，返回一个 Map，用于记录一个 get/set 起始行和结束行，用于在下段代码中标记对应行
     */
    public static Map<Integer, Integer> findAccessorLines(String sourceCode, String language) {
        // Any other language, null included, gets an empty map, so no lines are treated as
        // accessors.
        if("java".equals(language)) {
            return scanAccessorLines(sourceCode);
        }
        return new HashMap<>();
    }

    /**
     * 处理get/set方法, 获取get/set方法进行标记
     *
     * @param sourceCode  java 文件
     * @return map  某行标记
     */
    private static Map<Integer, Integer> scanAccessorLines(String sourceCode) {
        Map<Integer, Integer> result = new HashMap<>();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(
                IOUtils.toInputStream(sourceCode, StandardCharsets.UTF_8)))) {

            int lineNum = 0, currentLine = 0, endLine = 0;
            String targetAccessor = null;
            String line;
            StringBuffer buff = new StringBuffer();

            while ((line = br.readLine()) != null) {
                // Removing all whitespace and lowercasing lets the block patterns below compare
                // names regardless of layout or case.
                line = line.replaceAll("\\s", "").toLowerCase();
                lineNum = lineNum + 1;

                if (getterPattern.matcher(line).matches()) {
                    // The name is the text between the first "get" and the first "(":
                    // "publicstringgetname(){" gives "name".
                    targetAccessor = StringUtils.substringBefore(StringUtils.substringAfter(line, "get"), "(");
                    currentLine = lineNum;
                }
                if (setterPattern.matcher(line).matches()) {
                    targetAccessor = StringUtils.substringBefore(StringUtils.substringAfter(line, "set"), "(");
                    currentLine = lineNum;
                }

                // Once a start line is known, lines are added to the buffer until one contains
                // "}". Only the text up to that first brace is kept, so a one-line accessor closes
                // on its own start line.
                if (currentLine != 0) {
                    if (closingBracePattern.matcher(line).matches()) {
                        buff.append(line.substring(0, line.indexOf("}") + 1));
                        endLine = 1; // method body closed
                    } else {
                        buff.append(line);
                    }
                }

                if (endLine != 0) {
                    try {
                        // If building or matching a pattern throws, the empty catch leaves this
                        // block unrecorded.
                        Pattern getBlockPattern = Pattern.compile("(public|protected|private).*get" + targetAccessor + "\\(\\)\\{return"
                                + targetAccessor + ";\\}");
                        // A setter must only assign its parameter to the field:
                        // "publicvoidsetname(stringname){this.name=name;}" fits, and any extra
                        // statement keeps it from matching.
                        Pattern setBlockPattern = Pattern.compile("(public|protected|private)" + "void" + "set" + targetAccessor
                                + "\\(.*" + targetAccessor + "\\)\\{this." + targetAccessor + "=" + targetAccessor + ";\\}");

                        if (getBlockPattern.matcher(buff.toString()).matches()) {
                            result.put(currentLine, lineNum);
                        } else {
                            if (setBlockPattern.matcher(buff.toString()).matches()) {
                                result.put(currentLine, lineNum);
                            }
                        }
                    } catch (Exception e) {
                    }

                    // State is reset whether or not the block matched, so a candidate with any
                    // other body is dropped and the next signature starts a fresh buffer.
                    currentLine = 0;
                    endLine = 0;
                    buff = new StringBuffer();
                }
            }
        } catch (Exception e) {
            // On a read failure the entries found so far are still returned.
            log.error("get/set transfer error!", e);
        }

        return result;
    }
}
