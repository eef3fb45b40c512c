/*
 * Passes deps.edn and project.clj files through ProjectJobs.analyse and checks the Maven
 * coordinates reported, both in the artifact set and among the dependency-tree nodes. Each test
 * also requires an error log from the Clojure analyzer that names the command it tried. The
 * assertions therefore hold only on the path where the files are read directly. Artifacts are
 * compared with set equality, so any extra coordinate fails the test, including one for the
 * project itself.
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

/**
 * Clojure Package Analyzer on deps.edn and project.clj. Without clj and lein on the PATH the
 * command fails, which an error log records, and the files themselves are parsed.
 */
class JvmClojureTest {

    /**
     * hasErrLog matches error logs by this analyzer name.
     */
    private static final String ANALYZER = "Clojure Package Analyzer";

    @TempDir
    Path tmp;

    @Test
    void depsEdnDeclaresItsDependencies() throws IOException {
        // Each key of :deps splits at its slash into group and artifact, and :mvn/version supplies
        // the version, so org.clojure/clojure with 1.11.1 becomes org.clojure:clojure:1.11.1.
        JSONObject result = ProjectJobs.analyse(tmp, "D", Map.of("deps.edn", ProjectJobs.text(
                "{:deps {org.clojure/clojure {:mvn/version \"1.11.1\"}\n"
                        + "        cheshire/cheshire {:mvn/version \"5.12.0\"}}}\n")));
        Set<String> expected = Set.of("org.clojure:clojure:1.11.1", "cheshire:cheshire:5.12.0");
        assertEquals(expected, ProjectJobs.mavenArtifacts(result));
        assertTrue(ProjectJobs.treeNodes(result).containsAll(expected), ProjectJobs.treeNodes(result).toString());
        assertTrue(ProjectJobs.hasErrLog(result, ANALYZER, "clj -Spath"), result.toJSONString());
    }

    /** In b, the vector starts on the line after :dependencies, one line holds two vectors, one has exclusions. */
    @Test
    void projectCljDeclaresItsDependencies() throws IOException {
        JSONObject result = ProjectJobs.analyse(tmp, "D", Map.of("project.clj", ProjectJobs.text(
                "(defproject demo \"0.1.0\"\n"
                        + "  :dependencies [[org.clojure/clojure \"1.11.1\"]\n"
                        + "                 [ring/ring-core \"1.11.0\"]])\n"),
                "b/project.clj", ProjectJobs.text("(defproject b \"0.1.0\"\n  :dependencies\n"
                        + "  [[cheshire \"5.12.0\"] [clj-time \"0.15.2\"]\n"
                        + "   [compojure \"1.7.0\" :exclusions [commons-io]]])\n")));
        // A bare name such as cheshire is used as both group and artifact, giving
        // cheshire:cheshire:5.12.0. The excluded commons-io and the defproject names demo and b
        // must not appear.
        Set<String> expected = Set.of("org.clojure:clojure:1.11.1", "ring:ring-core:1.11.0", "cheshire:cheshire:5.12.0",
                "clj-time:clj-time:0.15.2", "compojure:compojure:1.7.0");
        assertEquals(expected, ProjectJobs.mavenArtifacts(result));
        assertTrue(ProjectJobs.treeNodes(result).containsAll(expected), ProjectJobs.treeNodes(result).toString());
        assertTrue(ProjectJobs.hasErrLog(result, ANALYZER, "lein classpath"), result.toJSONString());
    }
}
