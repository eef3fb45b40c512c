package cn.nornerio.codecheck;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

/**
 * A project zipped as D/..., analysed as the command line does with
 * {@code --cliMode collectfeature --phase Phase_12}, and the feature it writes.
 */
final class JvmProject {

    final JSONObject feature;

    private JvmProject(JSONObject feature) {
        this.feature = feature;
    }

    /** Zips the entries (path → bytes) under D/ into dir/D.zip and analyses it in-process. */
    static JvmProject analyse(File dir, Map<String, byte[]> entries) throws IOException {
        File zip = zip(dir, entries);
        new CliStartup().start(new String[] {"--cliMode", "collectfeature", "--phase", "Phase_12", "--filePath", zip.getPath()});
        return read(new File(dir, "D.zip.json"));
    }

    /** The same in a child process whose PATH is the given one; fails when the run does not end within two minutes. */
    static JvmProject analyseInChild(File dir, Map<String, byte[]> entries, String path) throws Exception {
        File zip = zip(dir, entries);
        ProcessBuilder pb = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"),
                "-cp", System.getProperty("java.class.path"), "cn.nornerio.cli.CliStartup",
                "--cliMode", "collectfeature", "--phase", "Phase_12", "--filePath", zip.getPath());
        pb.environment().put("PATH", path);
        pb.redirectErrorStream(true).redirectOutput(new File(dir, "run.log"));
        Process run = pb.start();
        if (!run.waitFor(2, TimeUnit.MINUTES)) {
            run.descendants().forEach(ProcessHandle::destroyForcibly);
            run.destroyForcibly();
            throw new AssertionError("the run did not end");
        }
        assertEquals(0, run.exitValue());
        return read(new File(dir, "D.zip.json"));
    }

    static File zip(File dir, Map<String, byte[]> entries) throws IOException {
        File zip = new File(dir, "D.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                out.putNextEntry(new ZipEntry("D/" + e.getKey()));
                out.write(e.getValue());
                out.closeEntry();
            }
        }
        return zip;
    }

    static JvmProject read(File json) throws IOException {
        return new JvmProject(JSON.parseObject(FileUtils.readFileToString(json, StandardCharsets.UTF_8)));
    }

    static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** g:a:v of every Maven artifact the dependencies carry. */
    Set<String> dependencies() {
        Set<String> gav = new TreeSet<>();
        JSONArray deps = feature.getJSONArray("dependencies");
        for (int i = 0; i < deps.size(); i++) {
            JSONArray artifacts = deps.getJSONObject(i).getJSONArray("mavenArtifactList");
            for (int j = 0; artifacts != null && j < artifacts.size(); j++) {
                gav.add(gav(artifacts.getJSONObject(j)));
            }
        }
        return gav;
    }

    /** g:a:v of every node of every dependency tree. */
    Set<String> treeNodes() {
        Set<String> gav = new TreeSet<>();
        JSONArray trees = feature.getJSONArray("dependencyTrees");
        for (int i = 0; trees != null && i < trees.size(); i++) {
            collect(trees.getJSONObject(i), gav);
        }
        return gav;
    }

    /** Analyzer name, message and detail of each error log, one string each. */
    Set<String> errLogs() {
        Set<String> logs = new TreeSet<>();
        JSONArray errs = feature.getJSONArray("errLogs");
        for (int i = 0; errs != null && i < errs.size(); i++) {
            JSONObject e = errs.getJSONObject(i);
            logs.add(e.getString("analyzerName") + " | " + e.getString("errMsg") + " | " + e.getString("errMsgDetail"));
        }
        return logs;
    }

    boolean hasErrLog(String analyzer, String text) {
        return errLogs().stream().anyMatch(l -> l.startsWith(analyzer + " |") && l.contains(text));
    }

    private static void collect(JSONObject node, Set<String> gav) {
        gav.add(gav(node));
        JSONArray children = node.getJSONArray("children");
        for (int i = 0; children != null && i < children.size(); i++) {
            collect(children.getJSONObject(i), gav);
        }
    }

    private static String gav(JSONObject o) {
        return o.getString("groupId") + ":" + o.getString("artifactId") + ":" + o.getString("version");
    }
}
