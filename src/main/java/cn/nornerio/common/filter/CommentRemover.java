/*
 * Marks comment lines and blank lines in source text by prefixing them with "1 " and leaves other
 * lines unprefixed, so a later pass can skip them by line number. removeComments chooses a
 * block-comment pattern and a line-comment pattern from the file extension. stripCommentBlocks
 * first rewrites each block match so that every line in it carries the mark. markSkippedLines then
 * walks the result line by line, marking blank lines and whole-line comments. A marked block keeps
 * its line count, so output lines stay aligned with input lines.
 */
package cn.nornerio.common.filter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommentRemover {
    private static final Logger log = LoggerFactory.getLogger(CommentRemover.class);

    /**
     * With DOTALL and MULTILINE, ^ matches at every line start and the lazy .+? can span lines,
     * so a block is found only when its opener starts a line, after optional spaces.
     */
    private static Pattern blockCommentPattern = Pattern.compile("(^(\\ +)?(/\\*).+?(\\*/))", Pattern.DOTALL | Pattern.MULTILINE);
    private static Pattern htmlCommentPattern = Pattern.compile("(^(\\ +)?(<!--).+?(-->))", Pattern.DOTALL | Pattern.MULTILINE);
    /**
     * Covers both triple double quotes and triple single quotes, so a docstring that opens a line
     * is marked like a block comment.
     */
    private static Pattern tripleQuotePattern = Pattern.compile("(^(\\ +)?(\"\"\").+?(\"\"\"))|(^(\\ +)?(''').+?(''')" +
            ")", Pattern.DOTALL | Pattern.MULTILINE);
    private static Pattern luaBlockPattern = Pattern.compile("(^(\\ +)?(--\\[\\[).+?(--\\]\\]))", Pattern.DOTALL | Pattern.MULTILINE);
    /**
     * A line-starting #_ followed by a quoted run, up to the next double quote, is handled as a
     * block.
     */
    private static Pattern hashQuotePattern = Pattern.compile("(^(\\ +)?(\\#\\_\").+?(\"))", Pattern.DOTALL | Pattern.MULTILINE);
    /**
     * Any double-quoted run that opens a line, up to the next double quote, is handled as a block.
     */
    private static Pattern quotePattern = Pattern.compile("(^(\\ +)?(\").+?(\"))", Pattern.DOTALL | Pattern.MULTILINE);
    /**
     * Line patterns are applied with matches(), so only a line whose first non-space text is the
     * marker counts: "x = 1; // note" stays code. Only spaces, not tabs, may come before the
     * marker.
     */
    private static Pattern doubleSlashPattern = Pattern.compile("(^(//)(.+)?)|(^(\\ +)//(.+)?)");
    private static Pattern hashPattern = Pattern.compile("(^(#)(.+)?)|(^(\\ +)#(.+)?)");
    /**
     * Adds "-- " lines to the hash form. The trailing space is required, so "--x" stays code.
     */
    private static Pattern hashDashPattern = Pattern.compile("(^(#)(.+)?)|(^(\\ +)#(.+)?)|(^(\\-\\-\\ )(.+)?)|(^(\\ +)(\\-\\-\\ )(.+)?)");
    private static Pattern percentPattern = Pattern.compile("(^(\\%)(.+)?)|(^(\\ +)\\%(.+)?)");
    private static Pattern apostrophePattern = Pattern.compile("(^(\\')(.+)?)|(^(\\ +)\\'(.+)?)");
    private static Pattern semicolonPattern = Pattern.compile("(^(\\;)(.+)?)|(^(\\ +)\\;(.+)?)");
    private static Pattern doubleColonPattern = Pattern.compile("(^(\\:\\:)(.+)?)|(^(\\ +)(\\:\\:)(.+)?)");

    public static String removeComments(String sourceCode, String extension) {
        // Extensions are compared exactly and case-sensitively, so "JAVA" falls through to the
        // default.
        if("java".equals(extension) || "gradle".equals(extension)) {
            return stripCommentBlocks(sourceCode, blockCommentPattern, doubleSlashPattern);
        }

        if("xml".equals(extension)) {
            return stripCommentBlocks(sourceCode, htmlCommentPattern, null);
        }

        if("yml".equals(extension) || "yaml".equals(extension) || "properties".equals(extension)) {
            return stripCommentBlocks(sourceCode, null, hashPattern);
        }

        if("css".equals(extension)) {
            return stripCommentBlocks(sourceCode, blockCommentPattern, null);
        }

        if("bat".equals(extension)){
            return stripCommentBlocks(sourceCode, null, doubleColonPattern);
        }

        if("sh".equals(extension) || "bash".equals(extension)){
            return stripCommentBlocks(sourceCode, null, hashPattern);
        }

        if("c".equals(extension) || "c++".equals(extension) || "cpp".equals(extension)    || "cc".equals(extension)) {
            return stripCommentBlocks(sourceCode, blockCommentPattern, doubleSlashPattern);    }

        if("js".equals(extension)) {
            return stripCommentBlocks(sourceCode, blockCommentPattern, doubleSlashPattern);
        }

        if("html".equals(extension) || "htm".equals(extension) || "shtml".equals(extension)) {
            return stripCommentBlocks(sourceCode, htmlCommentPattern, null);
        }

        if("lua".equals(extension)) {
            return stripCommentBlocks(sourceCode, luaBlockPattern, hashDashPattern);
        }

        if("sql".equals(extension)) {
            return stripCommentBlocks(sourceCode, blockCommentPattern, hashDashPattern);
        }

        if("py".equals(extension) || "pyw".equals(extension) || "dyf".equals(extension) || "dyn".equals(extension) || "ply".equals(extension)) {
            return stripCommentBlocks(sourceCode, tripleQuotePattern, hashPattern);
        }

        if("php".equals(extension)) {
            return stripCommentBlocks(sourceCode, blockCommentPattern, doubleSlashPattern);
        }

        if("rs".equals(extension)) {
            return stripCommentBlocks(sourceCode, blockCommentPattern, doubleSlashPattern);
        }

        if("pl".equals(extension) || "perl".equals(extension)) {
            return stripCommentBlocks(sourceCode, blockCommentPattern, hashPattern);
        }

        if("vb".equals(extension) || "vbs".equals(extension) || "vba".equals(extension)) {
            return stripCommentBlocks(sourceCode,null, apostrophePattern);
        }

        if("swift".equals(extension)) {
            return stripCommentBlocks(sourceCode, blockCommentPattern, doubleSlashPattern);
        }

        if("asm".equals(extension)) {
            return stripCommentBlocks(sourceCode,null, semicolonPattern);
        }

        if("kt".equals(extension) || "kts".equals(extension)) {
            return stripCommentBlocks(sourceCode, blockCommentPattern, doubleSlashPattern);
        }

        if("erl".equals(extension)) {
            return stripCommentBlocks(sourceCode,null, percentPattern);
        }

        if("clj".equals(extension) || "cljc".equals(extension)) {
            return stripCommentBlocks(sourceCode, hashQuotePattern, semicolonPattern);
        }

        if("r".equals(extension) || "rd".equals(extension) || "rproj".equals(extension)) {
            return stripCommentBlocks(sourceCode, quotePattern, hashPattern);
        }

        if("m".equals(extension) || "mm".equals(extension)) {
            return stripCommentBlocks(sourceCode, blockCommentPattern, doubleSlashPattern);
        }

        // An extension with no case, such as json or md, gets neither pattern, so only blank lines
        // are marked.
        return stripCommentBlocks(sourceCode,null, null);
    }

    private static String stripCommentBlocks(String sourceCode, Pattern blockCommentPattern, Pattern lineCommentPattern) {
        // Matching runs over the untouched sourceCode while replacements go into result, so marked
        // text is never fed back into the matcher.
        String result = sourceCode;
        Matcher matcher;
        if(null != blockCommentPattern) {
            matcher = blockCommentPattern.matcher(sourceCode);

            while(matcher.find()) {
                String group = matcher.group();
                // String.replace swaps every occurrence of the matched text, not just this one.
                result = result.replace(group, markBlockComment(group));
            }
        }

        // Line marking runs even without a line pattern, because blank lines are always marked.
        return markSkippedLines(result, lineCommentPattern);
    }

    private static String markBlockComment(String sourceCode) {
        StringBuilder result = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(IOUtils.toInputStream(sourceCode,
                String.valueOf(StandardCharsets.UTF_8)), StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                // Every line of the block gets the prefix. The final trim drops the last newline,
                // so the replacement has exactly as many lines as the match.
                result.append("1").append(" ").append(line).append("\n");
            }
        } catch (Exception e) {
            log.error("Conversion Annotation Block Error:", e);
        }
        return result.toString().trim();
    }

    private static String markSkippedLines(String sourceCode, Pattern lineCommentPattern) {
        StringBuilder result = new StringBuilder();

        try (BufferedReader br = new BufferedReader(new InputStreamReader(IOUtils.toInputStream(sourceCode, String.valueOf(StandardCharsets.UTF_8)), StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                // Blank and whitespace-only lines are marked before the comment test, so they are
                // skipped in every language.
                if (StringUtils.isBlank(line)) {
                    result.append("1").append(" ").append(line).append("\n");
                    continue;
                }

                // Lines already marked by the block pass begin with "1", fail every line pattern
                // and so never get a second prefix.
                if (null != lineCommentPattern && lineCommentPattern.matcher(line).matches()) {
                    result.append("1").append(" ").append(line).append("\n");
                } else {
                    // Code lines stay unprefixed here. FileFilter2 tells them apart from marked
                    // lines by their first character.
                    result.append(line).append("\n");
                }
            }
        } catch (Exception e) {
            log.error("Conversion Annotation Line Error:", e);
        }

        // The trim removes the final newline and any leading whitespace on the first line. On a
        // read error, the lines built so far are returned.
        return result.toString().trim();
    }
}
