package cn.nornerio.codecheck;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A saved `vcpkg list` output. */
class NativeVcpkgTest {

    @TempDir
    Path tmp;

    @Test
    void vcpkgListEntriesAreCmakeDependenciesUnderTheFolder() throws IOException {
        JSONObject result = ProjectJobs.analyse(tmp, "vcpkg", Map.of("vcpkg_installed_list.txt", ProjectJobs.text(
                "fmt:x64-linux                                     10.2.1#2            {fmt} is a formatting library\n"
                        + "zlib:x64-linux                                    1.3.1               A compression library\n")));
        assertTrue(ProjectJobs.dependencies(result).containsAll(Set.of("cmake fmt 10.2.1", "cmake zlib 1.3.1")),
                result.toJSONString());
        assertTrue(ProjectJobs.treeEdges(result).containsAll(Set.of("vcpkg unknown > fmt 10.2.1", "vcpkg unknown > zlib 1.3.1")),
                result.toJSONString());
    }
}
