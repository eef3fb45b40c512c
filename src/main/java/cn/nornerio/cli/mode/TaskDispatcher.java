/*
 * Turns one check request into many per-file tasks and runs them on a fixed pool of five threads.
 * Each task goes to the ModeHandler for its CLI mode. execute chooses how tasks are built.
 * Source-match mode walks the directory at the config's path. GA merge mode runs the scanner's
 * groups one after another, resetting the shared holder each time. Otherwise the scanner's results
 * form one batch. Before each batch, createFileParseTask stores the task count in the matching
 * holder so that merge mode can tell when the last result has arrived. Each finished task outside
 * source-match mode records its file path in the cache when one exists.
 */
package cn.nornerio.cli.mode;

import cn.nornerio.cli.CliStartup;
import cn.nornerio.cli.scan.Scanner;
import cn.nornerio.cli.source.FileUtil;
import cn.nornerio.cli.source.SourceFileParser;
import cn.nornerio.cli.tool.memory.Cache;
import cn.nornerio.cli.tool.memory.CacheHolder;
import cn.nornerio.common.PomParseConfig;
import cn.nornerio.fileio.OutputUtils;
import cn.nornerio.model.cli.ScanResult;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import javax.annotation.concurrent.ThreadSafe;

import lombok.SneakyThrows;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 多线程任务分发
 */
public class TaskDispatcher {

    public static final Logger LOGGER = LoggerFactory.getLogger(TaskDispatcher.class);

    /**
     * The same five threads serve every batch. invokeAll blocks until a batch is done, so GA
     * groups never overlap.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(5);

    /**
     * One handler instance per mode, shared by all tasks and threads; dispatch picks from this
     * map.
     */
    private static final Map<Mode, ModeHandler> map = new HashMap<Mode, ModeHandler>() {
        {
            put(Mode.PORTAL, new PortalHandler());
            put(Mode.APPCHECK, new AppCheckHandler());
            put(Mode.COLLECTFEATURE, new CollectFeatureHandler());
            put(Mode.SOURCEMATCH, new SourceFileParser());
        }
    };

    public enum Mode {
        PORTAL, APPCHECK, COLLECTFEATURE, SOURCEMATCH
    }

    /**
     * 执行分发任务
     *
     * @param scanner scanner
     * @param config config
     */
    public final void execute(Scanner scanner, PomParseConfig config,String []args) {
        // 如果遍历目录结构
        if (Mode.SOURCEMATCH.name().equalsIgnoreCase(config.getCliMode())) {
            // 记录当前检测路径
            CliStartup.filePath=config.getFilePath();
            // Source-match mode ignores the scanner and makes one task for each file collected
            // under the config's path.
            List<PomParseConfig> configs = scanPomFiles(config);
            parseFileByMultiThread(configs,args);
            return;
        }
        // GA合并模式：按分组逐组检测
        if (config.getMergeMode().equalsIgnoreCase("GA")) {
            // Each group's key becomes CliStartup.filePath, and the holder is reset before the
            // group runs, so merging happens within a group. getMergeMode() must not be null here.
            for (Map.Entry<String, List<PomParseConfig>> entry : buildGroupedTasks(scanner, config).entrySet()) {
                // 记录当前检测路径
                CliStartup.filePath = entry.getKey();
                ModeHandler.resetHolder();
                parseFileByMultiThread(entry.getValue(),args);
            }
            return;
        }
        // 记录当前检测路径
        CliStartup.filePath=config.getFilePath();
        // This throws, through SneakyThrows, when the scanner has no results.
        List<PomParseConfig> configs = buildTasksFromResults(scanner, config);
        parseFileByMultiThread(configs,args);
    }

    /**
     * The CLI mode is upper-cased and matched to an enum constant, so "portal" gives PORTAL and
     * then PortalHandler. A name not in Mode makes valueOf throw IllegalArgumentException.
     */
    public static void dispatch(PomParseConfig config,String []args) {
        Mode mode = Mode.valueOf(config.getCliMode().toUpperCase());
        map.get(mode).parseFile(config,args);
    }

    /**
     * 多线程任务执行
     *
     * @param configs 任务队列
     */
    private void parseFileByMultiThread(List<PomParseConfig> configs,String []args) {
        List parseTaskList = createFileParseTask(configs, args);
        try {
            // invokeAll returns only after every task has finished. Each future is then checked on
            // its own, so one task's failure is logged and the rest are still read.
            List<Future<Object>> futures = executor.invokeAll(parseTaskList);
            for (Future future : futures) {
                try {
                    future.get();
                } catch (Exception e) {
                    LOGGER.error(e.getMessage(), e);
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag, which catching InterruptedException clears, so callers
            // can still see it.
            Thread.currentThread().interrupt();
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * 将解析的文件列表填充至执行对象队列
     *
     * @param configs 解析的文件队列
     * @return 执行队列
     */
    private List<ParseTask> createFileParseTask(List<PomParseConfig> configs, String[] args) {
        List<ParseTask> parseTaskList = new ArrayList<>();
        configs.stream().map(e -> new ParseTask(e, args)).forEach(parseTaskList::add);
        // The first config's mode decides which holder receives the total, because all tasks in a
        // batch share one mode. An empty list makes get(0) throw IndexOutOfBoundsException.
        if (Mode.SOURCEMATCH.name().equalsIgnoreCase(configs.get(0).getCliMode())) {
            SourceFileParser.holder.setTotal(parseTaskList.size());
            SourceFileParser.totalFiles=configs.size();
        } else {
            // 此处设置为了后续merge检测
            ModeHandler.holder.setTotal(parseTaskList.size());
        }
        return parseTaskList;
    }

    /**
     * 单解析任务
     */
    @ThreadSafe
    public final class ParseTask implements Callable {

        /**
         * Set once by the constructor and only read by call.
         */
        private PomParseConfig config;

        private String []args;

        public ParseTask(PomParseConfig config, String[] args) {
            this.config = config;
            this.args = args;
        }

        @Override
        public final Object call() {
            // parseFile catches its own exceptions, so a failed parse still reaches the cache step
            // below.
            dispatch(config,args);
            // 添加文件缓存
            Cache cache;
            // Source-match tasks are never cached, and caching is skipped when getCache() returns
            // null.
            if (!Mode.SOURCEMATCH.name().equalsIgnoreCase(config.getCliMode())
                    && (cache = CacheHolder.getInstance().getCache()) != null) {
                cache.put(config.getFilePath());
            }
            return null;
        }
    }

    /**
     * 根据扫描结果生成任务队列
     */
    @SneakyThrows
    private static List<PomParseConfig> buildTasksFromResults(Scanner scanner, PomParseConfig config) {
        List<ScanResult> scanResultList = scanner.getResults();
        if (OutputUtils.isEmpty(scanResultList)) {
            throw new Exception("暂无任务需要检测");
        }
        // Each task copies the base config, points at its scanned file and keeps the base path as
        // oriFilePath. The scanned real name replaces the app name only outside data-total mode. A
        // copy that fails is only printed, so its config may be partly filled but is still
        // returned.
        return scanResultList.stream().map(e -> {
            PomParseConfig taskConfig = new PomParseConfig();
            try {
                BeanUtils.copyProperties(taskConfig, config);
                taskConfig.setFilePath(e.getPath());
                taskConfig.setOriFilePath(config.getFilePath());
                if (StringUtils.isNotEmpty(e.getRealName()) && !config.isDataTotalMode()) {
                    taskConfig.setAppName(e.getRealName());
                }
            } catch (Exception ec) {
                ec.printStackTrace();
            }
            return taskConfig;
        }).collect(Collectors.toList());
    }

    /**
     * 获取解析的数据集合
     *
     * @param pomParseConfig 文件配置对象
     * @return 解析数据集合
     */
    private static List<PomParseConfig> scanPomFiles(PomParseConfig pomParseConfig) {
        List<String> list = Lists.newArrayList();
        // FileUtil fills the list with the paths of the files it collects under the root.
        FileUtil.collectFiles(new File(pomParseConfig.getFilePath()), list);
        return list.stream().map(e -> {
            PomParseConfig taskConfig = new PomParseConfig();
            try {
                BeanUtils.copyProperties(taskConfig, pomParseConfig);
                taskConfig.setFilePath(e);
            } catch (Exception ec) {
                LOGGER.error("getPomParseConfig.copyProperties err:{}", ec.getMessage());
            }
            return taskConfig;
        }).collect(Collectors.toList());
    }

    @SneakyThrows
    private static Map<String, List<PomParseConfig>> buildGroupedTasks(Scanner scanner, PomParseConfig config) {
        Map<String, List<ScanResult>> resultsByGroup = scanner.getResultsByGroup();
        if (OutputUtils.isEmpty(resultsByGroup)) {
            throw new Exception("暂无任务需要检测");
        }
        Map<String, List<PomParseConfig>> resultMap = Maps.newHashMap();
        for (Map.Entry<String, List<ScanResult>> entry : resultsByGroup.entrySet()) {
            String filePath = entry.getKey();
            List<ScanResult> value = entry.getValue();
            List<PomParseConfig> groupConfigs = Lists.newArrayList();
            for (ScanResult e : value) {
                try {
                    PomParseConfig taskConfig = new PomParseConfig();
                    BeanUtils.copyProperties(taskConfig, config);
                    taskConfig.setFilePath(e.getPath());
                    if (StringUtils.isNotEmpty(e.getRealName())) {
                        taskConfig.setAppName(e.getRealName());
                    }
                    groupConfigs.add(taskConfig);
                } catch (Exception ec) {
                    ec.printStackTrace();
                }
            }
            if (OutputUtils.isNotEmpty(groupConfigs)) {
                resultMap.put(filePath, groupConfigs);
            }
        }
        return resultMap;
    }

}
