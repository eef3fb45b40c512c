/*
 * Analyses a single Groovy script and checks that every @Grab form yields its Maven coordinate,
 * both as an artifact and as a tree node. The forms are named attributes with single or double
 * quotes, with or without spaces, and the shorthand group:module:version string. The import and
 * println lines must not stop the annotations from being read.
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

/**
 * Groovy Analyzer and its hook: the @Grab artifacts of a script, resolved through their poms.
 */
class JvmGroovyTest {

    @TempDir
    Path tmp;

    @Test
    void grabAnnotationsDeclareTheDependencies() throws IOException {
        JSONObject result = ProjectJobs.analyse(tmp, "D", Map.of("hello.groovy", ProjectJobs.text(
                "@Grab(group='commons-lang', module='commons-lang', version='2.6')\n"
                        + "@Grab(group='commons-io',module='commons-io',version='2.11.0')\n"
                        + "@Grab(group=\"commons-codec\", module=\"commons-codec\", version=\"1.15\")\n"
                        + "@Grab('com.google.code.gson:gson:2.10.1')\n"
                        + "import com.google.gson.Gson\n"
                        + "println new Gson().toJson([a: 1])\n")));
        // containsAll rather than equality leaves room for the artifacts reached through the
        // grabbed coordinates' poms.
        Set<String> expected = Set.of("commons-lang:commons-lang:2.6", "commons-io:commons-io:2.11.0",
                "commons-codec:commons-codec:1.15", "com.google.code.gson:gson:2.10.1");
        assertTrue(ProjectJobs.mavenArtifacts(result).containsAll(expected), ProjectJobs.mavenArtifacts(result).toString());
        assertTrue(ProjectJobs.treeNodes(result).containsAll(expected), ProjectJobs.treeNodes(result).toString());
    }
}
