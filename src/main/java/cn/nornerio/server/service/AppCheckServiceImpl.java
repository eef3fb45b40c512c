/*
 * Exposes dependency checking as a Dubbo and Spring service. Each entry point builds or parses a
 * PomParseConfig, gives it the Redis template, runs a new App, and reads back the dependencies,
 * dependency trees and error logs. It then trims the scanned root path out of file paths and
 * error-log paths and serializes a DependencyCheckInfo to JSON. The portal entry point is
 * throttled by a semaphore that afterPropertiesSet sizes from check.limit. The JSON entry point
 * first rejects scanner output whose sysVersion is older than the lowest supported version.
 * Exceptions are logged and turned into an empty string or null, but Errors propagate to the
 * caller.
 */
package cn.nornerio.server.service;

import cn.nornerio.codecheck.App;
import cn.nornerio.codecheck.utils.StatisticalUtil;
import cn.nornerio.common.PomParseConfig;
import cn.nornerio.common.data.nexus.GradleNode;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.dependency.PomDependency;
import cn.nornerio.common.nornerio.model.ErrLog;
import cn.nornerio.common.utils.Utils;
import cn.nornerio.error.RequestException;
import cn.nornerio.fileio.OutputUtils;
import cn.nornerio.fileio.ResourceLoader;
import cn.nornerio.model2.ScanResult2;
import cn.nornerio.model2.SystemInfo;
import cn.nornerio.model.DependencyCheckInfo;
import cn.nornerio.model.PortalParam;
import cn.nornerio.server.config.SysInfoProperties;
import cn.nornerio.server.config.SystemVersionProperties;
import cn.nornerio.service.AppCheckService;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Semaphore;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.dubbo.config.annotation.DubboService;
import org.slf4j.MDC;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

@DubboService
@Component
public class AppCheckServiceImpl extends AbstractPomService implements AppCheckService, InitializingBean {

    /**
     * Handed to every PomParseConfig before App runs, so scans reach Redis through the config
     * rather than through this class.
     */
    @Resource
    private RedisTemplate redisTemplate;
    /**
     * The version field is what getVersion returns. The name field holds the lowest supported
     * scanner version used by isVersionCompatible. When not injected, it is filled lazily from
     * properties in the JSON entry point.
     */
    @Resource
    private SysInfoProperties systemInfo;
    /**
     * Kept as a raw string and parsed once in afterPropertiesSet. A blank or non-numeric value
     * counts as 0, which means no limit.
     */
    @Value("${check.limit}")
    private String checkLimit;
    /**
     * Stays null when the limit is 0, which is why every use first checks for null.
     */
    private Semaphore semaphore;
    /**
     * Only its ordered versions list is read; the list position of a version decides whether it is
     * older or newer in isVersionCompatible.
     */
    @Resource
    private SystemVersionProperties versionHistory;


    /**
     * Portal entry point. It caps concurrency with the semaphore, tags log lines with a trace id
     * and copies the portal parameters into the config. On success it returns JSON that also
     * carries the Nexus repositories; it returns an empty string when an Exception is caught.
     */
    @Override
    public String getDependencyCheckInfo(PortalParam portalParam) {

        try {
            if (null != semaphore) {
                try {
                    // Blocks until a permit is free, so at most check.limit portal scans run at
                    // once. An interrupt is only printed and the scan continues.
                    semaphore.acquire();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // The key name is used as it stands. The value joins up to 10 characters of the app
            // UUID with 10 characters of a random UUID. For example, a random "1b4e28ba-2fa1-..."
            // contributes "1b4e28ba-2"; a null app UUID prints as "null".
            MDC.put("treaceId", String.format("appUuid:%s %s", StringUtils.substring(portalParam.getAppUuid(), 0, 10), StringUtils.substring(UUID.randomUUID().toString(), 0, 10)));
            PomParseConfig pomParseConfig = createPomParseConfig(portalParam.getFilePath(), portalParam.getNexusRepositories(),
                    portalParam.getPythonVersion(), portalParam.getPythonMirroring(), portalParam.getScanDepth());
            pomParseConfig.setPortalIp(portalParam.getPortalIp());
            pomParseConfig.setEsIp(portalParam.getEsIp());
            pomParseConfig.setEsUser(portalParam.getEsUser());
            pomParseConfig.setEsPass(portalParam.getEsPass());
            // Marks the config as coming from the portal, unlike configs that arrive already built
            // through the other overloads.
            pomParseConfig.setParseFrom(PomParseConfig.PORTAL_PARSE);
            pomParseConfig.setFolder(portalParam.isFolder());
            // The optional build, version, app UUID and package type override whatever
            // createPomParseConfig set only when they are non-empty.
            String build = portalParam.getBuild();
            if (OutputUtils.isNotEmpty(build)) {
                pomParseConfig.setBuild(build);
            }

            String buildVersion = portalParam.getBuildVersion();
            if (OutputUtils.isNotEmpty(buildVersion)) {
                pomParseConfig.setBuildVersion(buildVersion);
            }
            String appUuid = portalParam.getAppUuid();
            if(OutputUtils.isNotEmpty(appUuid)){
                pomParseConfig.setAppUuid(appUuid);
            }
            String packageType = portalParam.getPackageType();
            if(OutputUtils.isNotEmpty(packageType)) {
                pomParseConfig.setPackageType(packageType);
            }
            // Must be set before createDbService and App use the config.
            pomParseConfig.setRedisTemplate(redisTemplate);
            App app = new App();

            // Besides returning the dependencies, this call fills the App's dependency trees and
            // error logs, so those getters are only meaningful afterwards.
            Dependency[] dependencies = app.getDependency(createDbService(pomParseConfig), pomParseConfig);

            List dependencyTrees = app.getDependencyTrees();

            List<ErrLog> logs = app.getErrLogs();

            // A log whose detail is InsufficientMemoryException becomes an Error. Because catch
            // (Exception) does not catch it, it reaches the caller after finally has released the
            // permit.
            logs.forEach(l -> {
                if ("InsufficientMemoryException".equals(l.getErrMsgDetail()))
                    throw new Error(l.getErrMsg());
            });

            // When nothing was found, the error logs and repositories are still returned so the
            // caller can see why. Path trimming is skipped because there is nothing to trim.
            if (OutputUtils.isEmpty(dependencies) && OutputUtils.isEmpty(dependencyTrees)) {
                return Object2Json(new DependencyCheckInfo(dependencies, dependencyTrees, app.getErrLogs(), app.getNexusRepositories()));
            }

            normalizeFilePaths(dependencies, portalParam.getFilePath(), pomParseConfig.getPackageType(), pomParseConfig.isFolder());

            // Uses the same request path as the dependency paths, so file paths and error-log
            // paths are reported relative to the same root.
            clearAnalyzeDepPathPrefix(app.getErrLogs(), portalParam.getFilePath());

            String s = Object2Json(new DependencyCheckInfo(dependencies, dependencyTrees, app.getErrLogs(), app.getNexusRepositories()));

            List<ErrLog> errLogs = app.getErrLogs();

            logger.info("errlogs.size={}", errLogs.size());
            if (logger.isDebugEnabled()) {
                for (ErrLog errLog : errLogs) {
                    logger.debug(errLog.toString());
                }
            }
            return s;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        } finally {
            if (null != semaphore) {
                semaphore.release();
            }

        }
        // Reached only after a caught Exception, since every successful path returns inside the
        // try.
        StatisticalUtil.acceptRequest();
        return "";
    }


    /**
     * String.replace removes every occurrence of the prefix. For example, prefix "/data/app1"
     * turns "/data/app1/lib/a.jar" into "/lib/a.jar". Empty paths are set to null, and an empty
     * prefix leaves the logs untouched.
     */
    private static void clearAnalyzeDepPathPrefix(List<ErrLog> errLogs, String prefix) {
        if (OutputUtils.isEmpty(prefix)) {
            return;
        }
        errLogs.forEach(t -> t.setAnalyzeDepPath(OutputUtils.isNotEmpty(t.getAnalyzeDepPath()) ? t.getAnalyzeDepPath().replace(prefix, "") : null));
    }

    /**
     * Entry point for an already built config. It has no semaphore and no trace id, trims paths
     * with oriFilePath, and returns null both when nothing is found and on failure. Its result
     * carries no Nexus repositories.
     */
    @Override
    public String getDependencyCheckInfo(PomParseConfig pomParseConfig) {
        pomParseConfig.setRedisTemplate(redisTemplate);
        String s = null;
        try {
            App app = new App();
            Dependency[] dependencies = app.getDependency(createDbService(pomParseConfig), pomParseConfig);

            List dependencyTrees = app.getDependencyTrees();

            if ((dependencies == null || dependencies.length == 0) && OutputUtils.isEmpty(dependencyTrees)) {
                return null;
            }

            normalizeFilePaths(dependencies, pomParseConfig.getOriFilePath(), pomParseConfig.getPackageType(), pomParseConfig.isFolder());

            clearAnalyzeDepPathPrefix(app.getErrLogs(), pomParseConfig.getOriFilePath());

            DependencyCheckInfo dependencyCheckInfo = new DependencyCheckInfo(dependencies, dependencyTrees, app.getErrLogs());

            s = Object2Json(dependencyCheckInfo);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        return s;

    }

    /**
     * First phase for split scans. It extracts dependencies without a database service and stamps
     * each one with the config's language filters and original path. The JSON-string entry point
     * later restores those settings from the first dependency. It returns a bare JSON array rather
     * than a DependencyCheckInfo.
     */
    public String getDependencyExtractFile(PomParseConfig pomParseConfig) {
        String s = null;
        try {
            App app = new App();
            Dependency[] dependencies = app.getDependencyExtractFile(pomParseConfig);

            if (dependencies == null || dependencies.length == 0) {
                return null;
            }

            Arrays.stream(dependencies).forEach(dep -> {
                dep.setEnableLanguage(pomParseConfig.getEnableLanguage());
                dep.setDisableLanguage(pomParseConfig.getDisableLanguage());
                dep.setOriFilePath(pomParseConfig.getOriFilePath());
            });

            // Serialized directly with fastjson, so the output is an array that parseDependencies
            // in the JSON-string entry point can read back.
            s = JSON.toJSONString(dependencies);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        return s;

    }

    /**
     * Second phase, taking the extracted dependencies as JSON plus a serialized config. The
     * version gate runs before any processing. Output content is cleared before serialization.
     */
    @Override
    public String getDependencyCheckInfo(String json, String config) {
        String s = null;
        try {
            Dependency[] dependencies = parseDependencies(json);
            //读取系统配置等
            if (this.systemInfo == null) {
                // This fallback runs only when Spring did not inject the field. Note that the name
                // field receives sys.lowestScannerVersion, which isVersionCompatible treats as the
                // minimum.
                this.systemInfo = new SysInfoProperties();
                Properties properties = ResourceLoader.loadProperties("config/sys-info.properties");
                Object version = properties.get("sys.version");
                Object name = properties.get("sys.lowestScannerVersion");
                this.systemInfo.version = (String) version;
                this.systemInfo.name = (String) name;
            }
            if (this.versionHistory == null) {
                this.versionHistory = new SystemVersionProperties();
                // Expects a system map holding a versions list. If any level is missing, versions
                // stays null and isVersionCompatible then rejects every scanner version that
                // differs from the engine version.
                Map map = ResourceLoader.loadYaml("config/sys-version-all.yml");
                if (null != map) {
                    Object system = map.get("system");
                    if (null != system) {
                        Object versions = ((Map) system).get("versions");
                        if (null != versions) {
                            this.versionHistory.versions = (List) versions;
                        }
                    }
                }
            }

            // Reads sysVersion from the same raw JSON, so the input must be a JSON object rather
            // than a bare array.
            boolean compatible = isVersionCompatible(json);

            if (!compatible) {
                String msg = String.format("解析失败，当前系统版本为：%s，支持的Scanner 最低版本为：%s，请将Scanner 升级到最低支持的Scanner 版本以上！", this.systemInfo.version, this.systemInfo.name);
                // Thrown as an Error so it escapes the catch (Exception) below and reaches the
                // caller with the message built from the current and lowest versions.
                throw new Error(msg);
            }

            PomParseConfig pomParseConfig = parsePomParseConfig(config);
            pomParseConfig.setRedisTemplate(redisTemplate);
            // Labels this run as the processing phase that follows extraction.
            pomParseConfig.setPhase("Phase_1");

            //非CLI模式时，语言及原始路径配置取自第一个依赖
            if (!OutputUtils.isEmpty(dependencies) && null == pomParseConfig.getCliMode()) {
                // These values were stamped onto every dependency by getDependencyExtractFile, so
                // the first dependency stands for all of them.
                pomParseConfig.setEnableLanguage(dependencies[0].getEnableLanguage());
                pomParseConfig.setDisableLanguage(dependencies[0].getDisableLanguage());
                pomParseConfig.setOriFilePath(dependencies[0].getOriFilePath());
            }

            App app = new App();
            // Replaces the parsed array with the processed one; the trees and error logs are read
            // from the same App afterwards.
            dependencies = app.getDependencyProcess(createDbService(pomParseConfig), dependencies, pomParseConfig);

            List dependencyTrees = app.getDependencyTrees();

            if ((dependencies == null || dependencies.length == 0) && OutputUtils.isEmpty(dependencyTrees)) {
                return null;
            }
            // Prefers the original path carried over from extraction and falls back to the
            // config's own file path, so trimming matches the root that was scanned.
            String filePath = OutputUtils.isNotEmpty(pomParseConfig.getOriFilePath()) ? pomParseConfig.getOriFilePath() : pomParseConfig.getFilePath();

            normalizeFilePaths(dependencies, filePath, pomParseConfig.getPackageType(), pomParseConfig.isFolder());

            clearAnalyzeDepPathPrefix(app.getErrLogs(), filePath);

            // Runs after path normalization and before serialization, so the response keeps paths
            // but carries an empty string in place of each dependency's content.
            clearDependencyContent(dependencies);

            DependencyCheckInfo dependencyCheckInfo = new DependencyCheckInfo(dependencies, dependencyTrees, app.getErrLogs());

            s = Object2Json(dependencyCheckInfo);

            logger.info("dependencies.size={}", dependencies.length);

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return s;
    }

    /**
     * Returns true when the scanner version equals the engine version, or when it is missing from
     * the version list. Otherwise the version list must be ordered oldest first. For example, with
     * list ["1.0","1.1","1.2"] and lowest "1.1", scanner "1.0" gives index 0 < 1 and is rejected,
     * while "1.2" gives 2 >= 1 and is accepted. Unparsable JSON, a missing sysVersion and
     * configuration errors all give false.
     */
    private boolean isVersionCompatible(String json) {
        JSONObject object;
        try {
            object = JSON.parseObject(json);
        } catch (JSONException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("{}, 使用的是旧的SCANNER 文件。", e.getMessage());
            }
            //如果是json串直接转化失败，则说明使用的是旧的SCANNER文件
            return false;
        }

        Object v = object.get("sysVersion");

        if (null == v || OutputUtils.isEmpty(v.toString())) {
            //没有版本信息时返回false，按版本不匹配拒绝处理。
            return false;
        }
        String scannerVersion = object.get("sysVersion").toString();

        String name = this.systemInfo.name;
        List entries = this.versionHistory.versions;

        logger.info("\n当前Engine 版本：{}\n检测Scanner 文件使用版本：{}\n最低支持检测版本：{}\n版本序列为：{}", SystemInfo.getSysVersion(), scannerVersion, name, entries);

        // Wraps the configured list; its entries field is what the index lookups below use.
        SystemInfo systemInfo = new SystemInfo(entries);
        try {
            if (OutputUtils.isEmpty(scannerVersion)) {
                //如果Scanner 版本为空，抛出异常。
                String msg = String.format("获取不到Scanner 版本信息，请将Scanner 升级到 %s 版本后重新检测！", SystemInfo.getSysVersion());
                throw new RequestException(msg);
            }

            if (OutputUtils.isEmpty(name)) {
                //如果最低支持的版本为空
                String msg = "最低支持的版本为空，请检查配置信息是否有误！";
                throw new RequestException(msg);
            }

            if (OutputUtils.isEmpty(systemInfo.entries)) {
                //如果获取到所有历史版本的集合为空
                String msg = "获取到的历史版本集合为空，请检查配置文件信息是否有误！";
                throw new RequestException(msg);
            }

            // An exact match with the engine version is accepted before the list is consulted, so
            // it passes even when absent from the list.
            if (SystemInfo.getSysVersion().equals(scannerVersion)) {
                return true;
            }

            int n;
            if ((n = systemInfo.entries.indexOf(scannerVersion)) == -1) {
                if (SystemInfo.LOGGER.isDebugEnabled())
                    SystemInfo.LOGGER.debug("当前Engine 版本为：{}，检测到的Scanner 版本为：{}，不在历史版本：{}中。", SystemInfo.getSysVersion(), scannerVersion, systemInfo.entries.toArray());
                //不在版本列表中时，都按版本兼容处理
                return true;
            }

            int min;
            if ((min = systemInfo.entries.indexOf(name)) == -1) {
                //如果最低支持的不在列表中，抛出异常，请检查配置信息是否有问题
                String msg = "版本配置信息错误，请检查配置文件信息！";
                throw new RequestException(msg);
            }

            // Compares list positions, not version strings, so the list order alone defines which
            // version is newer.
            if (n >= min) {
                return true;
            } else {
                return false;
            }
        } catch (RequestException e) {
            logger.error(e.getMessage());
        }
        return false;
    }

    /**
     * Takes a JSON array of repository URLs and maps each one to 1 when its connection response
     * code is 200 and to 0 otherwise. For example, two URLs answering 200 and 404 give 1 and 0.
     * Duplicate URLs collapse into one key.
     */
    @Override
    public String testNexusLink(String repositoryJson) {

        Map<String, Integer> responseCode = Maps.newHashMap();

        JSONArray jsonArray = JSONArray.parseArray(repositoryJson);

        for (int i = 0; i < jsonArray.size(); i++) {
            String url = jsonArray.getString(i);
            int code = Utils.getConnectResponseCode(url);
            responseCode.put(url, 200 == code ? 1 : 0);
        }

        return JSONObject.toJSONString(responseCode);

    }

    @Override
    public String getVersion() {
        // Returns the version from injected or lazily loaded system info.
        return this.systemInfo.version;
    }

    /**
     * Sets content to an empty string rather than null on every dependency.
     */
    private static void clearDependencyContent(Dependency[] dependencies) {
        for (Dependency dep : dependencies) {
            dep.setContent("");
        }
    }

    /**
     * The uuid is passed where the other entry points pass a file path. After the scan and path
     * normalization it logs a separator, and every path returns null.
     */
    @Override
    @Deprecated
    public String getDependencyCheckInfo(String folderId, String folderName, String uuid, List<String> nexusRepositories, String pythonVersion, List<String> pythonMirroring, String scanDepth) {
        try {
            App app = new App();
            PomParseConfig pomParseConfig = createPomParseConfig(uuid, nexusRepositories, pythonVersion, pythonMirroring, scanDepth);
            pomParseConfig.setRedisTemplate(redisTemplate);
            Dependency[] dependencies = app.getDependency(createDbService(pomParseConfig), pomParseConfig);

            List dependencyTrees = app.getDependencyTrees();

            if ((dependencies == null || dependencies.length == 0) && OutputUtils.isEmpty(dependencyTrees)) {
                return null;
            }

            normalizeFilePaths(dependencies, pomParseConfig.getFilePath(), pomParseConfig.getPackageType(), pomParseConfig.isFolder());

            DependencyCheckInfo dependencyCheckInfo = new DependencyCheckInfo(dependencies, dependencyTrees);
            logJsonSeparator();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * Runs the same scan as the PomParseConfig overload and logs a separator; every path returns
     * null.
     */
    @Deprecated
    public String getDependencyCheckInfo1(PomParseConfig pomParseConfig) {
        try {
            App app = new App();
            pomParseConfig.setRedisTemplate(redisTemplate);
            Dependency[] dependencies = app.getDependency(createDbService(pomParseConfig), pomParseConfig);

            List dependencyTrees = app.getDependencyTrees();

            if ((dependencies == null || dependencies.length == 0) && OutputUtils.isEmpty(dependencyTrees)) {
                return null;
            }

            normalizeFilePaths(dependencies, pomParseConfig.getFilePath(), pomParseConfig.getPackageType(), pomParseConfig.isFolder());
            DependencyCheckInfo dependencyCheckInfo = new DependencyCheckInfo(dependencies, dependencyTrees);
            logJsonSeparator();

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * Rebuilds a ScanResult2 from a raw scan result and runs App with a null database service and
     * the rebuilt fields. Every path returns null, and exceptions are logged by message only.
     */
    @Deprecated
    @Override
    public String getDependencyCheckInfo(String json) {
        try {
            JSONObject jsonObject = JSON.parseObject(json);
            ScanResult2 scanResult2 = getScanResult2(jsonObject);

            if (scanResult2 == null) {
                return null;
            }

            App app = new App();

            Dependency[] dependencies = app.getDependency(null, scanResult2.dependencies, scanResult2.scanRoot,
                    scanResult2.resolvedKeys, scanResult2.missingKeys,
                    scanResult2.licenseMap, scanResult2.vulnerabilityMap, scanResult2.versionMap, scanResult2.filePath);

            List dependencyTrees = app.getDependencyTrees();
            normalizeFilePaths(dependencies, scanResult2.filePath, null, false);
            DependencyCheckInfo dependencyCheckInfo;
            if (OutputUtils.isNotEmpty(dependencyTrees)) {
                dependencyCheckInfo = new DependencyCheckInfo(dependencies, null);
            } else {
                dependencyCheckInfo = new DependencyCheckInfo(dependencies, dependencyTrees);
            }

            logJsonSeparator();

        } catch (Exception e) {
            logger.error(e.getMessage());
        }
        return null;
    }

    /**
     * Returns null for an empty object. Otherwise it pulls out three keys, matched
     * case-insensitively, binds the remaining keys to ScanResult2, and then overwrites fields only
     * with values that were present and non-empty. filePath is the exception: it is always
     * assigned and is "" when there is no engine key.
     */
    private ScanResult2 getScanResult2(JSONObject jsonObject) {
        ScanResult2 scanResult2;
        if (jsonObject.isEmpty()) {
            scanResult2 = null;
        } else {
            List<Dependency> dependencies = Lists.newArrayList();
            List dependencyTrees = null;

            List<String> resolved = null;
            List<String> missing = null;

            Map licenseMap = null;
            Map vulnerabilityMap = null;
            Map versionMap = null;

            String filePath = "";

            Set<String> keys = jsonObject.keySet();
            Iterator<String> it = keys.iterator();
            while (it.hasNext()) {
                String key = it.next();
                if ("fileStr".equalsIgnoreCase(key)) {
                    JSONArray dependencyObj = (JSONArray) jsonObject.get(key);

                    for (int i = 0; i < dependencyObj.size(); i++) {
                        JSONObject obj = dependencyObj.getJSONObject(i);
                        JSONArray mavenArtifactSet = obj.getJSONArray("mavenArtifactSet");
                        // Entries with a non-empty mavenArtifactSet become PomDependency; all
                        // others become plain Dependency.
                        if (mavenArtifactSet != null && 0 != mavenArtifactSet.size()) {
                            dependencies.add(obj.toJavaObject(PomDependency.class));
                        } else {
                            dependencies.add(obj.toJavaObject(Dependency.class));
                        }
                    }
                    // Removing through the iterator is allowed mid-loop and keeps this key out of
                    // the remaining keys bound to ScanResult2 below.
                    it.remove();
                }
                if ("dependencyTree".equalsIgnoreCase(key)) {
                    dependencyTrees = ((JSONArray) jsonObject.get(key)).toJavaList(GradleNode.class);
                    it.remove();
                }

                if ("engine".equalsIgnoreCase(key)) {
                    JSONObject engine = jsonObject.getJSONObject(key);
                    // Each engine value is copied into the ScanResult2 field named below as it
                    // stands, regardless of how the source and target names differ. The three map
                    // values are themselves JSON strings parsed a second time.
                    resolved = engine.getJSONArray("pythonImportSet").toJavaList(String.class);
                    missing = engine.getJSONArray("pythonClassPathContents").toJavaList(String.class);

                    licenseMap = (Map) JSON.parse(engine.getString("pythonRequirements"));
                    vulnerabilityMap = (Map) JSON.parse(engine.getString("pythonPipFileLock"));
                    versionMap = (Map) JSON.parse(engine.getString("pythonImportFilePath"));
                    filePath = engine.getJSONObject("pomParseConfig").getString("filePath");
                    it.remove();
                }
            }

            scanResult2 = jsonObject.toJavaObject(ScanResult2.class);
            // The list is never null here, so the bound dependencies are replaced only when
            // fileStr produced at least one entry.
            if (dependencies != null && dependencies.size() > 0) {
                scanResult2.dependencies = dependencies.toArray(new Dependency[dependencies.size()]);
            }
            if (OutputUtils.isNotEmpty(dependencyTrees)) {
                scanResult2.gradleNodes = dependencyTrees;
            }

            if (OutputUtils.isNotEmpty(resolved)) {
                scanResult2.resolvedKeys = Sets.newHashSet(resolved);
            }
            if (OutputUtils.isNotEmpty(missing)) {
                scanResult2.missingKeys = Sets.newHashSet(missing);
            }

            if (OutputUtils.isNotEmpty(licenseMap)) {
                scanResult2.licenseMap = licenseMap;
            }
            if (OutputUtils.isNotEmpty(vulnerabilityMap)) {
                scanResult2.vulnerabilityMap = vulnerabilityMap;
            }

            if (OutputUtils.isNotEmpty(versionMap)) {
                scanResult2.versionMap = versionMap;
            }
            scanResult2.filePath = filePath;
        }
        return scanResult2;
    }

    @Override
    public void afterPropertiesSet() {
        int limit = 0;
        try {
            limit = Integer.parseInt(this.checkLimit);
        } catch (NumberFormatException e) {
        }
        if (0 != limit)
            this.semaphore = new Semaphore(limit);
    }
}
