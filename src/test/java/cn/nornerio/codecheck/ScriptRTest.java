package cn.nornerio.codecheck;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An R project with its renv.lock, analysed in process without R.
 */
class ScriptRTest {

    @TempDir
    Path tmp;

    @Test
    void renvLockGivesThePackagesWithVersions() throws IOException {
        JSONObject feature = ProjectJobs.analyse(tmp, "stats", Map.of(
                "analysis.R", "library(httr)\nlibrary(jsonlite)\n",
                "renv.lock", "{\"R\":{\"Version\":\"4.2.0\"},\"Packages\":{"
                        + "\"jsonlite\":{\"Package\":\"jsonlite\",\"Version\":\"1.8.4\"},"
                        + "\"httr\":{\"Package\":\"httr\",\"Version\":\"1.4.5\",\"Requirements\":[\"jsonlite\"]}}}"));

        assertEquals(Map.of("R jsonlite", "1.8.4", "R httr", "1.4.5"), ProjectJobs.packages(feature));
    }
}
