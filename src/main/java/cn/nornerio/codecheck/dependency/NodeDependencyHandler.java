package cn.nornerio.codecheck.dependency;

import cn.nornerio.codecheck.analyzer.NodePackageAnalyzer;

import java.io.File;
import java.util.Map;

import javax.json.JsonObject;

/**
 *  dependencies结果处理
 */
public interface NodeDependencyHandler {
    /**
     * 处理dependencies结果
     *
     * @param analyzer NodePackageAnalyzer
     * @param workRoot input根目录
     * @param tempCheckDir 项目基础目录
     * @param osTemp     模块下临时目录
     * @param dependencies    依赖结果
     */
    void handle(
            NodePackageAnalyzer analyzer, File workRoot, File tempCheckDir, File osTemp, Map<String, JsonObject> dependencies);

    /**
     * 通知状态
     *
     * @param msg 消息
     * @param code   状态码
     */
    void notifyStatus(String msg, Integer code);
}
