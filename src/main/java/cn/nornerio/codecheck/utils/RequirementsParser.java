/*
 * Reads a whole text file and appends to the caller's list every name/rest token found on lines
 * containing requires, skipping lines that mention python_requires or conan_tools.
 */
package cn.nornerio.codecheck.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 解析文件中 requires 声明的依赖
 *
 */
public final class RequirementsParser {

    /**
     * The file is decoded with the platform default charset, and a blank file adds nothing. The
     * substring tests are case-sensitive, the pattern is compiled anew for each matching line, and
     * duplicates are kept.
     */
    @SneakyThrows
    public static void parseRequires(String filepath, List<String> requires) {
        File file = new File(filepath);
        String content;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
            content = IOUtils.toString(in);
        }

        if (StringUtils.isBlank(content)) {
            return;
        }

        String[] lines = content.split("\n");
        for (String line : lines) {
            if (line.contains("requires") && !line.contains("python_requires") && !line.contains("conan_tools")) {
                // 匹配正则表达式
                Pattern pattern = Pattern.compile("[a-zA-Z0-9_\\-\\.]+/[^\"']+",
                        Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
                Matcher matcher = pattern.matcher(line);
                // A match runs from a name made of letters, digits, _, - or . through the slash up
                // to the next quote. So self.requires("boost/1.80.0@user/stable") yields
                // boost/1.80.0@user/stable, and "zlib/1.2.11", "openssl/3.0" on one line yields
                // two entries.
                while (matcher.find()) {
                    String group = matcher.group();
                    List<String> collect = Arrays.stream(group.split("\",\\s*\"")).collect(Collectors.toList());
                    requires.addAll(collect);
                }
            }
        }
    }

}
