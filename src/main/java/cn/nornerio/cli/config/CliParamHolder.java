/*
 * Eager singleton that hands the parsed command-line parser from the validation step to the config
 * builders.
 */
package cn.nornerio.cli.config;

import cn.nornerio.common.CliParser;

public class CliParamHolder {

    private CliParamHolder(){}
    private static CliParamHolder cliParamHolder = new CliParamHolder();

    public static CliParamHolder getInstance(){
        return cliParamHolder;
    }

    /**
     * Null until setCliParser runs.
     */
    private CliParser cliParser;

    public CliParser getCliParser() {
        return cliParser;
    }

    public void setCliParser(CliParser cliParser) {
        this.cliParser = cliParser;
    }
}
