/*
 * Analyses a Bazel WORKSPACE with three http_archive entries and one git_repository next to a
 * C/C++ BUILD file. Each repository must become a cmake dependency and a child of a root node
 * named bazel with version unknown. The cc_library in BUILD contributes nothing required, and no
 * error log may appear.
 */
package cn.nornerio.codecheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A Bazel WORKSPACE with a C/C++ BUILD file. */
class NativeBazelTest {

    @TempDir
    Path tmp;

    @Test
    void workspaceRepositoriesAreCmakeDependencies() throws IOException {
        // Versions come from different fields. zlib's strip_prefix zlib-1.2.11 gives 1.2.11.
        // gtest's tag v1.10.0 gives 1.10.0 with the v dropped, under the name googletest from the
        // remote. abseil-cpp-20230125.3 gives 20230125.3 under the rule name.
        // googletest-release-1.8.1 gives release-1.8.1.
        JSONObject result = ProjectJobs.analyse(tmp, "bazel", Map.of(
                "WORKSPACE", ProjectJobs.text("http_archive(\n    name = \"zlib\",\n    urls = [\"https://zlib.net/zlib-1.2.11.tar.gz\"],\n"
                        + "    strip_prefix = \"zlib-1.2.11\",\n)\n\ngit_repository(\n    name = \"gtest\",\n"
                        + "    remote = \"https://github.com/google/googletest.git\",\n    tag = \"v1.10.0\",\n)\n\n"
                        + "http_archive(\n    name = \"com_google_absl\",\n    strip_prefix = \"abseil-cpp-20230125.3\",\n)\n\n"
                        + "http_archive(\n    name = \"com_google_googletest\",\n    strip_prefix = \"googletest-release-1.8.1\",\n)\n"),
                "BUILD", ProjectJobs.text("cc_library(\n    name = \"hello\",\n    srcs = [\"hello.cc\"],\n)\n")));
        assertTrue(ProjectJobs.dependencies(result).containsAll(Set.of("cmake zlib 1.2.11", "cmake googletest 1.10.0",
                "cmake com_google_absl 20230125.3", "cmake com_google_googletest release-1.8.1")), result.toJSONString());
        assertTrue(ProjectJobs.treeEdges(result).containsAll(Set.of("bazel unknown > zlib 1.2.11",
                "bazel unknown > googletest 1.10.0")), result.toJSONString());
        assertEquals(Set.of(), ProjectJobs.errLogs(result), result.toJSONString());
    }
}
