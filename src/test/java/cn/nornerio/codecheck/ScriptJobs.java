package cn.nornerio.codecheck;

import cn.nornerio.cli.CliStartup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

/**
 * Runs the in-process analysis of the command-line program (Phase_12) on a zipped project, as a user runs it.
 */
final class ScriptJobs {

    private ScriptJobs() {
    }

    /** Zips the files into tmp/name.zip under the folder name, analyses it and returns name.zip.json. */
    static JSONObject analyse(Path tmp, String name, Map<String, String> files) throws IOException {
        File zip = new File(tmp.toFile(), name + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (Map.Entry<String, String> e : files.entrySet()) {
                out.putNextEntry(new ZipEntry(name + "/" + e.getKey()));
                out.write(e.getValue().getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        new CliStartup().start(new String[]{"--cliMode", "collectfeature", "--phase", "Phase_12", "--filePath", zip.getPath()});
        return JSON.parseObject(FileUtils.readFileToString(new File(tmp.toFile(), name + ".zip.json"), StandardCharsets.UTF_8));
    }

    /** The named dependencies of the feature as "ecosystem name" → version. */
    static Map<String, String> packages(JSONObject feature) {
        Map<String, String> result = new TreeMap<>();
        JSONArray deps = feature.getJSONArray("dependencies");
        for (int i = 0; i < deps.size(); i++) {
            JSONObject dep = deps.getJSONObject(i);
            if (dep.getString("name") != null) {
                result.put(dep.getString("ecosystem") + " " + dep.getString("name"), dep.getString("version"));
            }
        }
        return result;
    }

    /** The dependency trees as text, each node "name:version" with its children in brackets. */
    static String trees(JSONObject feature) {
        StringBuilder text = new StringBuilder();
        JSONArray trees = feature.getJSONArray("dependencyTrees");
        for (int i = 0; trees != null && i < trees.size(); i++) {
            appendNode(text, trees.getJSONObject(i));
        }
        return text.toString();
    }

    private static void appendNode(StringBuilder text, JSONObject node) {
        text.append(node.getString("artifactId")).append(':').append(node.getString("version"));
        JSONArray children = node.getJSONArray("children");
        if (children != null && !children.isEmpty()) {
            text.append('[');
            for (int i = 0; i < children.size(); i++) {
                if (i > 0) {
                    text.append(',');
                }
                appendNode(text, children.getJSONObject(i));
            }
            text.append(']');
        }
    }
}
