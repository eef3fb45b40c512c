/*
 * Runs one file check in three steps: poolInvocation extracts dependency data by phase, isNext
 * shapes it or merges it, and the subclass's writeResult outputs it. The static holder is shared
 * by every subclass and thread. In data-total mode it gathers one result per task. TaskDispatcher
 * sets its total before a batch runs, and resetHolder clears it between groups. An AppException
 * from isNext stops a task before it writes, which is how every task but the merging one ends.
 */
package cn.nornerio.cli.mode;

import cn.nornerio.common.PomParseConfig;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.error.AppException;
import cn.nornerio.model.DependencyCheckInfo;
import cn.nornerio.model.cli.FeatureHolder;
import cn.nornerio.model.cli.Utils;
import cn.nornerio.model2.SystemInfo;
import cn.nornerio.server.service.AppCheckServiceImpl;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description 工作模式
 */
public abstract class ModeHandler {

    public static final Logger LOGGER = LoggerFactory.getLogger(ModeHandler.class);

    /**
     * Static, so all handlers and all worker threads add to and merge from the same holder.
     */
    public static FeatureHolder<String> holder = new FeatureHolder<>();

    /**
     * poolInvocation is static, so it reaches this service through the handler argument.
     */
    private final AppCheckServiceImpl appCheckService = new AppCheckServiceImpl();

    /**
     * 解析文件的核心方法，根据config和args解析结果生成中间值依赖，输出到对应的位置
     *
     * @param config 解析的对象
     * @param args    命令行参数
     */
    public void parseFile(PomParseConfig config,String []args) {
        try {
            LOGGER.info("当前检测对象:  {},检测模式：{}", config.getFilePath(), config.getCliMode());
            // This is null for Phase_2 or any other phase, because no extraction runs in those
            // cases.
            String dependencyJson = poolInvocation(config, this);
            String result = isNext(config, dependencyJson);
            LOGGER.info("#####################结果#####################");
            LOGGER.info("结果生成中");
            writeResult(config,args, result);
            LOGGER.info("解析文件结束，文件路径：{}", config.getFilePath());
        } catch (Exception e) {
            // AppException marks an expected stop, such as a merge still waiting for other tasks,
            // so it is logged at info level without a stack trace. No exception leaves this
            // method.
            if (e instanceof AppException) {
                LOGGER.info(e.getMessage());
            } else {
                LOGGER.error("解析文件失败，文件路径：{}，原因：{}", config.getFilePath(), e.getMessage());
                LOGGER.error(e.getMessage(), e);
            }
        }
    }

    /**
     * 解析结果的处理方式 由子类决定
     */
    protected abstract void writeResult(PomParseConfig config,String []args,  String result);

    /**
     * 根据配置解析pom文件
     *
     * @param config 解析的对象
     * @return 解析结果
     */
    private static String poolInvocation(PomParseConfig config, ModeHandler handler) {
        LOGGER.info("######################检测中#####################");
        LOGGER.info("正在检测");
        String dependencyJson = null;
        switch (config.getPhase()) {
            case "Phase_1":
                // extract dependencies
                dependencyJson = handler.appCheckService.getDependencyExtractFile(config);
                break;
            case "Phase_12":
                dependencyJson = handler.appCheckService.getDependencyCheckInfo(config);
                break;
            case "Phase_2":
            default:
                break;
        }
        LOGGER.info("检测完毕");
        return dependencyJson;
    }

    /**
     * 是否下一步
     *
     * @param config
     * @param result
     */
    @SneakyThrows
    private synchronized String isNext(PomParseConfig config, String result) {
        // Each task adds its result here. Only a call for which holder.isEnd() is true returns the
        // merged output. Every other call throws AppException, so parseFile skips writeResult for
        // it.
        if (config.isDataTotalMode()) {
            holder.addFeature(result);
            if (holder.isEnd()) {
                // The system version is set before merging so that the merged output carries it.
                holder.setSysVersion(SystemInfo.getSysVersion());
                return holder.mergeFeatures(config.getPhase());
            }
            throw new AppException("merge is on...");
        } else {
            if ("Phase_1".equals(config.getPhase())) {
                // A Phase_1 result is a JSON array of dependencies, wrapped as an offline feature.
                // A target without dependencies gives a null result, and parseArray(null) is null.
                List<Dependency> parsed = JSON.parseArray(result, Dependency.class);
                Dependency[] dependencies = parsed == null ? new Dependency[] {} : parsed.toArray(new Dependency[] {});
                DependencyCheckInfo dependencyCheckInfo = new DependencyCheckInfo(
                        DependencyCheckInfo.FEATURE_TYPE_OFFLINE, dependencies);
                dependencyCheckInfo.setSysVersion(SystemInfo.getSysVersion());
                return Utils.Object2Json(dependencyCheckInfo);
            } else if ("Phase_12".equals(config.getPhase())) {
                // A result that can't be read becomes an empty info, so the copies below still
                // run.
                DependencyCheckInfo parsedInfo = Utils.getDependencyCheckInfo(result);
                if (parsedInfo == null) {
                    parsedInfo = new DependencyCheckInfo();
                }
                // Fresh lists are filled and passed on, so the online feature holds empty lists
                // rather than nulls when the parsed info lacks a part.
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

                DependencyCheckInfo dependencyCheckInfo = new DependencyCheckInfo(
                        DependencyCheckInfo.FEATURE_TYPE_ONLINE, dependencies.toArray(new Dependency[] {}),
                        dependencyTrees, errLogs);
                dependencyCheckInfo.setSysVersion(SystemInfo.getSysVersion());
                return Utils.Object2Json(dependencyCheckInfo);
            }
            // Other phases pass the result through unchanged, which is null for Phase_2.
            return result;
        }
    }

    /**
     * 重置缓存
     */
    public static void resetHolder() {
        // Clears the gathered features and zeroes the total. TaskDispatcher calls this before each
        // GA group so that one group's results don't merge into the next.
        holder.resetCurrent();
        holder.setTotal(0);
    }

}
