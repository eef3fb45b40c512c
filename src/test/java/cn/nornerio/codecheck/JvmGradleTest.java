/*
 * Covers Gradle handling three ways. First, files are analysed in-process with no gradle
 * available, so the build scripts and the buildSrc Kotlin objects are parsed. Second, analysis
 * runs in a child process whose PATH holds a shell script named gradle that prints a fixed
 * dependency tree. Third, the CLI collectfeature phase runs against a local HTTP server acting as
 * a repository. The first two read results through ProjectJobs helpers, and the third reads the
 * build file the run rewrites.
 */
package cn.nornerio.codecheck;

import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.nornerio.cli.CliStartup;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Gradle through the Pom parse Analyzer, with versions from buildSrc Versions.kt and
 * Dependencies.kt. No gradle runs here (nor in CI): the command fails, an error log says why, and
 * the build file itself is parsed; a stand-in gradle on the child's PATH prints a dependency tree.
 */
class JvmGradleTest {

    @TempDir
    Path tmp;

    @Test
    void buildSrcVersionsAndTheMissingGradleFallback() throws IOException {
        // com.demo:g:1.0 combines group and version from build.gradle with rootProject.name from
        // settings.gradle. Libs.gson is looked up in Dependencies.kt, where ${Versions.gson} is
        // filled in from Versions.kt, giving com.google.code.gson:gson:2.10.1.
        JSONObject result = ProjectJobs.analyse(tmp, "D", Map.of(
                "build.gradle", ProjectJobs.text("plugins {\n    id 'java'\n}\ngroup = 'com.demo'\nversion = '1.0'\n"
                        + "repositories {\n    mavenCentral()\n}\n"
                        + "dependencies {\n    implementation 'commons-io:commons-io:2.11.0'\n    implementation Libs.gson\n}\n"),
                "settings.gradle", ProjectJobs.text("rootProject.name = 'g'\n"),
                "k/build.gradle.kts", ProjectJobs.text("dependencies {\n    implementation(\"org.projectlombok:lombok:1.18.30\")\n"
                        + "    implementation(\"org.webjars.npm:jquery:3.6.0\")\n    implementation(project(\":lib:core\"))\n}\n"),
                "buildSrc/src/main/kotlin/Versions.kt", ProjectJobs.text(
                        "object Versions {\n    const val gson = \"2.10.1\"\n}\n"),
                "buildSrc/src/main/kotlin/Dependencies.kt", ProjectJobs.text(
                        "object Libs {\n    const val gson = \"com.google.code.gson:gson:${Versions.gson}\"\n}\n")));
        Set<String> expected = Set.of("com.demo:g:1.0", "commons-io:commons-io:2.11.0", "com.google.code.gson:gson:2.10.1",
                "org.projectlombok:lombok:1.18.30", "org.webjars.npm:jquery:3.6.0");
        assertTrue(ProjectJobs.mavenArtifacts(result).containsAll(expected), ProjectJobs.mavenArtifacts(result).toString());
        assertTrue(ProjectJobs.treeNodes(result).containsAll(expected), ProjectJobs.treeNodes(result).toString());
        // project(":lib:core") refers to another project, not an artifact, so no coordinate may
        // end in :lib:core.
        assertTrue(ProjectJobs.mavenArtifacts(result).stream().noneMatch(gav -> gav.endsWith(":lib:core")), ProjectJobs.mavenArtifacts(result).toString());
        assertTrue(ProjectJobs.hasErrLog(result, "Pom parse Analyzer", "gradle: not found"), result.toJSONString());
    }

    @Test
    void dependencyTreeWithUnresolvedReplacedAndConstrainedModules() throws Exception {
        // The script prints its text through a heredoc. The quoted 'T' delimiter stops the shell
        // from expanding anything inside it.
        String path = ProjectJobs.pathWithTool(tmp, "gradle", "cat <<'T'\ncompileClasspath - Compile classpath for source set 'main'.\n"
                + "+--- org.foo:nover FAILED\n+--- log4j:log4j:1.2.17 -> org.slf4j:log4j-over-slf4j:1.7.36\n"
                + "|    \\--- org.slf4j:slf4j-api:1.7.36\n+--- org.bar:plat:2.0 (c)\n\\--- org.bar:plat -> 2.0\n\nBUILD SUCCESSFUL in 1s\nT\n");
        JSONObject result = ProjectJobs.analyseInChild(tmp, "D", Map.of("build.gradle", ProjectJobs.text(
                "dependencies {\n    implementation 'org.foo:nover'\n    implementation 'log4j:log4j:1.2.17'\n}\n")),
                path);
        // Each expected node traces one tree line. FAILED with no version gives nover:unknown. A
        // coordinate followed by -> and another coordinate yields the replacement module. The (c)
        // constraint line gives plat 2.0, and "org.bar:plat -> 2.0" takes the version after the
        // arrow.
        Set<String> expected = Set.of("org.foo:nover:unknown", "org.slf4j:log4j-over-slf4j:1.7.36", "org.slf4j:slf4j-api:1.7.36", "org.bar:plat:2.0");
        assertTrue(ProjectJobs.treeNodes(result).containsAll(expected), ProjectJobs.treeNodes(result).toString());
    }

    /** A configured repository that answers is written into the build file's one-line repositories block. */
    @Test
    void repositoryGoesIntoAOneLineRepositoriesBlock() throws IOException {
        // Port 0 lets the system pick a free port. The root path answers 200 and every other path
        // 404, so only a probe of the configured URL itself succeeds.
        HttpServer nexus = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        nexus.createContext("/", exchange -> {
            exchange.sendResponseHeaders("/".equals(exchange.getRequestURI().getPath()) ? 200 : 404, -1);
            exchange.close();
        });
        nexus.start();
        File build = new File(tmp.toFile(), "g/build.gradle");
        FileUtils.writeStringToFile(build, "repositories { mavenCentral() }\ndependencies {\n    implementation 'org.example:lib:1.0'\n}\n",
                StandardCharsets.UTF_8);
        try {
            // The return value is not checked; the test only looks at how the build file was
            // rewritten.
            new CliStartup().start(new String[] {"--cliMode", "collectfeature", "--phase", "Phase_12", "--filePath", build.getParent(),
                    "--nexusRepositories", "http://127.0.0.1:" + nexus.getAddress().getPort() + "/"});
        } finally {
            // The server is stopped in finally, so it is released even if the run throws.
            nexus.stop(0);
        }
        String text = FileUtils.readFileToString(build, StandardCharsets.UTF_8);
        // The maven url entry must come after the opening of the one-line repositories block.
        assertTrue(text.indexOf("maven { url") > text.indexOf("repositories {"), text);
    }
}
