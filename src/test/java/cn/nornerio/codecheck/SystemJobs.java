package cn.nornerio.codecheck;

import cn.nornerio.cli.CliStartup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

/**
 * Builds a project zip, runs the collect-feature job in-process (Phase_12) as a user runs it, and
 * reads the feature it writes beside the input.
 */
final class SystemJobs {

    private SystemJobs() {
    }

    /** Zips the files (path inside the project, content) under a folder D. */
    static File zip(File dir, Map<String, String> files) throws IOException {
        File zip = new File(dir, "D.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (Map.Entry<String, String> e : files.entrySet()) {
                out.putNextEntry(new ZipEntry("D/" + e.getKey()));
                out.write(e.getValue().getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return zip;
    }

    static JSONObject phase12(File input) throws IOException {
        new CliStartup().start(new String[]{"--cliMode", "collectfeature", "--phase", "Phase_12",
                "--filePath", input.getPath()});
        File feature = new File(input.getParentFile(), input.getName() + ".json");
        return JSON.parseObject(FileUtils.readFileToString(feature, StandardCharsets.UTF_8));
    }

    /** "ecosystem name version" of every dependency that has a name. */
    static Set<String> packages(JSONObject feature) {
        Set<String> result = new TreeSet<>();
        JSONArray deps = feature.getJSONArray("dependencies");
        for (int i = 0; i < deps.size(); i++) {
            JSONObject d = deps.getJSONObject(i);
            if (d.getString("name") != null) {
                result.add(d.getString("ecosystem") + " " + d.getString("name") + " " + d.getString("version"));
            }
        }
        return result;
    }

    /** The trees as "root(child(grandchild),child)", children sorted. */
    static Set<String> trees(JSONObject feature) {
        Set<String> result = new TreeSet<>();
        JSONArray trees = feature.getJSONArray("dependencyTrees");
        for (int i = 0; i < trees.size(); i++) {
            result.add(tree(trees.getJSONObject(i)));
        }
        return result;
    }

    private static String tree(JSONObject node) {
        Set<String> children = new TreeSet<>();
        JSONArray array = node.getJSONArray("children");
        for (int i = 0; i < array.size(); i++) {
            children.add(tree(array.getJSONObject(i)));
        }
        String self = node.getString("artifactId") + "@" + node.getString("version");
        return children.isEmpty() ? self : self + "(" + String.join(",", children) + ")";
    }
}
