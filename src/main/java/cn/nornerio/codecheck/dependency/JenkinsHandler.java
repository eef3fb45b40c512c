/*
 * Passes a Jenkins config file from the package mapping to NodePackageAnalyzer, and writes project
 * schedule status through the database service.
 */
package cn.nornerio.codecheck.dependency;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.codecheck.analyzer.NodePackageAnalyzer;
import cn.nornerio.common.nornerio.model.ErrLog;

import java.io.File;
import java.util.Map;

import javax.json.JsonObject;

public final class JenkinsHandler extends AbstractHandler {
    public JenkinsHandler(Engine engine) {
        super(engine);
    }

    @Override
    public final void handle(
            NodePackageAnalyzer nodePackageAnalyzer,
            File cloneDir,
            File resultDir,
            File mergedDir,
            Map<String, JsonObject> packageMapping) {
        try {
            // Only the first key the map's iterator yields is used. An empty map throws here, and
            // the error is only logged.
            String cfgFile = packageMapping.keySet().iterator().next();
            nodePackageAnalyzer.processJenkinsDependencies(this.engine, cloneDir, resultDir, cfgFile);
        } catch (Exception e) {
            this.logger.error(e.getMessage());
        }
    }

    @Override
    public final void notifyStatus(String projectUuid, Integer status) {
        try {
            this.dbService.updateAppSchedule(projectUuid, status);
        } catch (Exception e) {
            // A failed status update is recorded as a high-severity error and logged, but it is
            // not rethrown.
            this.engine.addErrLog(new ErrLog(null, null, "portal_schedule_update", "high", e.getMessage()));
            this.logger.error(e.getMessage());

        }
    }
}
