/*
 * Checks that an renv.lock gives R packages with versions in two ways. The first run is through
 * ProjectJobs.analyse on a folder. The second zips the same files at the archive root and passes
 * the zip to phase12. Both runs must give the same map.
 */
package cn.nornerio.codecheck;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An R project with its renv.lock, analysed in process without R, zipped with or without its folder.
 */
class ScriptRTest {

    @TempDir
    Path tmp;

    @Test
    void renvLockGivesThePackagesWithVersions() throws IOException {
        // The lock names each package under Packages with its Version, and httr lists jsonlite in
        // Requirements. The R script loads both packages.
        Map<String, String> files = Map.of(
                "analysis.R", "library(httr)\nlibrary(jsonlite)\n",
                "renv.lock", "{\"R\":{\"Version\":\"4.2.0\"},\"Packages\":{"
                        + "\"jsonlite\":{\"Package\":\"jsonlite\",\"Version\":\"1.8.4\"},"
                        + "\"httr\":{\"Package\":\"httr\",\"Version\":\"1.4.5\",\"Requirements\":[\"jsonlite\"]}}}");
        JSONObject feature = ProjectJobs.analyse(tmp, "stats", files);

        assertEquals(Map.of("R jsonlite", "1.8.4", "R httr", "1.4.5"), ProjectJobs.packages(feature));

        // The same files zipped at the archive's top level, without their folder.
        File flat = new File(tmp.toFile(), "flat.zip");
        // Entries keep their plain names, so the zip has no top folder. try-with-resources
        // finishes the archive before phase12 reads it.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(flat))) {
            for (Map.Entry<String, String> e : files.entrySet()) {
                out.putNextEntry(new ZipEntry(e.getKey()));
                out.write(ProjectJobs.text(e.getValue()));
            }
        }
        // The zipped run must give the same map as the folder run.
        assertEquals(Map.of("R jsonlite", "1.8.4", "R httr", "1.4.5"), ProjectJobs.packages(ProjectJobs.phase12(flat)));
    }
}
