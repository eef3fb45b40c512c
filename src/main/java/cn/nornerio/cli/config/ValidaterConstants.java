/*
 * Names the options that Validater checks and groups them by rule type.
 */
package cn.nornerio.cli.config;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

interface ValidaterConstants {

    String FILE_PATH = "filePath";
    String PARSE_FROM = "parseFrom";
    String IS_PYTHON_PROJECT = "isPythonProject";
    @Deprecated
    String DATA_TOTAL_MODE = "dataTotalMode";
    String ON_CACHE = "onCache";

    String PORTAL_BIND = "cliMode,portalIp,token";
    @Deprecated
    String APPCHECK_BIND = "cliMode,appcheckUrl,esIp,esUser,esPass";

    String RETURN_CHECK_REPORT = "retrunCheckReport";
    String DATA_PARTITION = "dataPartition";

    String LANGUAGE_OR = "enableLanguage,disableLanguage";

    /**
     * Keys must match the type cases in Validater.addValidate. A comma-joined entry such as
     * PORTAL_BIND is one rule, and ConfigValidater joins its option values in the same order,
     * which the bind checks rely on by position.
     */
    Map<String,List<String>> map = new HashMap<String, List<String>>() {{
        put("int", Arrays.asList(PARSE_FROM));
        put("bool", Arrays.asList(IS_PYTHON_PROJECT, ON_CACHE, RETURN_CHECK_REPORT, DATA_PARTITION));
        put("notnull", Arrays.asList(FILE_PATH));
        put("bind", Arrays.asList(PORTAL_BIND, APPCHECK_BIND));
        put("or", Arrays.asList(LANGUAGE_OR));
    }};

}
