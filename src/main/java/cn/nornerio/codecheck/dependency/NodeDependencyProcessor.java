/*
 * Handles the plugin parse mode by passing the first module's dependency JSON, the temp
 * directories and the engine to the analyzer. Status notifications are ignored.
 */
package cn.nornerio.codecheck.dependency;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.codecheck.analyzer.NodePackageAnalyzer;

import java.io.File;
import java.util.Map;

import javax.json.JsonObject;

/**
 *  nodePackage依赖解析
 */
public final class NodeDependencyProcessor extends AbstractHandler {

    public NodeDependencyProcessor(Engine e) {
        super(e);
    }

    @Override
    public void notifyStatus(String msg, Integer code) {

    }

    @Override
    public final void handle(NodePackageAnalyzer analyzer, File sourcePath, File targetDirectory, File osTemp, Map<String, JsonObject> moduleMap) {
        try {
            // Only the first key of the map is used. An empty map throws, which is logged like any
            // other failure, and sourcePath goes unused.
            String moduleFolderName = moduleMap.keySet().iterator().next();
            JsonObject dependencies = moduleMap.get(moduleFolderName);
            analyzer.processDependencies(dependencies, osTemp, targetDirectory, moduleFolderName, engine);
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
    }
}
