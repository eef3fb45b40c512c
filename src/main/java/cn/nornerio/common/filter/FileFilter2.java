/*
 * Combines the accessor map with the comment-marked text to classify each line of a file. Lines
 * inside a trivial getter or setter, and lines the comment pass already marked, are copied as
 * skipped. Other lines run through the language's processor chain on one shared FileLineBean. A
 * line is kept only if text remains, and CodeRewriter then builds the emitted text. Both helpers
 * get the same source, so their line numbers agree.
 */
package cn.nornerio.common.filter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileFilter2 {
    private static final Logger log = LoggerFactory.getLogger(FileFilter2.class);

    /**
     * language is used as the extension. Each output line is prefixed with "0 " for kept,
     * rewritten code or "1 " for a skipped line.
     */
    public static String filterFile(String sourceCode, String language) {
        Map<Integer, Integer> accessors = AccessorLocator.findAccessorLines(sourceCode, language);
        String newStr = CommentRemover.removeComments(sourceCode, language);

        FileLineBean line = new FileLineBean();
        FileLineBean remove;
        StringBuilder codeContentSb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(IOUtils.toInputStream(newStr, StandardCharsets.UTF_8), StandardCharsets.UTF_8))) {

            String fileLine;
            int lineNum = 0, endLine = 0;
            while ((fileLine = br.readLine()) != null) {
                lineNum = lineNum + 1;
                try {
                    /**
                     * Identifying get/set is completed
                     */
                    if (!accessors.isEmpty() && accessors.containsKey(lineNum)) {
                        endLine = accessors.get(lineNum);
                    }
                    if (lineNum <= endLine) {
                        codeContentSb.append("1").append(" ").append(fileLine).append("\n");
                        continue;
                    }
                    // Lines marked by the comment pass already begin with "1 " and are copied
                    // unchanged.
                    if (fileLine.charAt(0) == '1') {
                        codeContentSb.append(fileLine).append("\n");
                        continue;
                    }

                    // The same bean is reused for every line and only filteredLine is reset;
                    // remove is that same object.
                    line.filteredLine = fileLine;
                    // A language with no list here gets null. Iterating null throws
                    // NullPointerException inside applyProcessors, which is caught, so the line
                    // comes back unfiltered and is kept.
                    remove = applyProcessors(line, LanguageConfig.processorsByLanguage.get(language));

                    if (StringUtils.isEmpty(remove.filteredLine)){
                        codeContentSb.append("1").append(" ").append(fileLine).append("\n");
                        continue;
                    }

                    // The rewrite receives both the original line and its filtered text.
                    codeContentSb.append("0").append(" ").append(CodeRewriter.rewrite(fileLine, remove.filteredLine, language)).append("\n");

                } catch (IllegalStateException e) {
                    log.error("[err6]文件语义解析异常, fileLine=" + fileLine.toString(), e);
                    // 去掉本行已写入的部分并标记为跳过，输出行号仍与源文件对齐
                    codeContentSb.setLength(codeContentSb.lastIndexOf("\n") + 1);
                    codeContentSb.append("1").append(" ").append(fileLine).append("\n");
                }
            }
        } catch (Exception e) {
            // Any other exception stops reading, and the output built so far is returned.
            log.error("[err7]readLine method in readTargetFile() error!", e);
        }

        return codeContentSb.toString();
    }

    /**
     * Runs each processor in turn, stopping once the filtered line becomes empty.
     */
    private static FileLineBean applyProcessors(FileLineBean line, List<FileProcessor> processors) {
        try {
            for (FileProcessor p : processors) {
                // The NullPointerException only serves to leave the loop early. The catch returns
                // the bean with its empty text, which the caller reads as a skipped line.
                if(StringUtils.isEmpty(line.filteredLine)) {
                    throw new NullPointerException();
                }
                p.process(line);
                if(StringUtils.isEmpty(line.filteredLine)) {
                    throw new NullPointerException();
                }
            }
        } catch (NullPointerException e) {
            return line;
        }
        return line;
    }
}
