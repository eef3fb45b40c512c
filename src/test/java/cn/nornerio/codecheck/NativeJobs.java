package cn.nornerio.codecheck;

import cn.nornerio.cli.CliStartup;
import cn.nornerio.server.service.AppCheckServiceImpl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

/**
 * Runs the in-process analysis of the command-line program (Phase_12) on a zip built from the given files,
 * and reads what it writes beside the zip.
 */
final class NativeJobs {

    private NativeJobs() {
    }

    /** Zips the files under {@code name/}, runs the job on {@code name.zip} and returns the written json. */
    static JSONObject analyse(Path tmp, String name, Map<String, byte[]> files) throws IOException {
        return collect(tmp, name, files, "Phase_12");
    }

    /**
     * Collects the feature of the zip (Phase_1) and hands it to the service's processing of a collected
     * feature, as the appcheck endpoint does; returns the service's answer.
     */
    static JSONObject collectAndProcess(Path tmp, String name, Map<String, byte[]> files) throws IOException {
        String feature = collect(tmp, name, files, "Phase_1").toJSONString();
        String zip = new File(tmp.toFile(), name + ".zip").getPath();
        return JSON.parseObject(new AppCheckServiceImpl().getDependencyCheckInfo(feature,
                "--filePath," + zip + ",--parseFrom,4,--cliMode,collectfeature"));
    }

    private static JSONObject collect(Path tmp, String name, Map<String, byte[]> files, String phase) throws IOException {
        File zip = new File(tmp.toFile(), name + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (Map.Entry<String, byte[]> e : files.entrySet()) {
                out.putNextEntry(new ZipEntry(name + "/" + e.getKey()));
                out.write(e.getValue());
                out.closeEntry();
            }
        }
        new CliStartup().start(new String[]{"--cliMode", "collectfeature", "--phase", phase,
                "--filePath", zip.getPath()});
        File json = new File(tmp.toFile(), name + ".zip.json");
        return JSON.parseObject(FileUtils.readFileToString(json, StandardCharsets.UTF_8));
    }

    static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** Each dependency as "ecosystem name version". */
    static Set<String> dependencies(JSONObject result) {
        Set<String> found = new TreeSet<>();
        JSONArray deps = result.getJSONArray("dependencies");
        for (int i = 0; deps != null && i < deps.size(); i++) {
            JSONObject d = deps.getJSONObject(i);
            found.add(d.getString("ecosystem") + " " + d.getString("name") + " " + d.getString("version"));
        }
        return found;
    }

    /** Each edge of the dependency trees as "parent version > child version". */
    static Set<String> treeEdges(JSONObject result) {
        Set<String> edges = new TreeSet<>();
        JSONArray trees = result.getJSONArray("dependencyTrees");
        for (int i = 0; trees != null && i < trees.size(); i++) {
            collectEdges(trees.getJSONObject(i), edges);
        }
        return edges;
    }

    private static void collectEdges(JSONObject node, Set<String> edges) {
        JSONArray children = node.getJSONArray("children");
        for (int i = 0; children != null && i < children.size(); i++) {
            JSONObject child = children.getJSONObject(i);
            edges.add(node.getString("artifactId") + " " + node.getString("version") + " > "
                    + child.getString("artifactId") + " " + child.getString("version"));
            collectEdges(child, edges);
        }
    }

    /** Each error log as "analyzerName step". */
    static Set<String> errLogs(JSONObject result) {
        Set<String> found = new TreeSet<>();
        JSONArray logs = result.getJSONArray("errLogs");
        for (int i = 0; logs != null && i < logs.size(); i++) {
            found.add(logs.getJSONObject(i).getString("analyzerName") + " " + logs.getJSONObject(i).getString("step"));
        }
        return found;
    }
}
