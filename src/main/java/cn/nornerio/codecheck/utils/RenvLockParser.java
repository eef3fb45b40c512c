/*
 * Reads an renv.lock JSON file into an R dependency tree and writes a small R script that installs
 * renv and initialises it. parseRenvLock always returns a root named after packageName, with group
 * and version "unknown". Each key of the "Packages" object becomes a child carrying its "Version".
 */
package cn.nornerio.codecheck.utils;

import cn.nornerio.common.data.nexus.GradleNode;
import cn.nornerio.common.utils.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.LinkedList;
import java.util.List;

import javax.json.Json;
import javax.json.JsonObject;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RenvLockParser {

    private static final Logger LOGGER = LoggerFactory.getLogger(RenvLockParser.class);

    /**
     * On an IOException the error is logged and the root is returned without children, because
     * children are attached only after the whole object has been parsed.
     */
    public static GradleNode parseRenvLock(File file,String packageName) {
        GradleNode gradleNode = new GradleNode("unknown", packageName, "unknown", "R");
        try {
            InputStream inputStream = FileUtils.openInputStream(file);
            JsonObject jsonObject = Json.createReader(inputStream).readObject();
            List<GradleNode> children = parseRenvPackages(jsonObject);
            if (Utils.isNotEmpty(children)) {
                gradleNode.getChildren().addAll(children);
            }
        } catch (IOException e) {
            LOGGER.error("解析renv.lock文件失败，原因：{}",e.getMessage());
        }
        return gradleNode;
    }

    private static List<GradleNode> parseRenvPackages(JsonObject renvLock) {
        List<GradleNode> gradleNodes = new LinkedList<>();
        if (renvLock.containsKey("Packages")) {
            JsonObject packages = renvLock.getJsonObject("Packages");
            packages.entrySet().stream().forEach(entry -> {
                JsonObject packageInfo = (JsonObject) entry.getValue();
                String packageName = entry.getKey();
                // getString throws when an entry has no string "Version", and this propagates out
                // of parseRenvLock because only IOException is caught there.
                String version = packageInfo.getString("Version");
                GradleNode node = new GradleNode("", packageName, version, "R");
                // Also looks for a "Packages" key inside each package entry; an entry without one
                // ends the recursion with no children.
                List<GradleNode> children = parseRenvPackages(packageInfo);
                if (Utils.isNotEmpty(children)) {
                    node.getChildren().addAll(children);
                }
                gradleNodes.add(node);
            });
        }
        return gradleNodes;
    }

    /**
     * Opens the file in append mode, so each call adds another copy of the two R lines instead of
     * replacing earlier content. The file is returned even when writing failed.
     */
    public static File writeRenvInitScript(String renvInitScriptPath) {
        File file = new File(renvInitScriptPath);
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(file, true)));
            String cmd = "install.packages(\"renv\",repos=\"https://cloud.r-project.org/\",INSTALL_opts = c('--no-lock'))\n";
            bufferedWriter.write(cmd);
            cmd = "renv::init()\n";
            bufferedWriter.write(cmd);
            bufferedWriter.close();
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        }
        return file;
    }

}
