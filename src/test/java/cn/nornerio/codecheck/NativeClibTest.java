/*
 * Reads the dependencies map of a clib.json, whose keys have the form owner/name and whose values
 * are versions. Each entry becomes a cmake dependency under a root node named clib with version
 * unknown. The manifest's own name and version do not name that root, and no error log may appear.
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

/** A clib.json manifest. */
class NativeClibTest {

    @TempDir
    Path tmp;

    @Test
    void clibDependenciesAreCmakeDependencies() throws IOException {
        JSONObject result = ProjectJobs.analyse(tmp, "clib", Map.of("clib.json", ProjectJobs.text(
                "{\"name\":\"demo\",\"version\":\"0.1.0\",\"dependencies\":{\"clibs/list\":\"0.0.6\",\"stephenmathieson/trim.c\":\"0.0.2\"}}")));
        // Each key is kept whole, slash included, as the dependency name.
        assertTrue(ProjectJobs.dependencies(result).containsAll(Set.of("cmake clibs/list 0.0.6",
                "cmake stephenmathieson/trim.c 0.0.2")), result.toJSONString());
        assertTrue(ProjectJobs.treeEdges(result).containsAll(Set.of("clib unknown > clibs/list 0.0.6",
                "clib unknown > stephenmathieson/trim.c 0.0.2")), result.toJSONString());
        assertEquals(Set.of(), ProjectJobs.errLogs(result), result.toJSONString());
    }
}
