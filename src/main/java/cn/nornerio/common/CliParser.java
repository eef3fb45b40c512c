/*
 * Parses the command line into a commons-cli CommandLine kept in the line field, then offers typed
 * getters over it. Option names come from five static arrays. buildOptions turns each name into a
 * long-only option when the object is created, so both constructors share the same definitions.
 * parse must run before any getter: until then line is null, and every getter returns null, false
 * or its default. After parsing, parse checks the numeric values and the scan and property files,
 * so later getters see values that passed those checks; settings is read only by getDataDirectory
 * as a fallback.
 */
package cn.nornerio.common;

import cn.nornerio.common.vo.Settings;
import cn.nornerio.model2.SystemInfo;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 命令行参数解析。所有参数均为 "--名称 值" 或 "--名称"（开关）形式，多余的裸参数被忽略。
 * 无参构造用于检测参数（filePath 等），带 Settings 的构造用于 App 的扫描参数，两者共用同一套参数定义。
 */
public final class CliParser {
    /**
     * Used only to log, at debug level, a failed version lookup in printVersionInfo.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(CliParser.class);

    // 带一个值的参数：检测配置
    private static final String[] CONFIG_OPTIONS = {"filePath", "nexusRepositories", "pythonVersion", "pythonMirroring",
            "parseFrom", "workspacePath", "isPythonProject", "scanDepth", "appUuid", "portalIp", "esIp", "collectOut",
            "processOut", "esUser", "esPass", "appcheckUrl", "token", "cliMode", "groupName", "projectName", "appName",
            "onCache", "scanMode", "phase", "mergeMode", "retrunCheckReport", "dataPartition", "enableLanguage",
            "disableLanguage", "dataTotalMode"};

    // 带一个值的参数：扫描设置
    private static final String[] VALUE_OPTIONS = {"symLink", "failOnCVSS", "junitFailOnCVSS", "proxyServer", "proxyPort",
            "proxyUser", "proxyPass", "connectionTimeout", "hints", "cveValidForHours", "data", "propertyFile", "go",
            "retireJsUrl", "bundleAudit", "bundleAuditWorkingDirectory", "nexus", "nexusUser", "nexusPass", "nexusUsesProxy",
            "dbDriverName", "dbDriverPath", "dbUser", "dbPassword", "connectionString", "zipExtensions", "dotnet",
            "cveUrlBase", "cveUrlModified", "artifactoryParallelAnalysis", "artifactoryUseProxy", "artifactoryUrl",
            "artifactoryUsername", "artifactoryApiToken", "artifactoryBearerToken"};

    // 可带多个值的参数
    private static final String[] MULTI_VALUE_OPTIONS = {"scan", "exclude", "suppression"};

    // 开关参数
    private static final String[] FLAG_OPTIONS = {"help", "version", "purge", "updateOnly", "noUpdate",
            "enableExperimental", "enableRetired", "prettyPrint", "enableNexus", "enableArtifactory"};

    // 关闭分析器的开关，参数名为 "disable" + 名称
    private static final String[] DISABLE_OPTIONS = {"Jar", "Archive", "PomParse", "PythonDistribution", "PythonPackage",
            "Autoconf", "Cmake", "Nuspec", "Nugetconf", "Assembly", "BundleAudit", "OpenSSL", "Composer",
            "GolangDepAnalyzer", "GolangMod", "NodeJs", "NodeAudit", "NodeAuditCache", "RetireJS",
            "SwiftPackageAnalyzer", "CocoapodsAnalyzer", "RubyGemspec", "Central", "CentralCache", "OssIndex",
            "OssIndexCache"};

    // 取值必须为整数/数字的参数
    private static final String[] INT_OPTIONS = {"symLink", "failOnCVSS", "cveValidForHours"};

    /**
     * Built once per instance from the name arrays and shared by parse and printHelp, so a name
     * missing from the arrays is rejected by parse and also left out of the help text.
     */
    private final Options options = buildOptions();

    /**
     * Null with the no-argument constructor; in that case getDataDirectory returns only the --data
     * value.
     */
    private Settings settings;

    /**
     * Result of the last parse call. It is null before parse, and every getter treats that as
     * "option not given"; calling parse again replaces it.
     */
    private CommandLine line;

    public CliParser() {
    }

    public CliParser(Settings settings) {
        this.settings = settings;
    }

    /**
     * Can be supplied after construction, and it changes only the fallback used by
     * getDataDirectory.
     */
    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    /**
     * Registers each name as a long option with no short form. CONFIG and VALUE names take exactly
     * one argument, MULTI_VALUE names take one or more, and FLAG names take none. Each DISABLE
     * name becomes a switch with the disable prefix, e.g. Jar gives --disableJar. INT_OPTIONS is
     * not registered here; it only lists names that parse validates.
     */
    private static Options buildOptions() {
        Options options = new Options();
        for (String name : CONFIG_OPTIONS) {
            options.addOption(Option.builder().longOpt(name).hasArg().build());
        }
        for (String name : VALUE_OPTIONS) {
            options.addOption(Option.builder().longOpt(name).hasArg().build());
        }
        for (String name : MULTI_VALUE_OPTIONS) {
            // hasArgs allows an unlimited number of values, so --scan a b c collects all three, up
            // to the next option.
            options.addOption(Option.builder().longOpt(name).hasArgs().build());
        }
        for (String name : FLAG_OPTIONS) {
            options.addOption(Option.builder().longOpt(name).build());
        }
        for (String name : DISABLE_OPTIONS) {
            options.addOption(Option.builder().longOpt("disable" + name).build());
        }
        return options;
    }

    /**
     * 解析参数
     *
     * @param args 命令行参数
     * @throws FileNotFoundException --scan 或 --propertyFile 指定的文件不存在
     * @throws ParseException        未知参数、缺少参数值或数值参数格式错误
     */
    public void parse(String[] args) throws FileNotFoundException, ParseException {
        // Partial matching is turned off, so only exact long names are accepted; --proxyS, for
        // example, is not taken as --proxyServer. A null args array is parsed as empty, leaving
        // every option absent.
        line = DefaultParser.builder().setAllowPartialMatching(false).build()
                .parse(options, args == null ? new String[0] : args);
        // The trimmed value must be an optional minus sign followed by digits, so " 3 " passes
        // while "3.5" or "abc" throws a ParseException before any getter runs.
        for (String name : INT_OPTIONS) {
            String value = getOptionValue(name);
            if (value != null && !value.trim().matches("-?\\d+")) {
                throw new ParseException("参数 --" + name + " 的值不是整数：" + value);
            }
        }
        // This option takes a float; parsing it here reports a bad value as a ParseException from
        // parse rather than as a NumberFormatException from getJunitFailOnCVSS later.
        String junit = getOptionValue("junitFailOnCVSS");
        if (junit != null) {
            try {
                Float.parseFloat(junit);
            } catch (NumberFormatException e) {
                throw new ParseException("参数 --junitFailOnCVSS 的值不是数字：" + junit);
            }
        }
        // A scan path without wildcards passes if it exists as either a file or a directory,
        // unlike the propertyFile check below.
        String[] scanFiles = getScanFiles();
        if (scanFiles != null) {
            for (String path : scanFiles) {
                // 含通配符的路径由扫描时匹配，不在此校验
                if (!path.contains("*") && !path.contains("?") && !new File(path).exists()) {
                    throw new FileNotFoundException("无效的 'scan' 参数，文件不存在：" + path);
                }
            }
        }
        // isFile is used here, so a directory given as --propertyFile is rejected as well as a
        // missing path.
        File propertiesFile = getPropertiesFile();
        if (propertiesFile != null && !propertiesFile.isFile()) {
            throw new FileNotFoundException("无效的 'propertyFile' 参数，文件不存在：" + propertiesFile.getPath());
        }
    }

    /**
     * @param longName 参数名（不含 --）
     * @return 参数值，未提供时为 null
     */
    public String getOptionValue(String longName) {
        // For a multi-value option this is the first value only. It is null both when the option
        // is absent and before parse.
        return line == null ? null : line.getOptionValue(longName);
    }

    /**
     * All values in command-line order, or null when the option is absent or parse has not run.
     */
    private String[] getOptionValues(String longName) {
        return line == null ? null : line.getOptionValues(longName);
    }

    /**
     * True only after parse, and only for a name the user actually supplied; it works for switches
     * and value options alike.
     */
    public boolean hasArgument(String name) {
        return line != null && line.hasOption(name);
    }

    /**
     * @return 参数值按 true/false 解析，未提供时为 null
     */
    public Boolean getBooleanArgument(String name) {
        // Boolean.valueOf yields true only for "true" in any case, so "yes" or "1" becomes false,
        // not null.
        String value = getOptionValue(name);
        return value == null ? null : Boolean.valueOf(value.trim());
    }

    public String getStringArgument(String name) {
        return getOptionValue(name);
    }

    // 开关出现时为 true，否则为 null（不覆盖配置文件中的值）
    private Boolean flagOrNull(String name) {
        return hasArgument(name) ? Boolean.TRUE : null;
    }

    /**
     * Adds the same disable prefix used in buildOptions, so the name passed in must match a
     * DISABLE_OPTIONS entry exactly, including case.
     */
    private boolean isDisabled(String analyzer) {
        return hasArgument("disable" + analyzer);
    }

    /**
     * Trims before parsing, matching the trimmed check in parse; an absent option returns
     * defaultValue.
     */
    private int getInt(String name, int defaultValue) {
        String value = getOptionValue(name);
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    public void printHelp() {
        // Prints usage for every registered option under the program name nornerio-check, with the
        // usage line generated automatically.
        new HelpFormatter().printHelp("nornerio-check", options, true);
    }

    /**
     * Any RuntimeException from SystemInfo.getSysVersion is logged at debug level and replaced by
     * "unknown", so the version line is still printed.
     */
    public void printVersionInfo() {
        String version;
        try {
            version = SystemInfo.getSysVersion();
        } catch (RuntimeException e) {
            LOGGER.debug("读取版本号失败", e);
            version = "unknown";
        }
        System.out.println("nornerio-check version " + version);
    }

    public boolean isPurge() {
        return hasArgument("purge");
    }

    public boolean isGetVersion() {
        return hasArgument("version");
    }

    public boolean isUpdateOnly() {
        return hasArgument("updateOnly");
    }

    /**
     * True whenever --scan is present, whether or not its paths contain wildcards.
     */
    public boolean isRunScan() {
        return hasArgument("scan");
    }

    public String[] getScanFiles() {
        return getOptionValues("scan");
    }

    public String[] getExcludeList() {
        return getOptionValues("exclude");
    }

    public String[] getSuppressionFiles() {
        return getOptionValues("suppression");
    }

    /**
     * @return 跟随符号链接的层数，默认 0
     */
    public int getSymLinkDepth() {
        return getInt("symLink", 0);
    }

    /**
     * @return 导致失败的 CVSS 分数阈值，默认 11（从不失败）
     */
    public int getFailOnCVSS() {
        // CVSS scores fall between 0 and 10, so a default of 11 is never reached by any score.
        return getInt("failOnCVSS", 11);
    }

    /**
     * @return junit 报告中视为失败的 CVSS 分数阈值，默认 0
     */
    public float getJunitFailOnCVSS() {
        String value = getOptionValue("junitFailOnCVSS");
        // Absent gives 0; otherwise the trimmed value is parsed, e.g. "7.5" gives 7.5f.
        return value == null ? 0 : Float.parseFloat(value.trim());
    }

    public String getProxyServer() {
        return getOptionValue("proxyServer");
    }

    public String getProxyPort() {
        return getOptionValue("proxyPort");
    }

    public String getProxyUsername() {
        return getOptionValue("proxyUser");
    }

    public String getProxyPassword() {
        return getOptionValue("proxyPass");
    }

    public String getConnectionTimeout() {
        return getOptionValue("connectionTimeout");
    }

    public String getHintsFile() {
        return getOptionValue("hints");
    }

    public Integer getCveValidForHours() {
        // Returns null when absent, unlike getSymLinkDepth, which substitutes a default, so
        // callers can tell "not given" apart from a value.
        String value = getOptionValue("cveValidForHours");
        return value == null ? null : Integer.valueOf(value.trim());
    }

    /**
     * @return 指定 --noUpdate 时为 false，否则为 null
     */
    public Boolean isAutoUpdate() {
        // Absence yields null rather than true, so a configured auto-update value is kept unless
        // --noUpdate is passed.
        return hasArgument("noUpdate") ? Boolean.FALSE : null;
    }

    public Boolean isExperimentalEnabled() {
        return flagOrNull("enableExperimental");
    }

    public Boolean isRetiredEnabled() {
        return flagOrNull("enableRetired");
    }

    public Boolean isPrettyPrint() {
        return flagOrNull("prettyPrint");
    }

    public Boolean isNexusEnabled() {
        return flagOrNull("enableNexus");
    }

    /**
     * @return --data 指定的数据目录，未指定时取配置 data.directory
     */
    public String getDataDirectory() {
        String value = getOptionValue("data");
        // --data wins when given. Otherwise, if settings is set, data.directory is read from it.
        // With neither, the result is null.
        return value != null || settings == null ? value : settings.getString("data.directory");
    }

    public File getPropertiesFile() {
        String value = getOptionValue("propertyFile");
        // The path is used as given, so a relative path resolves against the working directory.
        return value == null ? null : new File(value);
    }

    public String getPathToGo() {
        return getOptionValue("go");
    }

    public String getRetireJSUrl() {
        return getOptionValue("retireJsUrl");
    }

    public String getPathToBundleAudit() {
        return getOptionValue("bundleAudit");
    }

    public String getPathToBundleAuditWorkingDirectory() {
        return getOptionValue("bundleAuditWorkingDirectory");
    }

    public String getNexusUrl() {
        return getOptionValue("nexus");
    }

    public String getNexusUsername() {
        return getOptionValue("nexusUser");
    }

    public String getNexusPassword() {
        return getOptionValue("nexusPass");
    }

    /**
     * @return 访问 Nexus 是否走代理，未指定时为 true
     */
    public boolean isNexusUsesProxy() {
        // Any value other than "true" in any case turns the proxy off; only an absent option
        // defaults to true.
        Boolean value = getBooleanArgument("nexusUsesProxy");
        return value == null || value;
    }

    public String getDatabaseDriverName() {
        return getOptionValue("dbDriverName");
    }

    public String getDatabaseDriverPath() {
        return getOptionValue("dbDriverPath");
    }

    public String getDatabaseUser() {
        return getOptionValue("dbUser");
    }

    public String getDatabasePassword() {
        return getOptionValue("dbPassword");
    }

    public String getConnectionString() {
        return getOptionValue("connectionString");
    }

    public String getAdditionalZipExtensions() {
        return getOptionValue("zipExtensions");
    }

    public String getPathToCore() {
        return getOptionValue("dotnet");
    }

    public String getBaseCveUrl() {
        return getOptionValue("cveUrlBase");
    }

    public String getModifiedCveUrl() {
        return getOptionValue("cveUrlModified");
    }

    /**
     * Each isXxxDisabled method only checks that the matching --disable switch is present; these
     * switches take no value.
     */
    public boolean isJarDisabled() {
        return isDisabled("Jar");
    }

    public boolean isArchiveDisabled() {
        return isDisabled("Archive");
    }

    public boolean isPomParseDisabled() {
        return isDisabled("PomParse");
    }

    public boolean isPythonDistributionDisabled() {
        return isDisabled("PythonDistribution");
    }

    public boolean isPythonPackageDisabled() {
        return isDisabled("PythonPackage");
    }

    public boolean isAutoconfDisabled() {
        return isDisabled("Autoconf");
    }

    public boolean isCmakeDisabled() {
        return isDisabled("Cmake");
    }

    public boolean isNuspecDisabled() {
        return isDisabled("Nuspec");
    }

    public boolean isNugetconfDisabled() {
        return isDisabled("Nugetconf");
    }

    public boolean isAssemblyDisabled() {
        return isDisabled("Assembly");
    }

    public boolean isBundleAuditDisabled() {
        return isDisabled("BundleAudit");
    }

    public boolean isOpenSSLDisabled() {
        return isDisabled("OpenSSL");
    }

    public boolean isComposerDisabled() {
        return isDisabled("Composer");
    }

    public boolean isGolangDepAnalyzerDisabled() {
        return isDisabled("GolangDepAnalyzer");
    }

    public boolean isGolangModDisabled() {
        return isDisabled("GolangMod");
    }

    public boolean isNodeJsDisabled() {
        return isDisabled("NodeJs");
    }

    public boolean isNodeAuditDisabled() {
        return isDisabled("NodeAudit");
    }

    public boolean isNodeAuditCacheDisabled() {
        return isDisabled("NodeAuditCache");
    }

    public boolean isRetireJSDisabled() {
        return isDisabled("RetireJS");
    }

    public boolean isSwiftPackageAnalyzerDisabled() {
        return isDisabled("SwiftPackageAnalyzer");
    }

    public boolean isCocoapodsAnalyzerDisabled() {
        return isDisabled("CocoapodsAnalyzer");
    }

    public boolean isRubyGemspecDisabled() {
        return isDisabled("RubyGemspec");
    }

    public boolean isCentralDisabled() {
        return isDisabled("Central");
    }

    public boolean isCentralCacheDisabled() {
        return isDisabled("CentralCache");
    }

    public boolean isOssIndexDisabled() {
        return isDisabled("OssIndex");
    }

    public boolean isOssIndexCacheDisabled() {
        return isDisabled("OssIndexCache");
    }
}
