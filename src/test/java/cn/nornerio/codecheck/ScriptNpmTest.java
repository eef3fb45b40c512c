/*
 * Checks that an npm project analysed in a temp folder yields packages, a dependency tree and
 * vulnerabilities, read from package.json and package-lock.json, and that loose versioned script
 * files are checked too. Each test hands its files to ProjectJobs.analyse and reads the returned
 * feature JSON. That JSON holds a dependencies array, with vulnerabilities and depAll on each
 * entry, and a dependencyTrees array. The audit test also starts a local HTTP server that answers
 * from an advisories file, and stops it in a finally block whatever the analysis does.
 */
package cn.nornerio.codecheck;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import stubs.portal.NpmAuditStub;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An npm project with a package-lock.json, analysed in process.
 */
class ScriptNpmTest {

    /**
     * JUnit gives each test a fresh folder, so the project files and the advisories file of one
     * test never meet those of another.
     */
    @TempDir
    Path tmp;

    @Test
    void lockFileGivesPackagesTreeAndRetireJsVulnerability() throws IOException {
        // A version 3 lock lists every installed package under a node_modules/ key, with the empty
        // key as the root project. Here express names qs as its own dependency.
        JSONObject feature = ProjectJobs.analyse(tmp, "web", Map.of(
                "package.json", "{\"name\":\"web\",\"version\":\"1.0.0\",\"dependencies\":{\"lodash\":\"^4.17.20\",\"express\":\"4.18.2\",\"qs\":\"6.11.0\"}}",
                "package-lock.json", "{\"name\":\"web\",\"version\":\"1.0.0\",\"lockfileVersion\":3,\"packages\":{"
                        + "\"\":{\"name\":\"web\",\"version\":\"1.0.0\"},"
                        + "\"node_modules/lodash\":{\"version\":\"4.17.20\"},"
                        + "\"node_modules/express\":{\"version\":\"4.18.2\",\"dependencies\":{\"qs\":\"6.11.0\"}},"
                        + "\"node_modules/qs\":{\"version\":\"6.11.0\"}}}"));

        // Keys are "npm " plus the name. Versions come from the lock, so lodash is 4.17.20, not
        // the ^4.17.20 range that package.json declares.
        assertEquals(Map.of("npm lodash", "4.17.20", "npm express", "4.18.2", "npm qs", "6.11.0"), ProjectJobs.packages(feature));
        // Each node renders as name:version with its children in brackets. qs appears twice: once
        // under express and once at top level, because package.json declares it too.
        assertEquals("web:1.0.0[lodash:4.17.20,express:4.18.2[qs:6.11.0],qs:6.11.0]", ProjectJobs.trees(feature));
        JSONArray deps = feature.getJSONArray("dependencies");
        for (int i = 0; i < deps.size(); i++) {
            JSONObject dep = deps.getJSONObject(i);
            // Only lodash 4.17.20 is expected to carry a vulnerability, while express 4.18.2 and
            // qs 6.11.0 expect none. The name passed as the message shows which dependency failed.
            int expected = "lodash".equals(dep.getString("name")) ? 1 : 0;
            assertEquals(expected, dep.getJSONArray("vulnerabilities").size(), dep.getString("name"));
            // qs is declared in package.json, so it is direct although express also requires it.
            assertEquals("直接依赖", dep.getJSONArray("depAll").getJSONObject(0).getString("depRank"), dep.getString("name"));
        }
        // findVulnerability reads only the first vulnerability, so this pins lodash's single entry
        // to that identifier.
        assertEquals("CVE-2021-23337", findVulnerability(deps, "lodash"));
    }

    /** Eleven first-level packages, each requiring z: every tree node still has its own key. */
    @Test
    void treeNodeKeysStayUniqueWithTenOrMoreChildren() throws IOException {
        // Both builders start with a complete entry, so every entry the loop appends can begin
        // with a comma.
        StringBuilder declared = new StringBuilder("\"z\":\"1.0.0\"");
        StringBuilder locked = new StringBuilder("\"\":{\"name\":\"many\",\"version\":\"1.0.0\"},"
                + "\"node_modules/z\":{\"version\":\"1.0.0\"}");
        // For i from 0 to 10 this adds p0 to p10 to package.json and to the lock, and each lock
        // entry requires z 1.0.0.
        for (int i = 0; i < 11; i++) {
            declared.append(",\"p").append(i).append("\":\"1.0.0\"");
            locked.append(",\"node_modules/p").append(i)
                    .append("\":{\"version\":\"1.0.0\",\"dependencies\":{\"z\":\"1.0.0\"}}");
        }
        JSONObject feature = ProjectJobs.analyse(tmp, "many", Map.of(
                "package.json", "{\"name\":\"many\",\"version\":\"1.0.0\",\"dependencies\":{" + declared + "}}",
                "package-lock.json", "{\"name\":\"many\",\"version\":\"1.0.0\",\"lockfileVersion\":3,"
                        + "\"packages\":{" + locked + "}}"));
        // The expected count is 1 root, 1 z, 11 p nodes and 11 z nodes below them, giving 24. A
        // repeated key shrinks the HashSet below 24.
        List<String> keys = new ArrayList<>();
        // A regex over the serialised trees finds "key" values at any depth without walking the
        // nested JSON.
        Matcher key = Pattern.compile("\"key\":\"([^\"]*)\"").matcher(feature.getJSONArray("dependencyTrees").toJSONString());
        while (key.find()) {
            keys.add(key.group(1));
        }
        // The root, z, and p0 to p10 each with z below it.
        assertEquals(24, new HashSet<>(keys).size(), keys.toString());
    }

    /** npm audit asks the registry of the project's .npmrc: the audit stand-in, holding one lodash advisory. */
    @Test
    void npmAuditAdvisoryIsAddedToTheVulnerableLockedPackage() throws IOException {
        // The advisories are keyed by package name. vulnerable_versions <4.17.21 covers the locked
        // lodash 4.17.20, and no advisory is listed for minimist.
        File advisories = new File(tmp.toFile(), "advisories.json");
        FileUtils.writeStringToFile(advisories, "{\"lodash\":[{\"id\":1106913,\"url\":\"https://github.com/advisories/GHSA-35jh-r3h4-6jhm\","
                + "\"title\":\"Command Injection in lodash\",\"severity\":\"high\",\"vulnerable_versions\":\"<4.17.21\"}]}",
                StandardCharsets.UTF_8);
        // Port 0 lets the server take any free port, and getPort returns the chosen one for the
        // registry line in .npmrc.
        NpmAuditStub audit = new NpmAuditStub(0, advisories);
        JSONObject feature;
        try {
            feature = ProjectJobs.analyse(tmp, "audited", Map.of(
                    ".npmrc", "registry=http://127.0.0.1:" + audit.getPort() + "/\n",
                    "package.json", "{\"name\":\"audited\",\"version\":\"1.0.0\",\"dependencies\":{\"lodash\":\"4.17.20\",\"minimist\":\"1.2.6\"}}",
                    "package-lock.json", "{\"name\":\"audited\",\"version\":\"1.0.0\",\"lockfileVersion\":3,\"packages\":{"
                            + "\"\":{\"name\":\"audited\",\"version\":\"1.0.0\",\"dependencies\":{\"lodash\":\"4.17.20\",\"minimist\":\"1.2.6\"}},"
                            + "\"node_modules/lodash\":{\"version\":\"4.17.20\"},\"node_modules/minimist\":{\"version\":\"1.2.6\"}}}"));
        } finally {
            // The server stops even when analyse throws, so no listener outlives the test.
            audit.stop();
        }
        // This sorted map goes from dependency name to vulnerability name. It keeps only entries
        // whose source is NODEAUDIT, so vulnerabilities found by other means don't affect the
        // check. If a dependency had several audit entries, the last one would win.
        Map<String, String> audited = new TreeMap<>();
        JSONArray deps = feature.getJSONArray("dependencies");
        for (int i = 0; i < deps.size(); i++) {
            JSONArray vulnerabilities = deps.getJSONObject(i).getJSONArray("vulnerabilities");
            for (int j = 0; j < vulnerabilities.size(); j++) {
                if ("NODEAUDIT".equals(vulnerabilities.getJSONObject(j).getString("source"))) {
                    audited.put(deps.getJSONObject(i).getString("name"), vulnerabilities.getJSONObject(j).getString("name"));
                }
            }
        }
        // The expected name is the last segment of the advisory url, not its numeric id, and
        // minimist must have no audit entry at all.
        assertEquals(Map.of("lodash", "GHSA-35jh-r3h4-6jhm"), audited);
    }

    /**
     * Returns the first vulnerability name of the first dependency with this name, or null when no
     * dependency matches. It calls getJSONObject(0), so it is used only where at least one
     * vulnerability is expected.
     */
    private static String findVulnerability(JSONArray deps, String name) {
        for (int i = 0; i < deps.size(); i++) {
            if (name.equals(deps.getJSONObject(i).getString("name"))) {
                return deps.getJSONObject(i).getJSONArray("vulnerabilities").getJSONObject(0).getString("name");
            }
        }
        return null;
    }

    @Test
    void scriptFileNamedInRetireJsRepositoryCarriesItsVulnerability() throws IOException {
        // Two script files with no manifest, so only their file names carry the version. lodash
        // 4.17.20 is expected to be vulnerable and 4.17.21 not.
        JSONObject feature = ProjectJobs.analyse(tmp, "static", Map.of(
                "lodash-4.17.20.js", "var _ = {};\n",
                "lodash-4.17.21.js", "var _ = {fixed: true};\n"));

        JSONArray deps = feature.getJSONArray("dependencies");
        // The map is keyed by fileName, so the two lodash files stay apart in the comparison.
        Map<String, Integer> vulnerabilities = new TreeMap<>();
        for (int i = 0; i < deps.size(); i++) {
            JSONObject dep = deps.getJSONObject(i);
            vulnerabilities.put(dep.getString("fileName"), dep.getJSONArray("vulnerabilities").size());
        }
        assertEquals(Map.of("lodash-4.17.20.js", 1, "lodash-4.17.21.js", 0), vulnerabilities);
    }
}
