/*
 * Checks that a conanfile.txt run through ProjectJobs.analyse yields exactly its [requires]
 * entries as cmake dependencies.
 */
package cn.nornerio.codecheck;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A conanfile.txt (conan install where conan works, the file parse otherwise); only its requires are dependencies. */
class NativeConanTest {

    @TempDir
    Path tmp;

    @Test
    void conanRequiresAreCmakeDependencies() throws IOException {
        JSONObject result = ProjectJobs.analyse(tmp, "conan", Map.of("conanfile.txt", ProjectJobs.text(
                "[requires]\nzlib/1.2.11 # compression\nopenssl/1.1.1k@conan/stable\n\n[generators]\ncmake\n\n"
                        + "[options]\nzlib/*:shared=True\n\n[imports]\nbin, *.dll -> ./bin\n")));
        // The trailing # comment and the @conan/stable suffix stay out of the names and versions.
        // The generators, options and imports sections add nothing, and assertEquals enforces this
        // by demanding the exact set.
        assertEquals(Set.of("cmake zlib 1.2.11", "cmake openssl 1.1.1k"), ProjectJobs.dependencies(result), result.toJSONString());
    }
}
