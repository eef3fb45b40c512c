package cn.nornerio.codecheck;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An npm project with a package-lock.json, analysed in process.
 */
class ScriptNpmTest {

    @TempDir
    Path tmp;

    @Test
    void lockFileGivesPackagesTreeAndRetireJsVulnerability() throws IOException {
        JSONObject feature = ScriptJobs.analyse(tmp, "web", Map.of(
                "package.json", "{\"name\":\"web\",\"version\":\"1.0.0\",\"dependencies\":{\"lodash\":\"^4.17.20\",\"express\":\"4.18.2\",\"qs\":\"6.11.0\"}}",
                "package-lock.json", "{\"name\":\"web\",\"version\":\"1.0.0\",\"lockfileVersion\":3,\"packages\":{"
                        + "\"\":{\"name\":\"web\",\"version\":\"1.0.0\"},"
                        + "\"node_modules/lodash\":{\"version\":\"4.17.20\"},"
                        + "\"node_modules/express\":{\"version\":\"4.18.2\",\"dependencies\":{\"qs\":\"6.11.0\"}},"
                        + "\"node_modules/qs\":{\"version\":\"6.11.0\"}}}"));

        assertEquals(Map.of("npm lodash", "4.17.20", "npm express", "4.18.2", "npm qs", "6.11.0"), ScriptJobs.packages(feature));
        assertEquals("web:1.0.0[lodash:4.17.20,express:4.18.2[qs:6.11.0],qs:6.11.0]", ScriptJobs.trees(feature));
        JSONArray deps = feature.getJSONArray("dependencies");
        for (int i = 0; i < deps.size(); i++) {
            JSONObject dep = deps.getJSONObject(i);
            int expected = "lodash".equals(dep.getString("name")) ? 1 : 0;
            assertEquals(expected, dep.getJSONArray("vulnerabilities").size(), dep.getString("name"));
            // qs is declared in package.json, so it is direct although express also requires it.
            assertEquals("直接依赖", dep.getJSONArray("depAll").getJSONObject(0).getString("depRank"), dep.getString("name"));
        }
        assertEquals("CVE-2021-23337", findVulnerability(deps, "lodash"));
    }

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
        JSONObject feature = ScriptJobs.analyse(tmp, "static", Map.of(
                "lodash-4.17.20.js", "var _ = {};\n",
                "lodash-4.17.21.js", "var _ = {fixed: true};\n"));

        JSONArray deps = feature.getJSONArray("dependencies");
        Map<String, Integer> vulnerabilities = new java.util.TreeMap<>();
        for (int i = 0; i < deps.size(); i++) {
            JSONObject dep = deps.getJSONObject(i);
            vulnerabilities.put(dep.getString("fileName"), dep.getJSONArray("vulnerabilities").size());
        }
        assertEquals(Map.of("lodash-4.17.20.js", 1, "lodash-4.17.21.js", 0), vulnerabilities);
    }
}
