/*
 * Writes every parse result to a file through OutputUtils with the first flag true, without the
 * empty check that AppCheckHandler does.
 */
package cn.nornerio.cli.mode;

import cn.nornerio.common.PomParseConfig;
import cn.nornerio.fileio.OutputUtils;

/**
 * @description 本地解析结果处理对象
 */
public final class CollectFeatureHandler extends ModeHandler {

    @Override
    protected final void writeResult(PomParseConfig config, String [] args, final String result) {
        OutputUtils.writeToFile(true, config, result);
    }
}
