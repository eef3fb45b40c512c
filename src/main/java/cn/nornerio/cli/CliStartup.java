/*
 * Command-line entry point that runs one of two checks chosen from the arguments. The application
 * check fills in defaults, validates, builds the config, scans dependencies and hands the filled
 * scanner to the dispatcher. The source check builds the config straight from the arguments and
 * runs the dispatcher without a scanner. start(String) takes the config as JSON and returns the
 * scanner's results as JSON. A per-file path splits a directory into one config per file, runs
 * them on five pool threads and funnels each result through the synchronized isNext into the
 * shared static holder until the merged result is ready, which is then written or submitted.
 */
package cn.nornerio.cli;

import cn.nornerio.cli.mode.ModeHandler;
import cn.nornerio.cli.mode.TaskDispatcher;
import cn.nornerio.cli.scan.ScannerRegistry;
import cn.nornerio.cli.scan.Scanner;
import cn.nornerio.cli.config.ConfigFactory;
import cn.nornerio.cli.config.ConfigValidater;
import cn.nornerio.cli.config.DefaultParamHandler;
import cn.nornerio.cli.tool.memory.CacheHolder;
import cn.nornerio.cli.tool.memory.CliDaemonRunnable;
import cn.nornerio.common.CliParser;
import cn.nornerio.common.PomParseConfig;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.error.AppException;
import cn.nornerio.fileio.AnalysisClient;
import cn.nornerio.fileio.IdGenerator;
import cn.nornerio.fileio.OutputUtils;
import cn.nornerio.model2.ScanParam;
import cn.nornerio.model2.SystemInfo;
import cn.nornerio.model.DependencyCheckInfo;
import cn.nornerio.model.cli.FeatureHolder;
import cn.nornerio.model.cli.Utils;
import cn.nornerio.server.service.AppCheckServiceImpl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.annotation.concurrent.ThreadSafe;

import lombok.SneakyThrows;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CliStartup {

    /**
     * Both loggers are bound to this class, so log and LOGGER write to the same category and are
     * used interchangeably.
     */
    private static final Logger log = LoggerFactory.getLogger(CliStartup.class);
    private static final Logger LOGGER = LoggerFactory.getLogger(CliStartup.class);

    /**
     * 多值参数分割
     */
    public static final String CLI_PARAM_SPLIT = ",";

    /**
     * Shared by every instance and every worker thread: createFileParseTask sets its total, and
     * isNext, which is synchronized, adds each file's features to it and merges them.
     */
    private static FeatureHolder<String> holder = new FeatureHolder<>();

    /**
     * Maps each ScannerRegistry.ScanType to the Scanner that scan() runs.
     */
    private ScannerRegistry scanDelegator = new ScannerRegistry();

    /**
     * Runs the check once the config is built; sourceCheck passes it a null scanner and
     * start(String) passes null args.
     */
    private TaskDispatcher checkDelegator = new TaskDispatcher();

    /**
     * Set by createConfig() to the checked path and read by getOutFilePath here and by OutputUtils
     * to name merged output; it stays empty until createConfig() runs, and createConfig(String[])
     * does not set it.
     */
    public static String filePath = "";

    /**
     * Process-wide singleton, flushed by store() and closed by shutdown() at the end of appCheck.
     */
    private CacheHolder cacheHolder = CacheHolder.getInstance();

    /**
     * start catches and logs its own exceptions and tells whether the check succeeded, so this
     * catch sees only failures outside start. The exit status is 0 on success and 1 on failure.
     */
    public static void main(String[] args) {
        int status = 0;
        try {
            // isAppCheck runs here, ahead of start, only to pick the log label: 应用 for an
            // application check, 源码 for a source check.
            LOGGER.info("######################{}检测开始#####################", isAppCheck(args) ? "应用" : "源码");
            LOGGER.info("检测参数：{}", Lists.newArrayList(args).toString());
            LOGGER.info("Scanner_Version:{}", SystemInfo.getSysVersion());
            CliStartup cliStartup = new CliStartup();
            if (cliStartup.start(args)) {
                LOGGER.info("本次检测结果：成功");
            } else {
                LOGGER.error("本次检测结果：失败");
                status = 1;
            }
        } catch (Exception e) {
            LOGGER.error("本次检测结果：失败");
            LOGGER.error(e.getMessage(), e);
            status = 1;
        }
        // System.exit ends the JVM with this status even if other threads are still running.
        System.exit(status);
    }


    /**
     * Returns false when the check failed; the failure is logged here and not thrown.
     */
    public boolean start(String[] args) {
        try {
            if (isAppCheck(args)) {
                appCheck(args);
            } else {
                sourceCheck(args);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return false;
        }
        return true;
    }

    /**
     * 应用检测模式
     *
     * @param args 参数
     */
    private void appCheck(String[] args) {
        // Defaults are filled in before validation, so validateArgs sees the completed array.
        args = addDefaultArgs(args);
        validateArgs(args);
        // The config comes from ConfigFactory rather than from args directly; this call also sets
        // the static filePath that output naming relies on.
        PomParseConfig config = createConfig();
        LOGGER.info("######当前客户端id:{}#################", IdGenerator.buildId(config.getFilePath()));
        // The scan must come before execute, which receives the already filled scanner.
        Scanner scanner = scan(config);
        // Started after the scan and before execute so it runs alongside the check; it does
        // nothing unless the config has onCache set.
        startDaemonThread(config);
        checkDelegator.execute(scanner, config, args);
        // main exits right after this: one more daemon cycle, so the breakpoint store and its
        // backup hold every finished file.
        cacheHolder.store();
        // Runs after store, so the final flush is issued before the holder is closed.
        cacheHolder.shutdown();
    }

    /**
     * 源码检测模式
     *
     * @param args 参数
     */
    private void sourceCheck(String[] args) {
        // The config is built from args alone: no defaults, no validation and no scan, and the
        // dispatcher gets a null scanner.
        PomParseConfig config = createConfig(args);
        checkDelegator.execute(null, config, args);

    }

    /**
     * Entry point that takes the config as JSON instead of arguments: it resets ModeHandler's
     * holder first, scans, runs the dispatcher with null args and returns the scanner's results
     * serialized to JSON. It skips defaults, validation, the daemon thread and cache flushing.
     */
    public String start(String json) {
        ModeHandler.resetHolder();
        PomParseConfig config = JSONObject.parseObject(json, PomParseConfig.class);
        Scanner scanner = scan(config);
        checkDelegator.execute(scanner, config, null);
        return JSONObject.toJSONString(scanner.getResults());
    }

    /**
     * Any run is an application check unless the arguments hold --cliMode directly followed by
     * SOURCEMATCH, compared without case. Example:
     * {"--filePath","a.jar","--cliMode","sourceMatch"} joins to
     * "--filePath,a.jar,--cliMode,sourceMatch", whose upper-case form contains
     * "--CLIMODE,SOURCEMATCH", so this returns false; a single token "--cliMode=sourceMatch" would
     * not match.
     */
    private static boolean isAppCheck(String[] args) {
        String source = StringUtils.join(args, CLI_PARAM_SPLIT);
        String sourceUpper = source.toUpperCase();
        String marker = String.format("%s,%s", "--cliMode", TaskDispatcher.Mode.SOURCEMATCH.name()).toUpperCase();
        if (sourceUpper.contains(marker)) {
            return false;
        }
        return true;
    }

    /**
     * Deletes the directory named scanner beside the checked path, with all its contents; an
     * IOException is logged by message only and not rethrown.
     */
    private void delCacheFile(PomParseConfig config) {
        try {
            File appfile = new File(config.getFilePath());

            FileUtils.deleteDirectory(new File(appfile.getParentFile(), "scanner"));
        } catch (IOException e) {
            log.error("delete cache file err:{}", e.getMessage());
        }

    }

    private void startDaemonThread(PomParseConfig config) {
        if (!config.isOnCache()) {
            return;
        }
        CliDaemonRunnable runnable = new CliDaemonRunnable();
        Thread thread = new Thread(runnable);
        // As a daemon thread it does not keep the JVM alive once the main work ends.
        thread.setDaemon(true);
        thread.start();
    }

    private String[] addDefaultArgs(String[] args) {
        return DefaultParamHandler.handle(args);
    }

    /**
     * 扫描获取组件依赖
     *
     * @param config 配置
     * @return scanner
     */
    private Scanner scan(PomParseConfig config) {
        ScanParam scanParam = new ScanParam(config);
        // scanMode must name a ScanType constant, in any case; otherwise valueOf throws.
        Scanner scanner = scanDelegator.map.get(ScannerRegistry.ScanType.valueOf(scanParam.scanMode.toUpperCase()));
        // The same Scanner object is returned after scanning, so execute and start(String) read
        // its results from it.
        scanner.scan(scanParam);
        return scanner;
    }

    /**
     * 创建配置
     *
     * @return PomParseConfig
     */
    @SneakyThrows
    private PomParseConfig createConfig() {
        ConfigFactory factory = new ConfigFactory();
        PomParseConfig config = factory.createInstance(PomParseConfig.class);
        // filePath is assigned before the existence check, so it holds the path even when this
        // method throws.
        filePath = config.getFilePath();
        File file = new File(filePath);
        if (!file.exists()) {
            // @SneakyThrows lets this checked Exception leave undeclared; start catches it and
            // returns false.
            throw new Exception("filepath 参数指定路径:" + filePath + "不存在");
        }
        // appName is derived only when it is not given: a directory keeps its full name, a file
        // loses its last extension. Example: demo.war gives demo, lib.tar.gz gives lib.tar, README
        // stays README, and .env gives the empty string because its dot is at index 0.
        if (OutputUtils.isEmpty(config.getAppName())) {
            String fileName = file.getName();
            if (file.isDirectory()) {
                config.setAppName(fileName);
            } else {
                int extIndex = fileName.lastIndexOf(".");
                if (-1 == extIndex) {
                    config.setAppName(fileName);
                } else {
                    config.setAppName(fileName.substring(0, extIndex));

                }
            }

        }
        return config;
    }

    /**
     * Source-mode config built from parsed options: dataTotalMode is forced on, appName is the
     * file name with its extension kept, and collectOut defaults to "." so results go beside the
     * input. Unlike createConfig(), it does not set the static filePath.
     */
    @SneakyThrows
    private PomParseConfig createConfig(String[] args) {
        PomParseConfig config = new PomParseConfig();
        CliParser parser = new CliParser();
        parser.parse(args);
        config.setFilePath(parser.getOptionValue("filePath"));
        config.setCliMode(parser.getOptionValue("cliMode"));
        config.setDataTotalMode(true);
        config.setAppName(new File(config.getFilePath()).getName());
        config.setCollectOut(parser.getOptionValue("collectOut"));
        if (OutputUtils.isEmpty(config.getCollectOut())) {
            config.setCollectOut(".");
        }
        // A path that does not exist throws here; start catches it and returns false.
        if (!new File(config.getFilePath()).exists()) {
            throw new Exception("filepath 参数指定路径:" + config.getFilePath() + "不存在");
        }
        return config;
    }

    private void validateArgs(String[] args) {
        new ConfigValidater(args).validate();
    }


    /**
     * Splits a directory into one config per regular file at any depth. Each copy takes every bean
     * property of config (BeanUtils.copyProperties copies from its second argument into its first)
     * and then gets its own filePath. A file whose copy fails is logged and left out, so the task
     * total set later counts only the configs that were built.
     */
    private void parseDir(PomParseConfig config, String[] args) {
        List<String> filePaths = Lists.newArrayList();
        getScanFiles(new File(config.getFilePath()), filePaths);
        List<PomParseConfig> subConfigs = Lists.newArrayList();
        for (String filePath : filePaths) {
            try {
                PomParseConfig sub = new PomParseConfig();
                BeanUtils.copyProperties(sub, config);
                sub.setFilePath(filePath);
                subConfigs.add(sub);
            } catch (Exception e) {
                LOGGER.error("解析目录失败:{}", filePath);
                LOGGER.error(e.getMessage(), e);
            }

        }
        parseFileByMultiThread(subConfigs, args);
    }

    /**
     * At most five files are parsed at once. invokeAll blocks until every task has finished, so
     * each future.get only surfaces a task's exception, which is logged without stopping the rest.
     * On interrupt the flag is restored and the results are not read; the pool is shut down in
     * every case.
     */
    private void parseFileByMultiThread(List<PomParseConfig> configList, String[] args) {
        List<ParseFileTask> tasks = createFileParseTask(configList, args);
        ExecutorService executor = Executors.newFixedThreadPool(5);
        try {
            List<Future<Object>> futures = executor.invokeAll(tasks);
            for (Future<Object> future : futures) {
                try {
                    future.get();
                } catch (Exception e) {
                    LOGGER.error(e.getMessage(), e);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            LOGGER.error(e.getMessage(), e);
        } finally {
            executor.shutdown();
        }
    }

    private List<ParseFileTask> createFileParseTask(List<PomParseConfig> configList, String[] args) {
        List<ParseFileTask> result = new ArrayList<>();
        configList.stream().map(config -> new ParseFileTask(config, args)).forEach(task -> result.add(task));
        // The holder's total is set to the task count before any task runs, ahead of the first
        // isNext call; an empty list gives a total of 0.
        holder.setTotal(result.size());
        return result;
    }

    /**
     * Callable that runs parseFile for one config on a pool thread and returns null; as an inner
     * class it belongs to the enclosing CliStartup, whose parseFile and shared holder it uses.
     */
    @ThreadSafe
    public final class ParseFileTask implements Callable<Object> {

        public ParseFileTask(PomParseConfig config, String[] args) {
            this.config = config;
            this.args = args;
        }

        private PomParseConfig config;
        private String[] args;

        @Override
        public final Object call() {
            parseFile(config, args);
            return null;
        }
    }

    /**
     * Appends the absolute paths of all non-directory entries under folder, depth first;
     * directories themselves are not listed. Example: a/x.jar and a/b/y.jar both end up in result.
     */
    private void getScanFiles(File folder, List<String> result) {
        // listFiles returns null for what is not a readable directory, such as a dangling link.
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                getScanFiles(file, result);
            } else {
                result.add(file.getAbsolutePath());
            }
        }
    }


    /**
     * Per-file pipeline: extract the features, pass them through isNext, then write or submit
     * them. An AppException is only logged as a warning; isNext throws one for each file that does
     * not end the merge, so those files stop here without reaching callRpc. Any other failure is
     * logged with its stack and swallowed, so the task's future completes normally.
     */
    private void parseFile(PomParseConfig config, String[] args) {
        try {
            LOGGER.info("解析文件=====开始，文件路径：{}", config.getFilePath());
            String featureFile = getFeatureFile(config);
            //标识子数据收集完成
            featureFile = isNext(config, featureFile);
            callRpc(config, args, featureFile, config.getCliMode());
            LOGGER.info("解析文件=====结束，文件路径：{}", config.getFilePath());
        } catch (Exception e) {
            if (e instanceof AppException) {
                LOGGER.warn(e.getMessage());
            } else {
                LOGGER.error("解析文件=====失败，文件路径：{}，原因：{}", config.getFilePath(), e.getMessage());
                LOGGER.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Synchronized on this CliStartup, so pool threads add to and merge the shared holder one at a
     * time. In data-total mode each feature is added, and the merged result for the config's phase
     * is returned only once the holder reports the end; before that an AppException stops the
     * caller. Otherwise Phase_1 reads featureFile as a JSON array of Dependency and wraps it as
     * offline, Phase_12 rewraps a parsed DependencyCheckInfo's non-empty lists as online, and any
     * other phase returns featureFile unchanged.
     */
    @SneakyThrows
    private synchronized String isNext(PomParseConfig config, String featureFile) {
        if (config.isDataTotalMode()) {
            holder.addFeature(featureFile);
            if (holder.isEnd()) {
                holder.setSysVersion(SystemInfo.getSysVersion());
                featureFile = holder.mergeFeatures(config.getPhase());
                return featureFile;
            } else {
                throw new AppException("merge is on...");
            }
        } else {
            DependencyCheckInfo dependencyCheckInfo = null;
            if ("Phase_1".equals(config.getPhase())) {
                List<Dependency> dependencies = JSON.parseArray(featureFile, Dependency.class);
                dependencyCheckInfo = new
                        DependencyCheckInfo(DependencyCheckInfo.FEATURE_TYPE_OFFLINE, dependencies.toArray(new Dependency[0]));
                dependencyCheckInfo.setSysVersion(SystemInfo.getSysVersion());
            } else if ("Phase_12".equals(config.getPhase())) {
                DependencyCheckInfo parsedInfo = Utils.getDependencyCheckInfo(featureFile);
                // A null parse still yields an online record, with empty lists.
                if (parsedInfo == null) {
                    parsedInfo = new DependencyCheckInfo();
                }
                List<Dependency> dependencies = new ArrayList<>();
                List dependencyTrees = new ArrayList<>();
                List errLogs = new ArrayList<>();


                if (Utils.isNotEmpty(parsedInfo.getDependencies())) {
                    dependencies.addAll(parsedInfo.getDependencies());
                }
                if (Utils.isNotEmpty(parsedInfo.getDependencyTrees())) {
                    dependencyTrees.addAll(parsedInfo.getDependencyTrees());
                }
                if (Utils.isNotEmpty(parsedInfo.getErrLogs())) {
                    errLogs.addAll(parsedInfo.getErrLogs());
                }

                dependencyCheckInfo = new
                        DependencyCheckInfo(DependencyCheckInfo.FEATURE_TYPE_ONLINE,
                        dependencies.toArray(new Dependency[0]), dependencyTrees, errLogs);
                dependencyCheckInfo.setSysVersion(SystemInfo.getSysVersion());
            } else {
                return featureFile;
            }

            return Utils.Object2Json(dependencyCheckInfo);
        }

    }

    /**
     * In portal mode the features go to AnalysisClient.submitScan and nothing is written.
     * Otherwise the raw features are written to collectOut, and only non-empty features are sent
     * to the appcheck URL with the CLI parameters, the reply being written to processOut.
     */
    private void callRpc(PomParseConfig config, String[] args,
                         String featureFile, String cliMode) {
        if (OutputUtils.isNotEmpty(cliMode) && "portal".equals(cliMode)) {
            AnalysisClient.submitScan(config, featureFile);
        } else {
            writeToFile(true, config, featureFile);
            if (OutputUtils.isNotEmpty(featureFile)) {
                String resultJson = AnalysisClient.sendDependencyJson(config.getAppcheckUrl(), featureFile, getCliParam(args));
                writeToFile(false, config, resultJson);
            }
        }

    }

    private String getFeatureFile(PomParseConfig config) {
        // A new service is made on each call, so each worker thread uses its own.
        AppCheckServiceImpl appCheckService = new AppCheckServiceImpl();
        return appCheckService.getDependencyExtractFile(config);
    }

    /**
     * collect picks the target: true uses collectOut as given, false uses processOut, which is set
     * to "." on the config itself when empty. When getOutFilePath returns null, nothing is
     * written.
     */
    @SneakyThrows
    private void writeToFile(boolean collect, PomParseConfig config, String content) {
        File outFilePath = null;
        if (collect) {
            outFilePath = getOutFilePath(config.getCollectOut(), config);
        } else {
            if (OutputUtils.isEmpty(config.getProcessOut())) {
                config.setProcessOut(".");
            }
            outFilePath = getOutFilePath(config.getProcessOut(), config);
        }
        if (outFilePath != null) {
            FileUtils.writeStringToFile(outFilePath, content, "utf-8");
        }
    }

    /**
     * Appends every argument followed by a comma and always ends with parseFrom,4. Example:
     * {"--filePath","a.jar"} gives "--filePath,a.jar,parseFrom,4", and an empty array gives
     * "parseFrom,4".
     */
    private String getCliParam(String[] args) {
        StringBuilder sb = new StringBuilder();
        for (String arg : args) {
            sb.append(arg).append(CLI_PARAM_SPLIT);
        }
        sb.append("parseFrom").append(CLI_PARAM_SPLIT).append("4");
        return sb.toString();
    }

    /**
     * Only "." means beside the input: /work/demo.jar gives /work/demo.jar.json in either mode.
     * Any other non-empty outDir is created if missing; there, data-total mode names the file
     * after the static filePath, so merged output from every file shares one name (root /work/apps
     * with outDir out gives out/apps.json), while other modes use the input's name plus .json. A
     * null or empty outDir gives null, so no file is written.
     */
    private File getOutFilePath(String outDir, PomParseConfig config) {
        String filePath = config.getFilePath();
        File file = new File(filePath);
        String fileName = file.getName();
        String outFileName = fileName + ".json";
        if (OutputUtils.isNotEmpty(outDir) && ".".equals(outDir)) {
            //当前目录输出
            if (config.isDataTotalMode()) {
                File rootFile = new File(filePath);
                String name = rootFile.getName();
                return new File(rootFile.getParentFile(), name + ".json");
            } else {
                return new File(file.getParentFile(), outFileName);
            }
        } else if (OutputUtils.isNotEmpty(outDir)) {
            //指定目录输出
            File outDirFile = new File(outDir);
            if (!outDirFile.exists()) {
                outDirFile.mkdirs();
            }

            if (config.isDataTotalMode()) {
                String name = new File(CliStartup.filePath).getName();
                return new File(outDirFile, name + ".json");
            } else {
                return new File(outDirFile, outFileName);
            }

        } else {
            //不生成文件
            return null;
        }
    }


}
