/*
 * Runs CliStartup in appcheck mode against an AppCheckStub HTTP server and inspects what lands
 * under --processOut. One test scans a zip and checks that the written JSON is the service's reply
 * rather than the offline feature. The other scans a plain folder and checks both the per-file
 * output name and that the input is still there afterwards.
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
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.portal.AppCheckStub;

/**
 * AppCheck mode: the Phase_1 feature goes to the appcheck stand-in, whose processing is
 * AppCheckServiceImpl, and the answer is written to --processOut.
 */
class ModeAppCheckTest {

    @TempDir
    Path tmp;

    @Test
    void processedResultIsWrittenToProcessOut() throws IOException {
        File zip = new File(tmp.toFile(), "web.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("web/package.json"));
            out.write("{\"name\":\"web\",\"version\":\"1.0.0\"}\n".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        File processOut = new File(tmp.toFile(), "out");
        // The stub is created with 0 and the URL is built from getPort, so the run targets
        // whatever port the stub actually reports.
        AppCheckStub stub = new AppCheckStub(0);
        try {
            new CliStartup().start(new String[] {"--cliMode", "appcheck", "--filePath", zip.getPath(),
                "--appcheckUrl", "http://127.0.0.1:" + stub.getPort() + "/appcheck", "--esIp", "127.0.0.1",
                "--processOut", processOut.getPath()});
        } finally {
            // The stub is stopped in finally so it is released even when start throws.
            stub.stop();
        }
        // An archive's result is named after the archive, web.zip.json, inside processOut.
        JSONObject result = JSON.parseObject(
                FileUtils.readFileToString(new File(processOut, "web.zip.json"), StandardCharsets.UTF_8));
        // The service's answer, not the offline feature: no featureType, trees and logs added, content cleared.
        assertFalse(result.containsKey("featureType"));
        assertTrue(result.containsKey("dependencyTrees"));
        JSONObject dep = result.getJSONArray("dependencies").getJSONObject(0);
        assertEquals("package.json", dep.getString("fileName"));
        assertEquals("", dep.getString("content"));
        // A dependency without details keeps its path with the scanned archive's path removed.
        assertEquals("/web/package.json", dep.getString("filePath"));
    }

    @Test
    void scannedFolderIsLeftInPlace() throws IOException {
        File web = new File(tmp.toFile(), "web");
        File pom = new File(web, "pom.xml");
        FileUtils.writeStringToFile(pom, "<project><modelVersion>4.0.0</modelVersion><groupId>g</groupId>"
                + "<artifactId>web</artifactId><version>1</version></project>\n", StandardCharsets.UTF_8);
        AppCheckStub stub = new AppCheckStub(0);
        try {
            new CliStartup().start(new String[] {"--cliMode", "appcheck", "--filePath", web.getPath(),
                "--appcheckUrl", "http://127.0.0.1:" + stub.getPort() + "/appcheck", "--esIp", "127.0.0.1",
                "--processOut", new File(tmp.toFile(), "out").getPath()});
        } finally {
            stub.stop();
        }
        // A folder gives a per-file result, pom.xml.json, not one named after the folder. The
        // second check confirms the run left the scanned input in place.
        assertTrue(new File(tmp.toFile(), "out/pom.xml.json").isFile());
        assertTrue(pom.isFile());
    }
}
