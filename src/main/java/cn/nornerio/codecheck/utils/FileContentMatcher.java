/*
 * Reports whether a file's UTF-8 text contains a match for any of several regular expressions,
 * compiling every pattern first and then searching with a single Scanner.
 */
package cn.nornerio.codecheck.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

/**
 * File文件内容工具类.
 *
 **/
public final class FileContentMatcher {

    @SneakyThrows
    public static boolean containsAnyPattern(File f, String[] patterns) {
        List<Pattern> compiledPatternList = new ArrayList<>();
        for (String pattern : patterns) {
            compiledPatternList.add(Pattern.compile(pattern));
        }

        final Scanner sc;
        sc = new Scanner(f, "UTF-8");
        try {
            // anyMatch stops at the first pattern found; a failed search does not move the
            // scanner, so each later pattern still searches from the start, with horizon 0
            // allowing the whole file to be buffered.
            return compiledPatternList.stream().anyMatch((pattern) -> (sc.findWithinHorizon(pattern, 0) != null));
        } finally {
            sc.close();
        }
    }

}
