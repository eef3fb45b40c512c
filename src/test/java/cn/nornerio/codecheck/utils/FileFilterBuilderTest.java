/*
 * Builds a filter from two regexes and checks that it accepts a name matching either one, not only
 * the last one added.
 */
package cn.nornerio.codecheck.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileFilter;

import org.junit.jupiter.api.Test;

class FileFilterBuilderTest {

    @Test
    void everyRegexIsApplied() {
        FileFilter filter = new FileFilterBuilder().addRegexes("a.*\\.txt", "b.*\\.txt").build();
        assertTrue(filter.accept(new File("a1.txt")));
        assertTrue(filter.accept(new File("b1.txt")));
    }
}
