/*
 * Supplies fallback command-line options. handle appends a "--name value" pair for each entry of
 * the attribute map ClassWrapper builds from this interface, whose constants hold the defaults,
 * unless the caller already passed that option.
 */
package cn.nornerio.cli.config;

import cn.nornerio.cli.tool.wrapper.ClassWrapper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.compress.utils.Lists;

public interface DefaultParamHandler {

    String parseFrom = "4";
    String cliMode = "portal";
    String isPythonProject ="false";

    //目录深度默认为1
    String scanDepth = "1";

    String processOut = ".";

    String collectOut = ".";

    //项目名称
    String projectName = "test_cli_portal";

    //合并模式，默认不合并
    String dataTotalMode = "false";

    String onCache = "true";

    String scanMode = "NORMAL";

    String phase = "Phase_1";

    String mergeMode = "NONE";
    //不返回检测报告
    String retrunCheckReport = "false";
    //不对数据进行分片
    String dataPartition = "false";


    static String[] handle(String[] args) {
        List<String> argList = Lists.newArrayList();
        // A null or empty array starts an empty list, so the result then holds only the defaults.
        if (args != null && args.length > 0) argList.addAll(Arrays.asList(args));
        DefaultParamHandler.addConcreteArgs(argList, new ClassWrapper(DefaultParamHandler.class).getInterfaceAttributes());
        argList.forEach(arg -> arg.trim());
        return argList.toArray(new String[argList.size()]);
    }

    static void addConcreteArgs(List<String> argList, Map<String, Object> map) {
        if (map == null || map.size() < 0) return;
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            final String key = new StringBuilder("--").append(entry.getKey()).toString();
            final Object val = entry.getValue();
            // A default is added only when the exact token "--name" is absent; e.g. with no
            // --scanDepth given, "--scanDepth", "1" are appended, while "--scanDepth 3" keeps 3.
            if (!argList.contains(key)) {
                argList.add(key);
                argList.add((String) val);
            }
        }
    }


}
