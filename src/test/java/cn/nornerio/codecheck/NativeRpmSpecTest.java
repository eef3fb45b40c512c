/*
 * Checks rpm requirement extraction twice. One case is a .spec file analysed in-process. The other
 * is a .rpm whose requires come from an rpm script put first on a child JVM's PATH.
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

/** An rpm .spec file, and an .rpm package's requires. */
class NativeRpmSpecTest {

    @TempDir
    Path tmp;

    @Test
    void specRequiresAreCmakeDependenciesWithTheirVersions() throws IOException {
        // BuildRequires counts too, without a version. Comma-separated Requires are split, and the
        // operators are dropped, keeping the version after >= or =.
        JSONObject result = ProjectJobs.analyse(tmp, "rpmspec", Map.of("demo.spec", ProjectJobs.text(
                "Name: demo\nVersion: 1.0\nRelease: 1\nSummary: Demo\nLicense: MIT\nBuildRequires: gcc\n"
                        + "Requires: openssl >= 1.1.1, zlib = 1.2.11\nRequires: perl(Thread::Queue) >= 2.11\n\n%description\nDemo.\n")));
        Set<String> dependencies = ProjectJobs.dependencies(result);
        assertTrue(dependencies.containsAll(Set.of("cmake gcc fillWithDBLatestVersion", "cmake openssl 1.1.1",
                "cmake zlib 1.2.11", "cmake perl(Thread::Queue) 2.11")), result.toJSONString());
        // Ensures that splitting the first Requires line takes neither the = nor the version for a
        // name.
        assertTrue(dependencies.stream().noneMatch(d -> d.startsWith("cmake = ") || d.startsWith("cmake 1.2.11 ")),
                result.toJSONString());
    }

    /** A 32-bit package: rpm (here a script printing its answer) lists sonames without the (64bit) part. */
    @Test
    void rpmRequiresAreCmakeDependencies() throws Exception {
        // The script prints four requirements: a bare soname, the same soname with a GLIBC symbol
        // version, a perl module and a versioned library.
        String path = ProjectJobs.pathWithTool(tmp, "rpm", "printf 'libc.so.6\\nlibc.so.6(GLIBC_2.1)\\nperl(Thread::Queue) >= 2.11\\n"
                + "zlib >= 1.2.11\\n'\n");
        // Only the .rpm file name matters here; its bytes are just the text rpm.
        JSONObject result = ProjectJobs.analyseInChild(tmp, "rpm", Map.of("demo-1.0-1.i686.rpm", ProjectJobs.text("rpm")),
                path);
        // libc.so.6 becomes libc without a version, and libc.so.6(GLIBC_2.1) becomes glibc 2.1.
        // assertEquals rules out any other entry.
        assertEquals(Set.of("cmake libc fillWithDBLatestVersion", "cmake glibc 2.1", "cmake perl(Thread::Queue) 2.11",
                "cmake zlib 1.2.11"), ProjectJobs.dependencies(result), result.toJSONString());
    }
}
