/*
 * Checks the perl packages taken from a cpanfile in process. It also checks that a child run whose
 * cpan reads its input still finishes with the cpanfile's package. Finally it checks that a
 * cpanfile next to pip and npm files leaves their packages and trees in place.
 */
package cn.nornerio.codecheck;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A cpanfile project analysed in process; cpanm is absent, so the cpanfile's requires give the packages.
 */
class ScriptPerlTest {

    @TempDir
    Path tmp;

    @Test
    void cpanfileRequiresGiveThePackages() throws IOException {
        // The requires lines quote names with single or double quotes and separate the version by
        // a comma or by =>. The empty on 'test' block adds no package.
        JSONObject feature = ProjectJobs.analyse(tmp, "tool", Map.of(
                "cpanfile", "requires 'JSON', '4.02';\nrequires \"Try::Tiny\" => \"0.31\";\nrequires 'Moose';\non 'test' => sub {\n};\n"));

        // Moose is required without a version, so it gets the marker version
        // fillWithDBLatestVersion.
        assertEquals(Map.of("perl JSON", "4.02", "perl Try::Tiny", "0.31", "perl Moose", "fillWithDBLatestVersion"),
                ProjectJobs.packages(feature));
    }

    /** Where cpan is installed, {@code cpan -a} asks on its input; that input ends at once, so the run ends. */
    @Test
    void perlModulesEndWhereCpanAsksOnItsInput() throws Exception {
        // The cpan placed on this path runs cat, which reads its standard input. analyseInChild
        // then runs the analysis in another process with that path.
        String path = ProjectJobs.pathWithTool(tmp, "cpan", "cat\n");
        JSONObject result = ProjectJobs.analyseInChild(tmp, "D", Map.of(
                "cpanfile", ProjectJobs.text("requires 'JSON', '4.02';\n"),
                "lib/My/App.pm", ProjectJobs.text("package My::App;\nuse JSON;\n1;\n")),
                path);

        assertEquals(Map.of("perl JSON", "4.02"), ProjectJobs.packages(result));
    }

    @Test
    void cpanfileBesideOtherEcosystemsLeavesTheirPackagesAndTrees() throws IOException {
        JSONObject feature = ProjectJobs.analyse(tmp, "mixed", Map.of(
                "cpanfile", "requires 'JSON', '4.02';\n",
                "requirements.txt", "requests==2.31.0\n",
                "app.py", "import requests\n",
                "package-lock.json", "{\"name\":\"web\",\"version\":\"1.0.0\",\"lockfileVersion\":1,"
                        + "\"dependencies\":{\"qs\":{\"version\":\"6.11.0\"}}}"));

        // The perl, pip and npm prefixes keep the three ecosystems apart in one map.
        assertEquals(Map.of("perl JSON", "4.02", "pip requests", "2.31.0", "npm qs", "6.11.0"), ProjectJobs.packages(feature));
        // The trees are concatenated in order: the pip tree of requests, the npm lock rooted at
        // web with qs, and the cpanfile tree rooted at the folder name with version unknown.
        assertEquals("requests:2.31.0web:1.0.0[qs:6.11.0]mixed:unknown[JSON:4.02]", ProjectJobs.trees(feature));
    }
}
