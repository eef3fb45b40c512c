/*
 * Builds two jars in memory, each holding only an embedded pom.xml under META-INF/maven, and
 * analyses them as files of one project. The set of artifacts must equal the two pom coordinates
 * exactly. renamed.jar shows that the name comes from the embedded pom and not from the file name.
 * The same coordinates must also appear as tree nodes and as Maven purls in the serialized result.
 */
package cn.nornerio.codecheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jar Analyzer: the Maven coordinates of jars come from the pom embedded in each jar.
 */
class JvmJarTest {

    @TempDir
    Path tmp;

    /**
     * The entry path has the form META-INF/maven/<group>/<artifact>/pom.xml with the group fixed
     * to com.demo. The pom carries only its coordinates. The try-with-resources block closes the
     * zip stream, which writes the zip directory, before toByteArray reads the bytes.
     */
    private static byte[] jar(String artifactId, String version) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry("META-INF/maven/com.demo/" + artifactId + "/pom.xml"));
            out.write(ProjectJobs.text("<project><modelVersion>4.0.0</modelVersion><groupId>com.demo</groupId><artifactId>"
                    + artifactId + "</artifactId><version>" + version + "</version></project>"));
            out.closeEntry();
        }
        return bytes.toByteArray();
    }

    @Test
    void twoJarsAreNamedByTheirEmbeddedPoms() throws IOException {
        // A TreeMap keeps the files in a fixed order across runs.
        Map<String, byte[]> files = new TreeMap<>();
        files.put("lib/one-1.2.3.jar", jar("one", "1.2.3"));
        files.put("lib/renamed.jar", jar("two", "4.5.6"));
        JSONObject result = ProjectJobs.analyse(tmp, "D", files);
        Set<String> expected = Set.of("com.demo:one:1.2.3", "com.demo:two:4.5.6");
        assertEquals(expected, ProjectJobs.mavenArtifacts(result));
        assertTrue(ProjectJobs.treeNodes(result).containsAll(expected), ProjectJobs.treeNodes(result).toString());
        // With no pom beside them, the jars still carry their Maven purls.
        for (String purl : new String[] {"pkg:maven/com.demo/one@1.2.3", "pkg:maven/com.demo/two@4.5.6"}) {
            // A purl is looked for as a JSON "value" field in the serialized result, in the form
            // pkg:maven/group/artifact@version.
            assertTrue(result.toJSONString().contains("\"value\":\"" + purl + "\""), result.toJSONString());
        }
    }
}
