/*
 * Turns the options held by the parser in CliParamHolder into a PomParseConfig. Most options are
 * copied as raw strings, while a few are split into lists, parsed as numbers or booleans, or
 * derived from another option. The parser is captured when the builder is created, so
 * CliParamHolder must already hold it; the ConfigValidater constructor sets it.
 */
package cn.nornerio.cli.config;

import cn.nornerio.common.CliParser;
import cn.nornerio.common.PomParseConfig;
import cn.nornerio.fileio.OutputUtils;

import com.google.common.collect.Lists;

import java.util.Objects;

public class PomParseConfigBuilder implements ConfigBuilder<PomParseConfig>{

    private final CliParser cli =  CliParamHolder.getInstance().getCliParser();

    @Override
    public PomParseConfig build() {
        return doBuild();
    }

    public PomParseConfig doBuild(){
        // Fails fast with NullPointerException when no parser was registered before this builder
        // was created.
        Objects.requireNonNull(cli);
        PomParseConfig pomParseConfig = new PomParseConfig();
        String optionValue;

        pomParseConfig.setFilePath(cli.getOptionValue(ValidaterConstants.FILE_PATH));

        // Semicolon-separated, e.g. "a;b" becomes [a, b]; the setter runs only when
        // OutputUtils.isNotEmpty accepts the value.
        if (OutputUtils.isNotEmpty((optionValue = cli.getOptionValue("nexusRepositories")))) pomParseConfig.setNexusRepositories(Lists.newArrayList(optionValue.split(";")));

        pomParseConfig.setPythonVersion(cli.getOptionValue("pythonVersion"));

        if (OutputUtils.isNotEmpty((optionValue = cli.getOptionValue("pythonMirroring")))) pomParseConfig.setPythonMirroring(Lists.newArrayList(optionValue.split(";")));

        // Integer.valueOf throws NumberFormatException on non-numeric text; the int rule in
        // Validater reports this first when validation runs beforehand.
        if (OutputUtils.isNotEmpty((optionValue = cli.getOptionValue(ValidaterConstants.PARSE_FROM)))) pomParseConfig.setParseFrom(Integer.valueOf(optionValue));

        pomParseConfig.setWorkspacePath(cli.getOptionValue("workspacePath"));

        // Boolean.valueOf gives true only for "true" in any case; null or any other text gives
        // false.
        pomParseConfig.setPythonProject(Boolean.valueOf(cli.getOptionValue(ValidaterConstants.IS_PYTHON_PROJECT)));

        pomParseConfig.setScanDepth(cli.getOptionValue("scanDepth"));

        pomParseConfig.setAppUuid(cli.getOptionValue("appUuid"));

        pomParseConfig.setPortalIp(cli.getOptionValue("portalIp"));

        pomParseConfig.setEsIp(cli.getOptionValue("esIp"));

        pomParseConfig.setCollectOut(cli.getOptionValue("collectOut"));

        pomParseConfig.setProcessOut(cli.getOptionValue("processOut"));

        pomParseConfig.setEsUser(cli.getOptionValue("esUser"));

        pomParseConfig.setEsPass(cli.getOptionValue("esPass"));

        pomParseConfig.setAppcheckUrl(cli.getOptionValue("appcheckUrl"));

        pomParseConfig.setToken(cli.getOptionValue("token"));

        pomParseConfig.setCliMode(cli.getOptionValue("cliMode"));

        pomParseConfig.setGroupName(cli.getOptionValue("groupName"));

        pomParseConfig.setProjectName(cli.getOptionValue("projectName"));

        pomParseConfig.setAppName(cli.getOptionValue("appName"));

        pomParseConfig.setOnCache(Boolean.valueOf(cli.getOptionValue(ValidaterConstants.ON_CACHE)));

        pomParseConfig.setScanMode(cli.getOptionValue("scanMode"));

        pomParseConfig.setPhase(cli.getOptionValue("phase"));

        // Kept in a local because it also drives dataTotalMode below.
        String mergeMode = cli.getOptionValue("mergeMode");
        pomParseConfig.setMergeMode(mergeMode);

        pomParseConfig.setRetrunCheckReport(Boolean.valueOf(cli.getOptionValue(ValidaterConstants.RETURN_CHECK_REPORT)));

        pomParseConfig.setDataPartition(Boolean.valueOf(cli.getOptionValue(ValidaterConstants.DATA_PARTITION)));

        pomParseConfig.setEnableLanguage(cli.getOptionValue("enableLanguage"));

        pomParseConfig.setDisableLanguage(cli.getOptionValue("disableLanguage"));

        // Any mergeMode other than "NONE" (case-insensitive), including a missing one, turns
        // dataTotalMode on; e.g. null gives true, "none" gives false.
        if (!"NONE".equalsIgnoreCase(mergeMode)) pomParseConfig.setDataTotalMode(true);
        else pomParseConfig.setDataTotalMode(false);

        // The raw parser is attached too, so holders of the config can reach every option, not
        // just the fields set above.
        pomParseConfig.setCliParser(cli);

        return pomParseConfig;
    }

}
