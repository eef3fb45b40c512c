/*
 * Analyses a build.sbt and requires the exact set of coordinates, both as artifacts and as tree
 * nodes, covering += and ++= Seq(...) forms with % and %% separators. A second test drives
 * SbtFileParser directly: it parses dependencies with a regex and a suffix, builds the root node,
 * and then reads the root's children.
 */
package cn.nornerio.codecheck;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.nornerio.codecheck.gradle.SbtFileParser;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Scala Sbt Analyzer on build.sbt.
 */
class JvmSbtTest {

    @TempDir
    Path tmp;

    @Test
    void buildSbtDeclaresItsDependencies() throws IOException {
        JSONObject result = ProjectJobs.analyse(tmp, "D", Map.of("build.sbt", ProjectJobs.text(
                "organization := \"com.demo\"\n"
                        + "name := \"rename-s\"\n"
                        + "version := \"0.1\"\n"
                        + "scalaVersion := \"2.13\"\n"
                        + "libraryDependencies += \"org.typelevel\" %% \"cats-core\" % \"2.10.0\"\n"
                        + "libraryDependencies += \"com.typesafe\" % \"config\" % \"1.4.3\"\n"
                        + "libraryDependencies ++= Seq(\"org.slf4j\" % \"slf4j-api\" % \"2.0.9\", "
                        + "\"org.scalatest\" %% \"scalatest\" % \"3.2.17\", \"joda-time\" % \"joda-time\" % \"2.12.5\")\n")));
        // The project itself comes from organization, name and version. %% appends _ and
        // scalaVersion to the artifact, so cats-core becomes cats-core_2.13, while a single %
        // keeps the name as written.
        Set<String> expected = Set.of("com.demo:rename-s:0.1", "org.typelevel:cats-core_2.13:2.10.0", "com.typesafe:config:1.4.3",
                "org.slf4j:slf4j-api:2.0.9", "org.scalatest:scalatest_2.13:3.2.17", "joda-time:joda-time:2.12.5");
        assertEquals(expected, ProjectJobs.mavenArtifacts(result));
        // Equality here means the tree holds no node beyond the declared coordinates and the
        // project.
        assertEquals(expected, ProjectJobs.treeNodes(result));
    }

    /** No caller passes a null suffix today; it appends nothing, as an empty one does. */
    @Test
    void aNullSuffixAppendsNothing() {
        // The three lines hold the project settings and one single-% dependency, which becomes the
        // root's only child.
        SbtFileParser parser = new SbtFileParser(List.of("organization := \"com.demo\"", "name := \"s\"",
                "libraryDependencies += \"com.typesafe\" % \"config\" % \"1.4.3\""));
        // The regex matches three tokens joined by two % signs. The call must come before
        // buildRootNode, which builds on what it parsed.
        parser.parseDependencies("\\S*\\s*%\\s*\\S*\\s*%\\s*\\S*", null);
        parser.buildRootNode();
        assertEquals("config", parser.rootNode.getChildren().get(0).getArtifactId());
    }
}
