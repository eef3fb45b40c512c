/*
 * Drives the collect-feature mode end to end through CliStartup.start and checks the JSON features
 * it writes to disk. Before each test, a fresh folder D in the per-test temporary directory is
 * filled with the manifests in FILES. Each test runs the program with command-line arguments and
 * turns the resulting feature back into a file-name-to-content map with contents. A single
 * equality check then covers both which files were collected and whether their text arrived
 * unchanged.
 */
package cn.nornerio.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The collect-feature job of the command-line program (Phase_1), run as a user runs it.
 */
class CliStartupCollectTest {

    /**
     * Holds one Maven, one npm and one pip manifest. A TreeMap iterates in sorted order and
     * compares equal to any map with the same entries, which is what lets whole-map assertions
     * against contents work.
     */
    private static final Map<String, String> FILES = new TreeMap<>();

    static {
        FILES.put("pom.xml", "<project><modelVersion>4.0.0</modelVersion><groupId>g</groupId>"
                + "<artifactId>a</artifactId><version>1</version></project>\n");
        FILES.put("package.json", "{\"name\":\"demo\",\"version\":\"1.0.0\",\"dependencies\":{\"lodash\":\"4.17.20\"}}\n");
        FILES.put("requirements.txt", "requests==2.31.0\n");
    }

    @TempDir
    Path tmp;

    private File project;

    @BeforeEach
    void createProject() throws IOException {
        // D sits directly in the temporary directory, so features written beside the folder, such
        // as D.json, land in tmp, while per-file features land inside D.
        project = new File(tmp.toFile(), "D");
        for (Map.Entry<String, String> e : FILES.entrySet()) {
            FileUtils.writeStringToFile(new File(project, e.getKey()), e.getValue(), StandardCharsets.UTF_8);
        }
    }

    private static void run(String... args) {
        new CliStartup().start(args);
    }

    /** Maps each feature dependency's file name to its content. */
    private static Map<String, String> contents(File feature) throws IOException {
        // Reads the feature as UTF-8 and expects a top-level dependencies array; a repeated
        // fileName would overwrite the earlier entry in the map.
        JSONObject json = JSON.parseObject(FileUtils.readFileToString(feature, StandardCharsets.UTF_8));
        JSONArray deps = json.getJSONArray("dependencies");
        Map<String, String> result = new TreeMap<>();
        for (int i = 0; i < deps.size(); i++) {
            result.put(deps.getJSONObject(i).getString("fileName"), deps.getJSONObject(i).getString("content"));
        }
        return result;
    }

    @Test
    void writesOneFeatureBesideEachFile() throws IOException {
        run("--cliMode", "collectfeature", "--filePath", project.getPath());
        for (Map.Entry<String, String> e : FILES.entrySet()) {
            File feature = new File(project, e.getKey() + ".json");
            assertTrue(feature.isFile(), feature.getName());
            // Each per-file feature holds exactly one dependency, the file itself. For example,
            // pom.xml.json maps only pom.xml to its original text.
            assertEquals(Map.of(e.getKey(), e.getValue()), contents(feature));
        }
    }

    @Test
    void mergeModeAllWritesOneFeatureBesideTheFolder() throws IOException {
        run("--cliMode", "collectfeature", "--filePath", project.getPath(), "--mergeMode", "ALL");
        assertEquals(FILES, contents(new File(tmp.toFile(), "D.json")));
        // ALL replaces per-file output instead of adding to it.
        assertFalse(new File(project, "pom.xml.json").exists());
    }

    @Test
    void zipArchiveIsExtractedAndItsFilesCollected() throws IOException {
        File zip = new File(tmp.toFile(), "D.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (Map.Entry<String, String> e : FILES.entrySet()) {
                // Entries carry a D/ prefix, yet the expected keys are the bare names, so the
                // collected fileName values drop the archive's folder path. Without any merge
                // mode, the archive still yields a single feature beside it.
                out.putNextEntry(new ZipEntry("D/" + e.getKey()));
                out.write(e.getValue().getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        run("--cliMode", "collectfeature", "--filePath", zip.getPath());
        assertEquals(FILES, contents(new File(tmp.toFile(), "D.zip.json")));
    }

    @Test
    void tarGzArchiveIsExtractedAndItsFilesCollected() throws IOException {
        File tgz = new File(tmp.toFile(), "D.tar.gz");
        // Resources close in reverse order: the tar stream writes its end-of-archive blocks into
        // gz first, and only then does gz write its own trailer.
        try (OutputStream gz = new GZIPOutputStream(new FileOutputStream(tgz));
             TarArchiveOutputStream out = new TarArchiveOutputStream(gz)) {
            for (Map.Entry<String, String> e : FILES.entrySet()) {
                byte[] data = e.getValue().getBytes(StandardCharsets.UTF_8);
                TarArchiveEntry entry = new TarArchiveEntry("D/" + e.getKey());
                // A tar header records the entry size ahead of the data, so the size must be set
                // before putArchiveEntry for the written bytes to match it.
                entry.setSize(data.length);
                out.putArchiveEntry(entry);
                out.write(data);
                out.closeArchiveEntry();
            }
        }
        run("--cliMode", "collectfeature", "--filePath", tgz.getPath());
        assertEquals(FILES, contents(new File(tmp.toFile(), "D.tar.gz.json")));
    }

    @Test
    void missingFilePathWritesNothingAndEndsWithStatus1() throws Exception {
        File missing = new File(tmp.toFile(), "nope");
        run("--cliMode", "collectfeature", "--filePath", missing.getPath());
        // Only D, created by createProject, may remain; any feature or leftover would raise the
        // count. Files.list holds a directory handle until closed, hence try-with-resources.
        try (var listing = Files.list(tmp)) {
            assertEquals(1, listing.count());
        }
        // The exit status is seen by running CliStartup's main in a separate JVM on this test's
        // classpath. Its merged output is discarded so an unread pipe cannot block it.
        Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), CliStartup.class.getName(), "--cliMode", "collectfeature",
                "--filePath", missing.getPath()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(1, child.waitFor());
    }
}
