/*
 * Helpers for Python projects. parsePipTree turns a JSON array of packages, each with
 * package_name, installed_version and a nested dependencies array, into GradleNode trees with
 * packaging "pip". The other methods build pip index options, install requirement names one at a
 * time into a named virtual environment through bash, generate requirements with pipreqs, flatten
 * trees, and map a dependency back to the top-level package that pulls it in. Shell commands run
 * through CommandRunner.executeWithTimeout with a timeout in milliseconds, and shellQuote protects
 * the single arguments placed into them.
 */
package cn.nornerio.codecheck.utils;

import cn.nornerio.common.data.nexus.GradleNode;
import cn.nornerio.common.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PipDependencyUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(PipDependencyUtils.class);

    /**
     * Entries named pipdeptree, setuptools or wheel are skipped at the top level only and still
     * appear when nested. An IOException can come only from opening the file; it is logged and an
     * empty list is returned.
     */
    public static List<GradleNode> parsePipTree(File pipDepJson) {
        List<GradleNode> gradleNodes = new ArrayList<>();
        try {
            InputStream inputStream = FileUtils.openInputStream(pipDepJson);
            JsonArray jsonArray = Json.createReader(inputStream).readArray();
            for (int i = 0; i < jsonArray.size(); i++) {
                JsonObject jsonObject = jsonArray.getJsonObject(i);
                if (jsonObject.getString("package_name").equals("pipdeptree") || jsonObject.getString("package_name").equals("setuptools") || jsonObject.getString("package_name").equals("wheel")) {
                    continue;
                }
                String artifactName = jsonObject.getString("package_name");
                String version = jsonObject.getString("installed_version");
                GradleNode parent = new GradleNode("", artifactName, version, "pip");
                List<GradleNode> children = parsePipDependencies(jsonObject);
                if (Utils.isNotEmpty(children)) {
                    parent.getChildren().addAll(children);
                }
                gradleNodes.add(parent);
            }
        } catch (IOException e) {
            LOGGER.error("生成依赖树对象失败");
        }
        return gradleNodes;
    }

    private static List<GradleNode> parsePipDependencies(JsonObject packageJson) {
        List<GradleNode> gradleNodes = new LinkedList<>();
        if (packageJson.containsKey("dependencies")) {
            JsonArray jsonArray = packageJson.getJsonArray("dependencies");
            for (int i = 0; i < jsonArray.size(); i++) {
                JsonObject object = jsonArray.getJsonObject(i);
                String artifactName = object.getString("package_name");
                String version = object.getString("installed_version");
                GradleNode node = new GradleNode("", artifactName, version, "pip");
                List<GradleNode> children = PipDependencyUtils.parsePipDependencies(object);
                if (Utils.isNotEmpty(children)) {
                    node.getChildren().addAll(children);
                }
                gradleNodes.add(node);
            }
        }
        return gradleNodes;
    }

    /**
     * Turns each URL into "URL --trusted-host HOST", uses the first as the main index and prefixes
     * each of the rest with " --extra-index-url ". Example: URLs U1 and U2 with hosts H1 and H2
     * give "U1 --trusted-host H1 --extra-index-url U2 --trusted-host H2". An empty list gives
     * null. A malformed URL gives an empty string, because the catch returns the buffer, and the
     * buffer is filled only after every URL has parsed.
     */
    public static String buildIndexUrlOptions(List<String> indexServerUrls) {
        List<String> urlOptions = Lists.newArrayList();
        StringBuffer extraUrlsBuffer = new StringBuffer();
        try {
            for (String indexServerUrl : indexServerUrls) {
                URL url = new URL(indexServerUrl);
                String host = url.getHost();
                urlOptions.add(url + " --trusted-host " + host);
            }
            if (Utils.isEmpty(urlOptions)) {
                return null;
            }
            if (urlOptions.size() > 1) {
                for (int i = 1; i < urlOptions.size(); i++) {
                    extraUrlsBuffer.append(" --extra-index-url " + urlOptions.get(i));
                }
            }
            return urlOptions.get(0) + extraUrlsBuffer.toString();
        } catch (Exception e) {
            return extraUrlsBuffer.toString();
        }
    }

    /**
     * Walks depth-first, parent before children, appending new nodes that have a null group and
     * only the artifact id and version. Duplicates are kept, so a package reached through two
     * parents appears twice.
     */
    public static void flattenDependencies(List<GradleNode> nodes, List<GradleNode> flatNodes){
        nodes.stream().forEach(a -> {
            flatNodes.add(new GradleNode(null, a.getArtifactId(), a.getVersion()));
            flattenDependencies(a.getChildren(), flatNodes);
        });
    }

    /**
     * Reads requirementsFile in the platform default charset and installs each package name in its
     * own bash call. That call sources ~/.bashrc, activates envName with workon and runs pip
     * install against indexUrl, with a 180 second timeout. A failed install is logged and the next
     * name is tried; a failure reading the file is rethrown unchecked through sneakyThrow.
     */
    public static void installRequirements(String requirementsFile,String envName,String indexUrl){
        try {
            List<String> lines = FileUtils.readLines(new File(requirementsFile));
            List<String> importPackages = new ArrayList<String>();
            // Only lines that start with a letter or digit count, which skips blank lines,
            // comments and option lines such as -r. The name is the text before the first
            // comparison operator, so foo==1.0 and foo>=1.0 both give foo and the version
            // constraint is dropped.
            lines.stream().filter(s -> s.trim().matches("^[a-zA-Z0-9]+.*$")).collect(Collectors.toList()).stream().forEach(r ->
                importPackages.add(r.trim().split(">|>=|=|!=|<=|<")[0]));
            importPackages.stream().forEach(a -> {
                try {
                    CommandRunner.executeWithTimeout("source ~/.bashrc" + " && "
                            + "workon "
                            + envName
                            + " && "
                            +"pip install " + shellQuote(a) + " -i " + indexUrl + " ", 180000L);
                } catch (Exception e) {
                    LOGGER.error("{}导入失败，原因：{}", a,e.getMessage());
                }
            });
        } catch (Throwable ex) {
            throw lombok.Lombok.sneakyThrow(ex);
        }
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
     * quote, reopen). So a'b becomes 'a'\''b', which the shell reads as one literal word.
     */
    private static String shellQuote(String value){
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * mkdirs also creates any missing parent directories; its boolean result is ignored.
     */
    public static void ensureDirectory(String directory){
        File file = new File(directory);
        if (!file.exists()){
            file.mkdirs();
        }
    }

    /**
     * For every top-level node, builds the list of name:version strings of all its descendants. It
     * then returns id itself if id equals a top-level name ignoring case, or the top-level name
     * whose list contains id exactly, or else the text of id before its first colon. Example: a
     * top A with child b at 1.0 maps b:1.0 to A, and maps c:2.0 to c. HashMap order decides which
     * top wins when several contain id, and equal top-level names overwrite each other.
     */
    public static String resolveOwningPackage(List<GradleNode> allNodes, String id){
        Map<String, List<String>> directTransitives = new HashMap<>();
        allNodes.stream().forEach(node -> {
            List<String> coordinates = new ArrayList<>();
            if (Utils.isNotEmpty(node.getChildren())){
                collectArtifactCoordinates(node.getChildren(), coordinates);
            }
            directTransitives.put(node.getArtifactId(), coordinates);
        });
        for (Map.Entry<String, List<String>> entry : directTransitives.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(id)){
                return id;
            }
            if (Utils.isNotEmpty(entry.getValue())){
                if (entry.getValue().contains(id)){
                    return entry.getKey();
                }
            }
        }
        if (id.contains(":")){
            id = id.split(":")[0];
        }
        return id;
    }

    private static void collectArtifactCoordinates(LinkedList<GradleNode> lst, List<String> coordinates){
        for (GradleNode ele : lst) {
            coordinates.add(ele.getArtifactId() + ":" + ele.getVersion());
            if (Utils.isNotEmpty(ele.getChildren())){
                collectArtifactCoordinates(ele.getChildren(), coordinates);
            }
        }
    }

    /**
     * Puts a backslash before every brace, square bracket and parenthesis, so pkg[extra] becomes
     * pkg\[extra\]. Backslash is not in the list, so the inserted backslashes are never escaped
     * again.
     */
    public static String escapeBrackets(String cmd){
        String[] arr = new String[] {"{", "}", "[", "]","(",")"};
        for (String ele : arr) {
            if (cmd.contains(ele)){
                cmd = cmd.replace(ele, "\\" + ele);
            }
        }
        return cmd;
    }

    /**
     * Expects directory to hold exactly one entry, the project folder. An empty directory returns
     * quietly, and more than one entry is logged as an error. pipreqs runs inside that folder with
     * --force, which rewrites its requirements file, under a 600 second timeout; failures are
     * logged, not thrown.
     */
    public static void runPipreqs(String directory) {
        File jobFile = new File(directory);
        File[] files = jobFile.listFiles();
        if(Utils.isEmpty(files)) {
            return;
        }
        if (files.length > 1){
            LOGGER.error("文件路径不正确:{}",directory);
            return;
        }
        File projectFolder = files[0];
        if (!projectFolder.exists()){
            LOGGER.error("文件路径不存在:{}",files[0].getAbsoluteFile());
            return;
        }
        String cmd = String.format("cd %s && pipreqs ./ --encoding=utf-8 --force",shellQuote(projectFolder.getAbsolutePath()));
        try {
            CommandRunner.executeWithTimeout(cmd, 600000L);
        } catch (Exception e) {
            LOGGER.error("{} 执行失败，原因：{}",cmd,e.getMessage(),e);
        }
    }

}
