/*
 * Writes a conanfile.py whose requires is a Python list of two quoted references, then checks that
 * RequirementsParser.parseRequires gives each reference without its quotes, comma or bracket, in
 * file order.
 */
package cn.nornerio.codecheck.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The requires of a conanfile.py, read where conan is absent. */
class RequirementsParserTest {

    @TempDir
    Path tmp;

    @Test
    void requiresInAListEndAtTheirQuotes() throws IOException {
        Path conanfile = Files.writeString(tmp.resolve("conanfile.py"),
                "class App(ConanFile):\n    requires = [\"fmt/9.1.0\", \"spdlog/1.11.0\"]\n");
        List<String> requires = new ArrayList<>();
        // The parser adds its results to the list passed in. The list starts empty, so the
        // equality below sees only what this call added.
        RequirementsParser.parseRequires(conanfile.toString(), requires);
        assertEquals(List.of("fmt/9.1.0", "spdlog/1.11.0"), requires);
    }
}
