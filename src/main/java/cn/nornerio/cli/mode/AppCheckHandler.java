/*
 * Sends a non-empty parse result, together with the command-line arguments, to the AppCheck URL
 * from the config, then writes the service's reply to a file through OutputUtils with the first
 * flag false; an empty result sends and writes nothing.
 */
package cn.nornerio.cli.mode;

import cn.nornerio.common.PomParseConfig;
import cn.nornerio.fileio.AnalysisClient;
import cn.nornerio.fileio.OutputUtils;

/**
 * @description 检测结果发送到AppCheck服务，返回结果写入文件
 */
@Deprecated
public final class AppCheckHandler extends ModeHandler {

    @Override
    protected final void writeResult(PomParseConfig config, String []args,  final String result) {
        if (OutputUtils.isNotEmpty(result)) {
                String url = config.getAppcheckUrl();
                StringBuilder cliParam = new StringBuilder();
                // Each argument is followed by a comma, so the arguments a and b give
                // "a,b,parseFrom,4".
                for (String str : args) {
                    cliParam.append(str).append(",");
                }
                // The list always ends with the pair parseFrom,4. With empty args the string
                // is exactly "parseFrom,4".
                cliParam.append("parseFrom").append(",").append("4");
                OutputUtils.writeToFile(false,config,AnalysisClient.sendDependencyJson(url,result,cliParam.toString()));
        }
    }

}
