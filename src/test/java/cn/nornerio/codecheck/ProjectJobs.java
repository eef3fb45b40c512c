/*
 * Runs the command-line program the way a user would, for tests. zip builds an input archive under
 * the caller's temporary folder, and collect, or analyseInChild for a separate JVM, runs
 * CliStartup in collectfeature mode on it. read then loads the JSON the run wrote beside the
 * archive. collectAndProcess instead sends a Phase_1 feature through AppCheckServiceImpl. The
 * remaining methods turn the dependencies, dependencyTrees and errLogs arrays into sorted strings,
 * so assertions can compare sets without depending on output order.
 */
package cn.nornerio.codecheck;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

/**
 * Zips a project, runs the command-line program's collect-feature job on it as a user runs it, and reads the
 * feature it writes beside the input; views of that feature for the assertions.
 */
final class ProjectJobs {

    private ProjectJobs() {
    }

    static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** Zips the files (path → String or byte[]) under the folder {@code name} into {@code tmp/name.zip}. */
    static File zip(Path tmp, String name, Map<String, ?> files) throws IOException {
        File zip = new File(tmp.toFile(), name + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (Map.Entry<String, ?> e : files.entrySet()) {
                // Every entry lies under the folder name/. For example, b/rebar.config becomes
                // erl/b/rebar.config, and the tests' tree roots erl and b follow those folders.
                out.putNextEntry(new ZipEntry(name + "/" + e.getKey()));
                // byte[] values are written as they are; anything else goes through toString and
                // UTF-8.
                out.write(e.getValue() instanceof byte[] ? (byte[]) e.getValue() : text(e.getValue().toString()));
                out.closeEntry();
            }
        }
        return zip;
    }

    /** Runs the job in-process on the input with the phase and returns the {@code <input>.json} it writes. */
    static JSONObject collect(File input, String phase) throws IOException {
        // The job runs in this JVM with this JVM's environment; a different PATH needs
        // analyseInChild.
        new CliStartup().start(new String[] {"--cliMode", "collectfeature", "--phase", phase, "--filePath", input.getPath()});
        return read(input);
    }

    static JSONObject phase12(File input) throws IOException {
        return collect(input, "Phase_12");
    }

    /** Zips the files under {@code name}, analyses {@code name.zip} (Phase_12) and returns {@code name.zip.json}. */
    static JSONObject analyse(Path tmp, String name, Map<String, ?> files) throws IOException {
        return phase12(zip(tmp, name, files));
    }

    /**
     * Collects the feature of the zip (Phase_1) and hands it to the service's processing of a collected feature, as
     * the appcheck endpoint does; returns the service's answer.
     */
    static JSONObject collectAndProcess(Path tmp, String name, Map<String, ?> files) throws IOException {
        File zip = zip(tmp, name, files);
        // The Phase_1 feature is passed on as JSON text, together with comma-separated CLI
        // arguments naming the same zip.
        String feature = collect(zip, "Phase_1").toJSONString();
        return JSON.parseObject(new AppCheckServiceImpl().getDependencyCheckInfo(feature,
                "--filePath," + zip.getPath() + ",--parseFrom,4,--cliMode,collectfeature"));
    }

    /** As {@link #analyse}, in a child process whose PATH is the given one; fails when the run does not end in two minutes. */
    static JSONObject analyseInChild(Path tmp, String name, Map<String, ?> files, String path) throws Exception {
        File zip = zip(tmp, name, files);
        // Starts the same java binary as this JVM, or java when its command is unknown, on this
        // JVM's class path.
        ProcessBuilder pb = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"),
                "-cp", System.getProperty("java.class.path"), "cn.nornerio.cli.CliStartup",
                "--cliMode", "collectfeature", "--phase", "Phase_12", "--filePath", zip.getPath());
        // Only the child's PATH changes; this JVM's environment stays as it was.
        pb.environment().put("PATH", path);
        // Output and errors go to run.log, so the child never blocks on an unread pipe and its log
        // can be read after a failure.
        pb.redirectErrorStream(true).redirectOutput(new File(tmp.toFile(), "run.log"));
        Process run = pb.start();
        if (!run.waitFor(2, TimeUnit.MINUTES)) {
            // Descendants are killed first, because a hung tool started by the run would otherwise
            // outlive it.
            run.descendants().forEach(ProcessHandle::destroyForcibly);
            run.destroyForcibly();
            throw new AssertionError("the run did not end");
        }
        // A nonzero exit fails the test before any missing or partial JSON is read.
        assertEquals(0, run.exitValue());
        return read(zip);
    }

    /** Writes the shell script as a stand-in {@code tool} and returns a PATH that finds it first. */
    static String pathWithTool(Path tmp, String tool, String script) throws IOException {
        File bin = new File(tmp.toFile(), "bin/" + tool);
        // commons-io creates the bin folder, and the #!/bin/sh line lets the file run as the named
        // command.
        FileUtils.writeStringToFile(bin, "#!/bin/sh\n" + script, StandardCharsets.UTF_8);
        bin.setExecutable(true);
        // The bin folder is put first, so this script wins over any tool of the same name further
        // along the inherited PATH.
        return bin.getParent() + File.pathSeparator + System.getenv("PATH");
    }

    private static JSONObject read(File input) throws IOException {
        // For godep.zip this reads godep.zip.json in the same folder.
        File json = new File(input.getParentFile(), input.getName() + ".json");
        return JSON.parseObject(FileUtils.readFileToString(json, StandardCharsets.UTF_8));
    }

    /** The named dependencies as "ecosystem name" → version. */
    static Map<String, String> packages(JSONObject feature) {
        // The TreeMap keeps keys sorted. A later dependency with the same ecosystem and name
        // replaces the earlier one's version.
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

    /** "ecosystem name version" of every dependency that has a name. */
    static Set<String> dependencies(JSONObject feature) {
        // A TreeSet makes the result independent of order and merges exact duplicates. A feature
        // without a dependencies array gives an empty set.
        Set<String> result = new TreeSet<>();
        JSONArray deps = feature.getJSONArray("dependencies");
        for (int i = 0; deps != null && i < deps.size(); i++) {
            JSONObject d = deps.getJSONObject(i);
            if (d.getString("name") != null) {
                // A missing ecosystem or version shows up as the text null.
                result.add(d.getString("ecosystem") + " " + d.getString("name") + " " + d.getString("version"));
            }
        }
        return result;
    }

    /** g:a:v of every Maven artifact the dependencies carry. */
    static Set<String> mavenArtifacts(JSONObject feature) {
        Set<String> gav = new TreeSet<>();
        JSONArray deps = feature.getJSONArray("dependencies");
        for (int i = 0; i < deps.size(); i++) {
            // Dependencies without a mavenArtifactList contribute nothing.
            JSONArray artifacts = deps.getJSONObject(i).getJSONArray("mavenArtifactList");
            for (int j = 0; artifacts != null && j < artifacts.size(); j++) {
                gav.add(gav(artifacts.getJSONObject(j)));
            }
        }
        return gav;
    }

    private static String gav(JSONObject o) {
        return o.getString("groupId") + ":" + o.getString("artifactId") + ":" + o.getString("version");
    }

    /** The dependency trees as text, each node "name:version" with its children in brackets, in file order. */
    static String trees(JSONObject feature) {
        StringBuilder text = new StringBuilder();
        JSONArray trees = feature.getJSONArray("dependencyTrees");
        for (int i = 0; trees != null && i < trees.size(); i++) {
            // Trees are written one after another without a separator, in the order the JSON lists
            // them.
            appendNode(text, trees.getJSONObject(i));
        }
        return text.toString();
    }

    private static void appendNode(StringBuilder text, JSONObject node) {
        // A root a:1 with children b:2 and c:3, where c has d:4, gives a:1[b:2,c:3[d:4]]; a leaf
        // gets no brackets.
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

    /** The trees as "root@version(child@version(grandchild@version),…)", children sorted. */
    static Set<String> sortedTrees(JSONObject feature) {
        Set<String> result = new TreeSet<>();
        JSONArray trees = feature.getJSONArray("dependencyTrees");
        for (int i = 0; i < trees.size(); i++) {
            result.add(sortedTree(trees.getJSONObject(i)));
        }
        return result;
    }

    private static String sortedTree(JSONObject node) {
        // Children are sorted as finished strings, so sibling order does not matter and identical
        // subtrees merge, as in a@1(b@2,c@3(d@4)).
        Set<String> children = new TreeSet<>();
        JSONArray array = node.getJSONArray("children");
        for (int i = 0; i < array.size(); i++) {
            children.add(sortedTree(array.getJSONObject(i)));
        }
        String self = node.getString("artifactId") + "@" + node.getString("version");
        return children.isEmpty() ? self : self + "(" + String.join(",", children) + ")";
    }

    /** Each edge of the dependency trees as "parent version > child version". */
    static Set<String> treeEdges(JSONObject feature) {
        // An edge is kept once even if the same parent and child recur in several trees.
        Set<String> edges = new TreeSet<>();
        JSONArray trees = feature.getJSONArray("dependencyTrees");
        for (int i = 0; trees != null && i < trees.size(); i++) {
            collectEdges(trees.getJSONObject(i), edges);
        }
        return edges;
    }

    private static void collectEdges(JSONObject node, Set<String> edges) {
        JSONArray children = node.getJSONArray("children");
        for (int i = 0; children != null && i < children.size(); i++) {
            JSONObject child = children.getJSONObject(i);
            // A root erl with version unknown and a child cowboy 2.9.0 gives erl unknown > cowboy
            // 2.9.0. An empty root version leaves two spaces before the >.
            edges.add(node.getString("artifactId") + " " + node.getString("version") + " > "
                    + child.getString("artifactId") + " " + child.getString("version"));
            // Depth-first recursion, so each grandchild adds its own edge with its parent on the
            // left.
            collectEdges(child, edges);
        }
    }

    /** g:a:v of every node of every dependency tree. */
    static Set<String> treeNodes(JSONObject feature) {
        Set<String> gav = new TreeSet<>();
        JSONArray trees = feature.getJSONArray("dependencyTrees");
        for (int i = 0; trees != null && i < trees.size(); i++) {
            collectNodes(trees.getJSONObject(i), gav);
        }
        return gav;
    }

    private static void collectNodes(JSONObject node, Set<String> gav) {
        // Each node is added before its children, so roots are included.
        gav.add(gav(node));
        JSONArray children = node.getJSONArray("children");
        for (int i = 0; children != null && i < children.size(); i++) {
            collectNodes(children.getJSONObject(i), gav);
        }
    }

    /** Each error log as "analyzerName step". */
    static Set<String> errLogs(JSONObject feature) {
        Set<String> found = new TreeSet<>();
        JSONArray logs = feature.getJSONArray("errLogs");
        for (int i = 0; logs != null && i < logs.size(); i++) {
            // For example, a go.mod parse failure gives Golang Mod Analyzer
            // analyzer_command_parse.
            found.add(logs.getJSONObject(i).getString("analyzerName") + " " + logs.getJSONObject(i).getString("step"));
        }
        return found;
    }

    /** Whether an error log of the analyzer has the text in its message or detail. */
    static boolean hasErrLog(JSONObject feature, String analyzer, String text) {
        JSONArray logs = feature.getJSONArray("errLogs");
        for (int i = 0; logs != null && i < logs.size(); i++) {
            JSONObject log = logs.getJSONObject(i);
            if (analyzer.equals(log.getString("analyzerName"))
                    && (log.getString("errMsg") + " | " + log.getString("errMsgDetail")).contains(text)) {
                return true;
            }
        }
        return false;
    }
}
