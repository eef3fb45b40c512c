/*
 * Runs CliStartup in its default mode against a PortalStub HTTP server that writes what it
 * receives into the records folder. run combines the base arguments with extra ones, then reads
 * back analyze-1.json, the recorded upload. Tests can thus compare what the portal got with what
 * was archived. A fresh stub and record folder are set up before every test, and the stub is
 * stopped afterwards.
 */
package cn.nornerio.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.portal.PortalStub;

/**
 * Portal mode (the default): the feature goes to the portal stand-in, and its reports come back.
 */
class ModePortalTest {

    @TempDir
    Path tmp;

    private PortalStub portal;
    private File records;

    @BeforeEach
    void startPortal() throws IOException {
        records = new File(tmp.toFile(), "portal");
        portal = new PortalStub(0, records);
    }

    @AfterEach
    void stopPortal() {
        portal.stop();
    }

    private File zipOfPom(String pom) throws IOException {
        return zipOf("pom.xml", pom);
    }

    /**
     * Always writes tmp/app.zip with one entry under the app/ folder, so each call replaces the
     * previous archive.
     */
    private File zipOf(String name, String content) throws IOException {
        File zip = new File(tmp.toFile(), "app.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("app/" + name));
            out.write(content.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        return zip;
    }

    private JSONObject run(File zip, String... more) throws IOException {
        String[] args = {"--filePath", zip.getPath(), "--portalIp", "127.0.0.1:" + portal.getPort(), "--token", "T"};
        String[] all = new String[args.length + more.length];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(more, 0, all, args.length, more.length);
        new CliStartup().start(all);
        // analyze-1.json is read after start returns, so the upload must be complete by then.
        return JSON.parseObject(FileUtils.readFileToString(new File(records, "analyze-1.json"), StandardCharsets.UTF_8));
    }

    private static String pomContent(JSONObject received) {
        // Takes the content of the first dependency, the only one these archives contain.
        return received.getJSONObject("processJson").getJSONArray("dependencies").getJSONObject(0).getString("content");
    }

    @Test
    void featureReachesPortalAndReportsAreWritten() throws IOException {
        String pom = "<project><modelVersion>4.0.0</modelVersion><groupId>g</groupId><artifactId>a</artifactId>"
                + "<version>1</version></project>\n";
        JSONObject received = run(zipOfPom(pom), "--retrunCheckReport", "true");
        assertEquals(pom, pomContent(received));
        // app is both the archive's base name and its top folder.
        assertEquals("app", received.getJSONObject("pomParseConfig").getString("appName"));
        // With --retrunCheckReport true, both reports are written beside the archive, in tmp.
        assertTrue(new File(tmp.toFile(), "vulReport.json").isFile());
        assertTrue(new File(tmp.toFile(), "licenseReport.json").isFile());
    }

    @Test
    void nonAsciiTextArrivesIntactWhereTheDefaultCharsetIsNotUtf8() throws Exception {
        File zip = zipOf("package.json", "{\"name\":\"app\",\"version\":\"1.0.0\"}\n");
        // file.encoding is set to ISO-8859-1, which cannot encode 应用, and the name is given only
        // on the command line, so the assertion passes only if it reaches the portal unchanged.
        // Output is discarded so an unread pipe cannot block the child.
        Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dfile.encoding=ISO-8859-1", "-cp", System.getProperty("java.class.path"), CliStartup.class.getName(),
                "--filePath", zip.getPath(), "--portalIp", "127.0.0.1:" + portal.getPort(), "--token", "T", "--appName", "应用")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(0, child.waitFor());
        JSONObject received = JSON.parseObject(FileUtils.readFileToString(new File(records, "analyze-1.json"), StandardCharsets.UTF_8));
        assertEquals("应用", received.getJSONObject("pomParseConfig").getString("appName"));
    }

    @Test
    void partitionedFeatureArrivesWhole() throws IOException {
        StringBuilder pom = new StringBuilder("<project><modelVersion>4.0.0</modelVersion><groupId>g</groupId>"
                + "<artifactId>a</artifactId><version>1</version><dependencies>\n");
        // 300 dependency lines make a feature well over the 25600-character length checked below.
        for (int i = 0; i < 300; i++) {
            pom.append("<dependency><groupId>g").append(i).append("</groupId><artifactId>a").append(i)
                    .append("</artifactId><version>1.").append(i).append("</version></dependency>\n");
        }
        pom.append("</dependencies></project>\n");
        JSONObject received = run(zipOfPom(pom.toString()), "--dataPartition", "true");
        assertTrue(received.toJSONString().length() > 25600);
        // Exact equality shows the partitioned feature was put back together without losing or
        // reordering any text.
        assertEquals(pom.toString(), pomContent(received));
    }

    @Test
    void portalTakesProgressUpdates() throws IOException {
        run(zipOf("package.json", "{\"name\":\"app\",\"version\":\"1.0.0\"}\n"),
                "--phase", "Phase_12", "--parseFrom", "1", "--appUuid", "U7");
        List<String> updates = FileUtils.readLines(new File(records, "schedule.log"), StandardCharsets.UTF_8);
        assertFalse(updates.isEmpty());
        // Every progress line must be the --appUuid value, a space, and then digits.
        assertTrue(updates.stream().allMatch(line -> line.matches("U7 \\d+")), updates.toString());
    }
}
