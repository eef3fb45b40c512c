package cn.nornerio.codecheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Python projects and distributions analysed in process; pip, pipreqs and virtualenv are absent, so the
 * code's own fallback runs.
 */
class ScriptPythonTest {

    @TempDir
    Path tmp;

    @Test
    void requirementsGiveVersionsOfTheImportedPackagesWhateverTheirCaseOrMapping() throws IOException {
        JSONObject feature = ProjectJobs.analyse(tmp, "app", Map.of(
                "requirements.txt", "# pinned\nrequests==2.31.0\nFlask[async]==2.0.1 ; python_version >= '3'\nPyYAML==6.0\n"
                        + "git+https://example.invalid/tool.git\n",
                "app.py", "import os, requests\nfrom flask import Flask\nimport yaml as y\nimport bs4\n"
                        + "import importlib_metadata\n"));

        assertEquals(Map.of("pip requests", "2.31.0", "pip flask", "2.0.1", "pip PyYAML", "6.0",
                "pip beautifulsoup4", "fillWithDBLatestVersion", "pip importlib-metadata", "fillWithDBLatestVersion"),
                ProjectJobs.packages(feature));
    }

    @Test
    void wheelMetadataGivesThePythonDistribution() throws IOException {
        JSONObject feature = ProjectJobs.analyse(tmp, "site", Map.of(
                "demo-1.0.dist-info/METADATA", "Metadata-Version: 2.1\nName: demo\nVersion: 1.0\nRequires-Dist: six\n\nName: body\n"));

        assertEquals(Map.of("python demo", "1.0"), ProjectJobs.packages(feature));
        assertEquals("demo:1.0", ProjectJobs.trees(feature));
    }

    @Test
    void emptyRequirementsGiveAnEmptyResult() throws IOException {
        JSONObject feature = ProjectJobs.analyse(tmp, "empty", Map.of("requirements.txt", ""));

        assertEquals(Map.of(), ProjectJobs.packages(feature));
        assertEquals("", ProjectJobs.trees(feature));
        assertTrue(feature.getJSONArray("errLogs").isEmpty());
    }
}
