/*
 * Runs one Gopkg.lock by two routes. The first is a Phase_12 analysis; the second is a Phase_1
 * collection handed to the service's processing. Both must produce the same tree edges.
 */
package cn.nornerio.codecheck;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A Gopkg.lock project (Golang Dep Analyzer and its hook). */
class NativeGodepTest {

    /**
     * Shared by both tests. The second project has a branch and a revision but no version, and the
     * solve-meta table lists no project.
     */
    private static final Map<String, byte[]> GOPKG_LOCK = Map.of("Gopkg.lock", ProjectJobs.text(
            "[[projects]]\n  name = \"github.com/pkg/errors\"\n  packages = [\".\"]\n"
                    + "  revision = \"645ef00459ed84a119197bfb8d8205042c6df63d\"\n  version = \"v0.8.0\"\n\n"
                    + "[[projects]]\n  branch = \"master\"\n  name = \"golang.org/x/net\"\n"
                    + "  revision = \"a680a1efc54dd51c040b3b5ce4939ea3cf2ea0d1\"\n\n"
                    + "[solve-meta]\n  analyzer-name = \"dep\"\n"));

    @TempDir
    Path tmp;

    @Test
    void lockedProjectsAreGolangDependenciesUnderTheArchive() throws IOException {
        JSONObject result = ProjectJobs.analyse(tmp, "godep", GOPKG_LOCK);
        // A locked project without a version gets the version fillWithDBLatestVersion.
        assertTrue(ProjectJobs.dependencies(result).containsAll(Set.of("Golang github.com/pkg/errors 0.8.0",
                "Golang golang.org/x/net fillWithDBLatestVersion")), result.toJSONString());
        // The root is the archive name with an empty version, which leaves two spaces before the
        // >.
        assertTrue(ProjectJobs.treeEdges(result).containsAll(Set.of("godep.zip  > github.com/pkg/errors 0.8.0",
                "godep.zip  > golang.org/x/net fillWithDBLatestVersion")), result.toJSONString());
    }

    @Test
    void collectedFeatureIsProcessedIntoTheSameTree() throws IOException {
        // The service processing a collected Phase_1 feature must reach the same edges as the
        // direct Phase_12 run.
        JSONObject result = ProjectJobs.collectAndProcess(tmp, "godep", GOPKG_LOCK);
        assertTrue(ProjectJobs.treeEdges(result).containsAll(Set.of("godep.zip  > github.com/pkg/errors 0.8.0",
                "godep.zip  > golang.org/x/net fillWithDBLatestVersion")), result.toJSONString());
    }
}
