package cn.nornerio.codecheck;

import static org.junit.jupiter.api.Assertions.assertTrue;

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

    private static final Set<String> EXPECTED = Set.of("x.y:a:1.0", "x.y:b:1.0",
            "junit:junit:4.13.2", "commons-io:commons-io:2.11.0");

    @TempDir
    Path tmp;

    private static Map<String, byte[]> twoModules() {
        String parent = "<parent><groupId>x.y</groupId><artifactId>parent</artifactId><version>1.0</version></parent>";
        Map<String, byte[]> files = new TreeMap<>();
        files.put("pom.xml", JvmProject.text("<project><modelVersion>4.0.0</modelVersion><groupId>x.y</groupId>"
                + "<artifactId>parent</artifactId><version>1.0</version><packaging>pom</packaging>"
                + "<modules><module>a</module><module>b</module></modules></project>"));
        files.put("a/pom.xml", JvmProject.text("<project><modelVersion>4.0.0</modelVersion>" + parent
                + "<artifactId>a</artifactId><dependencies><dependency><groupId>junit</groupId>"
                + "<artifactId>junit</artifactId><version>4.13.2</version></dependency></dependencies></project>"));
        files.put("b/pom.xml", JvmProject.text("<project><modelVersion>4.0.0</modelVersion>" + parent
                + "<artifactId>b</artifactId><dependencies><dependency><groupId>commons-io</groupId>"
                + "<artifactId>commons-io</artifactId><version>2.11.0</version></dependency></dependencies></project>"));
        return files;
    }

    @Test
    void twoModuleProject() throws IOException {
        JvmProject result = JvmProject.analyse(tmp.toFile(), twoModules());
        assertTrue(result.dependencies().containsAll(EXPECTED), result.dependencies().toString());
        assertTrue(result.dependencies().contains("org.hamcrest:hamcrest-core:1.3"), result.dependencies().toString());
        assertTrue(result.treeNodes().containsAll(EXPECTED), result.treeNodes().toString());
        // An indirect dependency's path is the declaring line followed by the relation from the direct one.
        assertTrue(result.feature.toJSONString().contains("/D/a/pom.xml:1:junit|junit@4.13.2>org.hamcrest|hamcrest-core@1.3\""),
                result.feature.toJSONString());
    }

    /** The program runs in a child process whose PATH holds every command of /usr/bin but mvn. */
    @Test
    void withoutMvnTheDeclaredDependenciesStillCome() throws Exception {
        File bin = new File(tmp.toFile(), "bin");
        bin.mkdirs();
        for (File f : new File("/usr/bin").listFiles()) {
            if (!f.getName().startsWith("mvn")) {
                Files.createSymbolicLink(new File(bin, f.getName()).toPath(), f.toPath());
            }
        }
        JvmProject result = JvmProject.analyseInChild(tmp.toFile(), twoModules(), bin.getPath());
        assertTrue(result.dependencies().containsAll(EXPECTED), result.dependencies().toString());
        assertTrue(result.treeNodes().containsAll(EXPECTED), result.treeNodes().toString());
        assertTrue(result.hasErrLog("Pom parse Analyzer", "mvn: not found"), result.errLogs().toString());
    }
}
