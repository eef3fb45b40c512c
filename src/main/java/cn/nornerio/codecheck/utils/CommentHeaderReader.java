/*
 * Extracts the leading comment of a dependency's file and stores it as that dependency's content.
 * readHeaderComments reads the file as UTF-8 and drops empty lines. It tries for a leading block
 * comment first and falls back to a run of leading line comments only when none was found; both
 * collectors append into one shared list. loadContent joins the result with newlines. When nothing
 * was found and the dependency is not a component, it stores the whole file text from
 * DependencyFileProcessor instead.
 */
package cn.nornerio.codecheck.utils;

import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 从依赖文件中获取文件头注释
 */
public class CommentHeaderReader {

    private static final Logger LOGGER = LoggerFactory.getLogger(CommentHeaderReader.class);

    /**
     * 将制定依赖文件注释内容写入到Dependency
     * 如果没有文件头注释且不是组件，则整个文件内容作为注释写入
     *
     * @param dep
     */
    public static void loadContent(Dependency dep) {

        String fileComment = "";
        List<String> fileContentList = null;
        try {
            // An IOException is only logged, leaving the list null so the code below treats the
            // file as having no header comment.
            fileContentList = readHeaderComments(dep.getActualFile());
        } catch (IOException ex) {
            LOGGER.error("读取文件{}错误，原因：{}", dep.getActualFilePath(), ex.getMessage());
        }
        if (fileContentList != null) {
            for (String comment : fileContentList) {
                fileComment += comment + "\n";
            }
        }
        // Components keep an empty content when no header is found; only non-components fall back
        // to the full file text.
        if (Utils.isEmpty(fileComment) && !dep.isComponent()) {
            fileComment = DependencyFileProcessor.getFileContent(dep.getActualFile());
            dep.setContent(fileComment);
        } else {
            dep.setContent(fileComment);
        }
    }

    /**
     * 读取给定文件的文件头注释
     *
     * @param file
     * @return 文件头注释
     */
    public static List<String> readHeaderComments(File file) throws IOException {
        // A null file gives null rather than an empty list, which loadContent also handles.
        if (file == null) {
            return null;
        }

        // Empty lines are removed first, so index 0 below is the first non-empty line and a header
        // may follow leading empty lines.
        List<String> lines = FileUtils.readLines(file, "utf-8").stream().filter(l -> Utils.isNotEmpty(l))
                .collect(Collectors.toList());
        List<String> comments = Lists.newArrayList();
        collectBlockComment(lines, comments);
        // 未获取到块注释，尝试使用单行注释
        if (Utils.isEmpty(comments)) {
            collectLineComments(lines, comments);
        }
        return comments;
    }

    /**
     * 获取行注释
     *
     * @param lines
     * @param comments
     */
    private static void collectLineComments(List<String> lines, List<String> comments) {
        if (Utils.isEmpty(lines)) {
            return;
        }
        // A file with exactly one non-empty line yields no line comments, since that case is
        // handled only by collectBlockComment. Collection stops at the first line not starting
        // with //, e.g. "// a", "// b", "int x;" keeps the first two lines.
        if (lines.size() != 1) {
            String firstLine = lines.get(0);
            if (firstLine.trim().startsWith("//")) {
                for (String line : lines) {
                    if (line.trim().startsWith("//")) {
                        comments.add(line);
                    } else {
                        return;
                    }
                }
            }
        }
    }

    /**
     * 获取块注释
     *
     * @param lines
     * @param comments
     */
    private static void collectBlockComment(List<String> lines, List<String> comments) {
        if (Utils.isNotEmpty(lines)) {
            if (lines.size() == 1) {
                String onlyLine = lines.get(0);
                int headerStartLoc = onlyLine.indexOf("/*");
                int lastLineLoc = onlyLine.indexOf("*/");
                try {
                    if (headerStartLoc != -1 && lastLineLoc != 1 && lastLineLoc != -1) {
                        if (lastLineLoc > headerStartLoc) {
                            comments.add(onlyLine.substring(headerStartLoc, lastLineLoc + 2));
                        }
                    }
                } catch (Exception ex) {
                    LOGGER.error(ex.getMessage());
                }
                return;
            }

            String firstLine = lines.get(0);
            if (firstLine.startsWith("/*")) {
                for (String line : lines) {
                    if (line.contains("*/")) {  //结束行
                        int lastLineLoc = line.indexOf("*/");
                        comments.add(line.substring(0, lastLineLoc + 2));
                        return;
                    }
                    comments.add(line);
                }
            }
        }
    }
}
