/*
 * Analyses a saved vcpkg list and checks the dependencies and their edges under the folder. It
 * then checks that no open descriptor of this JVM still refers to the list file.
 */
package cn.nornerio.codecheck;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A saved `vcpkg list` output. */
class NativeVcpkgTest {

    @TempDir
    Path tmp;

    private static String readLink(Path fd) {
        try {
            // Descriptors that have gone away or are not links give an empty string, so the scan
            // carries on.
            return Files.readSymbolicLink(fd).toString();
        } catch (IOException e) {
            return "";
        }
    }

    @Test
    void vcpkgListEntriesAreCmakeDependenciesUnderTheFolder() throws IOException {
        // Each line holds port:triplet, a version and a description. The #2 suffix is dropped from
        // the version, and neither the triplet nor the description enters the name.
        JSONObject result = ProjectJobs.analyse(tmp, "vcpkg", Map.of("vcpkg_installed_list.txt", ProjectJobs.text(
                "fmt:x64-linux                                     10.2.1#2            {fmt} is a formatting library\n"
                        + "zlib:x64-linux                                    1.3.1               A compression library\n")));
        assertTrue(ProjectJobs.dependencies(result).containsAll(Set.of("cmake fmt 10.2.1", "cmake zlib 1.3.1")),
                result.toJSONString());
        assertTrue(ProjectJobs.treeEdges(result).containsAll(Set.of("vcpkg unknown > fmt 10.2.1", "vcpkg unknown > zlib 1.3.1")),
                result.toJSONString());
        // The parse closes its reader: no file descriptor of this JVM (/proc/self/fd) still points at the list.
        try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
            // /proc/self/fd exists on Linux; each entry there is a link to a file this process
            // holds open.
            assertTrue(fds.noneMatch(fd -> readLink(fd).contains("vcpkg_installed_list.txt")));
        }
    }
}
