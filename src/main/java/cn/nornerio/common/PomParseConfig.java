/*
 * Carries the settings for one parse run as a Serializable bean. These cover the input path and
 * repositories, the Python version and mirrors, the request source as a parseFrom code, output
 * folders, portal and es connection details, CLI mode, and package and extraction types. It is
 * filled through constructors and setters with no validation, so any string is accepted where
 * constants are offered. The two list fields start empty, and their getters and add methods
 * recreate them whenever they are null, so callers get a usable list.
 */
package cn.nornerio.common;

import com.alibaba.fastjson.annotation.JSONField;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.Serializable;
import java.util.List;

import org.springframework.data.redis.core.RedisTemplate;

public class PomParseConfig implements Serializable {
	// 解析来源类型
	public static final int PORTAL_PARSE = 1;
	public static final int JENKINS_PARSE = 2;
	public static final int PLUGIN_PARSE = 3;
	/**
	 * The parseFrom codes run from 1 to 4; parseFrom is a plain int, so nothing here checks that
	 * it holds one of them.
	 */
	public static final int CLi_PARSE = 4;

	/**
	 * The two documented values of cliMode; cliMode has no default and stays null until set.
	 */
	public static final String CLi_MODE_APPCHECK = "appcheck";
	public static final String CLi_MODE_PORTAL = "portal";

	/**
	 * packageType starts as PACKAGE_TYPE_NORMAL in every constructor, since field initializers run
	 * for each of them.
	 */
	public static final String PACKAGE_TYPE_NORMAL = "normal";
	public static final String PACKAGE_TYPE_DOCKER = "docker";
	public static final String PACKAGE_TYPE_PRODUCT = "product";

	/**
	 * These share their string values with PACKAGE_TYPE_NORMAL and PACKAGE_TYPE_DOCKER, so a plain
	 * string compare cannot tell which group a value came from; dockerExtractType starts as
	 * DOCKER_EXTRACT_TYPE_DOCKER.
	 */
	public static final String DOCKER_EXTRACT_TYPE_NORMAL = "normal";
	public static final String DOCKER_EXTRACT_TYPE_DOCKER = "docker";

	private String filePath;
	/**
	 * Starts empty, but the constructors and the setter can store null in it; getNexusRepositories
	 * and addNexusRepositorie rebuild it in that case.
	 */
	private List<String> nexusRepositories = Lists.newArrayList();
	private String pythonVersion;
	private List<String> pythonMirroring = Lists.newArrayList();
	/**
	 * Stays PORTAL_PARSE (1) unless setParseFrom, or one of the two constructors that take
	 * parseFrom, changes it.
	 */
	private int parseFrom = PORTAL_PARSE; // portal
	private String workspacePath;
	private boolean isPythonProject; // 是否是python工程
	private String scanDepth;
	private String appUuid;
	private RedisTemplate redisTemplate;
	// 配置信息,包括portal地址、es连接信息
	private String portalIp;
	private String esIp;
	private String esUser;
	private String esPass;

	// 文件输出文件夹
	private String collectOut;
	private String processOut;
	private CliParser cliParser;
	private String appcheckUrl;
	private String token;
	private String cliMode; // cli 运行模式：portal ，appcheck

	//分组、项目、应用名称
	private String groupName;
	private String projectName;
	private String appName;

	private boolean dataTotalMode; //数据全量全流程测试模式

	private String scanMode;//扫描类型

	private boolean onCache; //是否启用缓存
	
	private String phase;// 扫描所处阶段

	private String mergeMode;
	
	private String packageType = PACKAGE_TYPE_NORMAL;	//包类型
	
	private String dockerExtractType = DOCKER_EXTRACT_TYPE_DOCKER; //镜像类型的提取类型
	
	private boolean isFolder;		// 是否是文件夹扫描
	private boolean retrunCheckReport;	//是否需要返回检查报告

	// 是否启用数据分割
	private boolean dataPartition;
	private String enableLanguage;
	private String disableLanguage;
	private String build;
	private String buildVersion;

	/**
	 * Kept separately from filePath; getPackageName reads filePath only.
	 */
	private String oriFilePath;

	/**
	 * Leaves every field at its initializer: empty lists, PORTAL_PARSE, normal package type and
	 * docker extract type, and null or false elsewhere.
	 */
	public PomParseConfig() {
	}

	/**
	 * Sets only the source code and the workspace; filePath stays null, so getPackageName throws
	 * until setFilePath is called.
	 */
	public PomParseConfig(int parseFrom, String workspacePath) {
		this.parseFrom = parseFrom;
		this.workspacePath = workspacePath;
	}

	/**
	 * pythonMirroring is stored as given, including null, which getPythonMirroring later replaces
	 * with an empty list.
	 */
	public PomParseConfig(int parseFrom, String workspacePath, boolean isPythonProject, String pythonVersion, List<String> pythonMirroring) {
		this.parseFrom = parseFrom;
		this.workspacePath = workspacePath;
		this.isPythonProject = isPythonProject;
		this.pythonVersion = pythonVersion;
		this.pythonMirroring = pythonMirroring;
	}

	/**
	 * parseFrom keeps its PORTAL_PARSE default and workspacePath stays null.
	 */
	public PomParseConfig(String filePath, List<String> nexusRepositories, String pythonVersion, List<String> pythonMirroring) {
		this.filePath = filePath;
		this.nexusRepositories = nexusRepositories;
		this.pythonVersion = pythonVersion;
		this.pythonMirroring = pythonMirroring;
	}

	/**
	 * Same as the four-argument form plus scanDepth, which is kept as a string.
	 */
	public PomParseConfig(String filePath, List<String> nexusRepositories, String pythonVersion, List<String> pythonMirroring, String scanDepth) {
		this.filePath = filePath;
		this.nexusRepositories = nexusRepositories;
		this.pythonVersion = pythonVersion;
		this.pythonMirroring = pythonMirroring;
		this.scanDepth = scanDepth;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public List<String> getNexusRepositories() {
		// Returns the live field, not a copy, so callers that add to it change this config.
		if (null == nexusRepositories) {
			nexusRepositories = Lists.newArrayList();
		}
		return nexusRepositories;
	}

	/**
	 * Duplicates are not filtered; each call appends.
	 */
	public void addNexusRepositorie(String nexusRepositorie) {
		if (null == nexusRepositories) {
			nexusRepositories = Lists.newArrayList();
		}
		nexusRepositories.add(nexusRepositorie);
		
	}

	/**
	 * Stores the given list itself; null is accepted and replaced on the next get or add.
	 */
	public void setNexusRepositories(List<String> nexusRepositories) {
		this.nexusRepositories = nexusRepositories;
	}

	public String getPythonVersion() {
		return pythonVersion;
	}

	public void setPythonVersion(String pythonVersion) {
		this.pythonVersion = pythonVersion;
	}

	public int getParseFrom() {
		return parseFrom;
	}

	public void setParseFrom(int parseFrom) {
		this.parseFrom = parseFrom;
	}

	public String getWorkspacePath() {
		return workspacePath;
	}

	public void setWorkspacePath(String workspacePath) {
		this.workspacePath = workspacePath;
	}

	public boolean isPythonProject() {
		return isPythonProject;
	}

	/**
	 * The field is isPythonProject, but the bean property named by isPythonProject and
	 * setPythonProject is pythonProject.
	 */
	public void setPythonProject(boolean pythonProject) {
		isPythonProject = pythonProject;
	}

	public String getScanDepth() {
		return scanDepth;
	}

	public void setScanDepth(String scanDepth) {
		this.scanDepth = scanDepth;
	}

	public String getAppUuid() {
		return appUuid;
	}

	public void setAppUuid(String appUuid) {
		this.appUuid = appUuid;
	}

	public RedisTemplate getRedisTemplate() {
		return redisTemplate;
	}

	public void setRedisTemplate(RedisTemplate redisTemplate) {
		this.redisTemplate = redisTemplate;
	}

	/**
	 * serialize = false keeps fastjson from calling this getter when writing the object, so a null
	 * filePath cannot make serialization throw here.
	 */
	@JSONField(serialize = false)
	public String getPackageName() {
		// For /data/upload/app.zip this returns app.zip; a null filePath makes the File
		// constructor throw NullPointerException.
		File fi = new File(filePath);
		return fi.getName();
	}

	public String getPortalIp() {
		return portalIp;
	}

	public void setPortalIp(String portalIp) {
		this.portalIp = portalIp;
	}

	public String getEsIp() {
		return esIp;
	}

	public void setEsIp(String esIp) {
		this.esIp = esIp;
	}

	public String getEsUser() {
		return esUser;
	}

	public void setEsUser(String esUser) {
		this.esUser = esUser;
	}

	public String getEsPass() {
		return esPass;
	}

	public void setEsPass(String esPass) {
		this.esPass = esPass;
	}

	public String getCollectOut() {
		return collectOut;
	}

	public void setCollectOut(String collectOut) {
		this.collectOut = collectOut;
	}

	public CliParser getCliParser() {
		return cliParser;
	}

	public void setCliParser(CliParser cliParser) {
		this.cliParser = cliParser;
	}

	public String getAppcheckUrl() {
		return appcheckUrl;
	}

	public void setAppcheckUrl(String appcheckUrl) {
		this.appcheckUrl = appcheckUrl;
	}

	public String getProcessOut() {
		return processOut;
	}

	public void setProcessOut(String processOut) {
		this.processOut = processOut;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getCliMode() {
		return cliMode;
	}

	public void setCliMode(String cliMode) {
		this.cliMode = cliMode;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public boolean isDataTotalMode() {
		return dataTotalMode;
	}

	public void setDataTotalMode(boolean dataTotalMode) {
		this.dataTotalMode = dataTotalMode;
	}

	public String getScanMode() {
		return scanMode;
	}

	public void setScanMode(String scanMode) {
		this.scanMode = scanMode;
	}

	public boolean isOnCache() {
		return onCache;
	}

	public void setOnCache(boolean onCache) {
		this.onCache = onCache;
	}

    public String getPhase() {
        return phase;
    }

    public void setPhase(String phase) {
        this.phase = phase;
    }

    public String getMergeMode() {
		return mergeMode;
	}

	public void setMergeMode(String mergeMode) {
		this.mergeMode = mergeMode;
	}

	public List<String> getPythonMirroring() {
		// Same null repair as getNexusRepositories; the returned list is the live field.
		if (null == pythonMirroring) {
			pythonMirroring = Lists.newArrayList();
		}
		return pythonMirroring;
	}

    public void setPythonMirroring(List<String> pythonMirroring) {
        this.pythonMirroring = pythonMirroring;
    }

    /**
     * Appends without checking for duplicates, first creating the list if it is null.
     */
    public void addPythonMirroring(String pythonMirror) {
        if (null == pythonMirroring) {
			pythonMirroring = Lists.newArrayList();
		}
        pythonMirroring.add(pythonMirror);
    }

    public String getPackageType() {
		return packageType;
	}

	public void setPackageType(String packageType) {
		this.packageType = packageType;
	}

	public boolean isFolder() {
		return isFolder;
	}

	/**
	 * As with pythonProject, the bean property is folder while the field is isFolder.
	 */
	public void setFolder(boolean folder) {
		isFolder = folder;
	}

	public boolean isRetrunCheckReport() {
		return retrunCheckReport;
	}

	public void setRetrunCheckReport(boolean retrunCheckReport) {
		this.retrunCheckReport = retrunCheckReport;
	}

	public boolean isDataPartition() {
		return dataPartition;
	}

	public void setDataPartition(boolean dataPartition) {
		this.dataPartition = dataPartition;
	}

	public String getEnableLanguage() {
		return enableLanguage;
	}

	public void setEnableLanguage(String enableLanguage) {
		this.enableLanguage = enableLanguage;
	}

	public String getDisableLanguage() {
		return disableLanguage;
	}

	public void setDisableLanguage(String disableLanguage) {
		this.disableLanguage = disableLanguage;
	}

	public String getDockerExtractType() {
		return dockerExtractType;
	}

	public void setDockerExtractType(String dockerExtractType) {
		this.dockerExtractType = dockerExtractType;
	}

	public String getBuild() {
		return build;
	}

	public void setBuild(String build) {
		this.build = build;
	}

	public String getBuildVersion() {
		return buildVersion;
	}

	public void setBuildVersion(String buildVersion) {
		this.buildVersion = buildVersion;
	}

	/**
	 * Returned as set; nothing in this class derives it from filePath or the other way round.
	 */
	public String getOriFilePath() {
		return oriFilePath;
	}

	public void setOriFilePath(String oriFilePath) {
		this.oriFilePath = oriFilePath;
	}
}
