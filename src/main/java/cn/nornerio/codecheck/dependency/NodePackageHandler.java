/*
 * Handler that sends the first entry of the nodePackages map, with the parent and the file, to the
 * analyzer's processDependencies, which builds the dependency nodes against the engine; it does
 * nothing on status notifications.
 */
package cn.nornerio.codecheck.dependency;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.codecheck.analyzer.NodePackageAnalyzer;

import java.io.File;
import java.util.Map;

import javax.json.JsonObject;

public final class NodePackageHandler extends AbstractHandler {

    public NodePackageHandler(Engine engine) {
        super(engine);
    }


    @Override
    public final void handle(NodePackageAnalyzer analyzer,
                             File root,
                             File file,
                             File parent,
                             Map<String, JsonObject> nodePackages) {
        try {
            // Uses only the first key the map's iterator yields, so with several entries the
            // choice follows the map's ordering; an empty map throws NoSuchElementException, which
            // is printed by the catch.
            String fileName = nodePackages.keySet().iterator().next();
            /**
             * 获取依赖并转化为Node树
             */
            analyzer.processDependencies(nodePackages.get(fileName), parent, file, fileName, engine);
        } catch (Exception e) {
            // TODO 输出错误日志
            e.printStackTrace();
        }
    }

    @Override
    public final void notifyStatus(String jobId, Integer progress) {
    }

}
