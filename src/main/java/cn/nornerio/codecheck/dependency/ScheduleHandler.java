/*
 * Does the same dependency processing as NodePackageHandler but logs errors, and writes each
 * progress notification for the job to the database through dbService.
 */
package cn.nornerio.codecheck.dependency;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.codecheck.analyzer.NodePackageAnalyzer;
import cn.nornerio.common.nornerio.model.ErrLog;

import java.io.File;
import java.util.Map;

import javax.json.JsonObject;

public final class ScheduleHandler extends AbstractHandler {

    public ScheduleHandler(Engine engine) {
        super(engine);
    }

    @Override
    public final void handle(NodePackageAnalyzer analyzer,
                             File root,
                             File file,
                             File parent,
                             Map<String, JsonObject> filePackages) {
        try {
            // First key only; an empty map ends in NoSuchElementException, which the catch logs
            // without rethrowing.
            String fileName = filePackages.keySet().iterator().next();
            /**
             * 获取依赖并转化为Node树
             */
            analyzer.processDependencies(filePackages.get(fileName), parent, file, fileName, engine);
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
    }

    @Override
    public final void notifyStatus(String jobId, Integer progress) {
        try {
            // A failed update does not stop the caller: it is recorded on the engine as a
            // high-severity error log and written to the log.
            dbService.updateAppSchedule(jobId, progress);
        } catch (Exception e) {
            engine.addErrLog(new ErrLog(null, null, "portal_schedule_update", "high", e.getMessage()));
            logger.error(e.getMessage());
        }
    }

}
