/*
 * Builds a parent pom with modules a and b and analyses it twice. The first run is in-process,
 * where mvn may be used. The second is a child process whose PATH has no command starting with
 * mvn, so the pom files themselves must be parsed. Both runs must report the module coordinates
 * and their declared dependencies. The first also checks that junit's own dependency is resolved
 * and how its path is recorded, and the second checks the error log that explains the missing mvn.
 */
package cn.nornerio.codecheck;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Pom parse Analyzer on a two-module Maven project: with mvn, and with a PATH that has no mvn
 * (the pom files themselves are parsed and the poms of their dependencies fetched).
 */
class JvmMavenTest {

    /**
     * x.y:a:1.0 and x.y:b:1.0 declare no groupId or version of their own; both come from the
     * parent element.
     */
    private static final Set<String> EXPECTED = Set.of("x.y:a:1.0", "x.y:b:1.0",
            "junit:junit:4.13.2", "commons-io:commons-io:2.11.0");

    @TempDir
    Path tmp;

    private static Map<String, byte[]> twoModules() {
        // The modules name their parent by its folder; b's version comes from the parent's properties.
        String parent = "<parent><groupId>x.y</groupId><artifactId>parent</artifactId><version>1.0</version>"
                + "<relativePath>..</relativePath></parent>";
        Map<String, byte[]> files = new TreeMap<>();
        files.put("pom.xml", ProjectJobs.text("<project><modelVersion>4.0.0</modelVersion><groupId>x.y</groupId>"
                + "<artifactId>parent</artifactId><version>1.0</version><packaging>pom</packaging>"
                + "<properties><io.version>2.11.0</io.version></properties>"
                + "<modules><module>a</module><module>b</module></modules></project>"));
        files.put("a/pom.xml", ProjectJobs.text("<project><modelVersion>4.0.0</modelVersion>" + parent
                + "<artifactId>a</artifactId><dependencies><dependency><groupId>junit</groupId>"
                + "<artifactId>junit</artifactId><version>4.13.2</version></dependency></dependencies></project>"));
        // ${io.version} resolves to 2.11.0 only through the parent's properties, which are reached
        // through the relativePath.
        files.put("b/pom.xml", ProjectJobs.text("<project><modelVersion>4.0.0</modelVersion>" + parent
                + "<artifactId>b</artifactId><dependencies><dependency><groupId>commons-io</groupId>"
                + "<artifactId>commons-io</artifactId><version>${io.version}</version></dependency></dependencies></project>"));
        return files;
    }

    @Test
    void twoModuleProject() throws IOException {
        JSONObject result = ProjectJobs.analyse(tmp, "D", twoModules());
        assertTrue(ProjectJobs.mavenArtifacts(result).containsAll(EXPECTED), ProjectJobs.mavenArtifacts(result).toString());
        // hamcrest-core 1.3 appears in none of the poms; it is present only if junit 4.13.2's own
        // pom is resolved.
        assertTrue(ProjectJobs.mavenArtifacts(result).contains("org.hamcrest:hamcrest-core:1.3"), ProjectJobs.mavenArtifacts(result).toString());
        assertTrue(ProjectJobs.treeNodes(result).containsAll(EXPECTED), ProjectJobs.treeNodes(result).toString());
        // An indirect dependency's path is the declaring line followed by the relation from the direct one.
        assertTrue(result.toJSONString().contains("/D/a/pom.xml:1:junit|junit@4.13.2>org.hamcrest|hamcrest-core@1.3\""),
                result.toJSONString());
    }

    /** The program runs in a child process whose PATH holds every command of /usr/bin but mvn. */
    @Test
    void withoutMvnTheDeclaredDependenciesStillCome() throws Exception {
        // bin receives a symbolic link to every entry of /usr/bin except those starting with mvn,
        // so the child keeps its other commands.
        File bin = new File(tmp.toFile(), "bin");
        bin.mkdirs();
        for (File f : new File("/usr/bin").listFiles()) {
            if (!f.getName().startsWith("mvn")) {
                Files.createSymbolicLink(new File(bin, f.getName()).toPath(), f.toPath());
            }
        }
        // bin becomes the child's whole PATH.
        JSONObject result = ProjectJobs.analyseInChild(tmp, "D", twoModules(), bin.getPath());
        assertTrue(ProjectJobs.mavenArtifacts(result).containsAll(EXPECTED), ProjectJobs.mavenArtifacts(result).toString());
        assertTrue(ProjectJobs.treeNodes(result).containsAll(EXPECTED), ProjectJobs.treeNodes(result).toString());
        assertTrue(ProjectJobs.hasErrLog(result, "Pom parse Analyzer", "mvn: not found"), result.toJSONString());
    }
}
