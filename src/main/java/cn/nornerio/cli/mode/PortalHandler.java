/*
 * Submits every parse result through AnalysisClient.submitScan with the task's config, then logs
 * the project and application names taken from that config.
 */
package cn.nornerio.cli.mode;

import cn.nornerio.common.PomParseConfig;
import cn.nornerio.fileio.AnalysisClient;

/**
 * @description 解析结果处理对象 发送到Portal
 */
public final class PortalHandler extends ModeHandler {

    @Override
    protected final void writeResult(PomParseConfig config,String []args,  String result) {
        // 发送
        AnalysisClient.submitScan(config, result);
        LOGGER.info("结果已经推送Portal  ，项目名：{}  应用名：{}", config.getProjectName(),config.getAppName());
    }

}
