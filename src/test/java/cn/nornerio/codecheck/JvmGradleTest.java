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
 * Gradle through the Pom parse Analyzer, with versions from buildSrc Versions.kt and
 * Dependencies.kt. No gradle runs here (nor in CI): the command fails, an error log says why, and
 * the build file itself is parsed.
 */
class JvmGradleTest {

    @TempDir
    Path tmp;

    @Test
    void buildSrcVersionsAndTheMissingGradleFallback() throws IOException {
        JSONObject result = ProjectJobs.analyse(tmp, "D", Map.of(
                "build.gradle", ProjectJobs.text("plugins {\n    id 'java'\n}\ngroup = 'com.demo'\nversion = '1.0'\n"
                        + "repositories {\n    mavenCentral()\n}\n"
                        + "dependencies {\n    implementation 'commons-io:commons-io:2.11.0'\n    implementation Libs.gson\n}\n"),
                "settings.gradle", ProjectJobs.text("rootProject.name = 'g'\n"),
                "buildSrc/src/main/kotlin/Versions.kt", ProjectJobs.text(
                        "object Versions {\n    const val gson = \"2.10.1\"\n}\n"),
                "buildSrc/src/main/kotlin/Dependencies.kt", ProjectJobs.text(
                        "object Libs {\n    const val gson = \"com.google.code.gson:gson:${Versions.gson}\"\n}\n")));
        Set<String> expected = Set.of("com.demo:g:1.0", "commons-io:commons-io:2.11.0", "com.google.code.gson:gson:2.10.1");
        assertTrue(ProjectJobs.mavenArtifacts(result).containsAll(expected), ProjectJobs.mavenArtifacts(result).toString());
        assertTrue(ProjectJobs.treeNodes(result).containsAll(expected), ProjectJobs.treeNodes(result).toString());
        assertTrue(ProjectJobs.hasErrLog(result, "Pom parse Analyzer", "gradle: not found"), result.toJSONString());
    }
}
