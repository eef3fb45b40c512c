package cn.nornerio.codecheck;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An rpm .spec file. */
class NativeRpmSpecTest {

    @TempDir
    Path tmp;

    @Test
    void specRequiresAreCmakeDependenciesWithTheirVersions() throws IOException {
        JSONObject result = ProjectJobs.analyse(tmp, "rpmspec", Map.of("demo.spec", ProjectJobs.text(
                "Name: demo\nVersion: 1.0\nRelease: 1\nSummary: Demo\nLicense: MIT\nBuildRequires: gcc\n"
                        + "Requires: openssl >= 1.1.1, zlib = 1.2.11\nRequires: perl(Thread::Queue) >= 2.11\n\n%description\nDemo.\n")));
        Set<String> dependencies = ProjectJobs.dependencies(result);
        assertTrue(dependencies.containsAll(Set.of("cmake gcc fillWithDBLatestVersion", "cmake openssl 1.1.1",
                "cmake zlib 1.2.11", "cmake perl(Thread::Queue) 2.11")), result.toJSONString());
        assertTrue(dependencies.stream().noneMatch(d -> d.startsWith("cmake = ") || d.startsWith("cmake 1.2.11 ")),
                result.toJSONString());
    }
}
