package cn.nornerio.service;

import cn.nornerio.common.PomParseConfig;
import cn.nornerio.model.PortalParam;

import java.util.List;

/**
 * 应用检测入口类
 */
public interface AppCheckService {

    /**
     * 依赖检查
     *
     * @param filePath    pom文件路径
     * @param projectName 项目名称
     * @param esHost      es服务地址
     * @param nexusUrls   Nexus服务地址
     * @param pythonVersion 额外参数
     * @param pythonMirroring 额外参数
     * @param token       认证token
     * @return 返回值
     */
    public String getDependencyCheckInfo(String filePath, String projectName, String esHost
            , List<String> nexusUrls, String pythonVersion, List<String> pythonMirroring, String token);

    /**
     * 依赖检查
     *
     * @param params PomParseConfig 组装json
     * @return 返回值
     */
    public String getDependencyCheckInfo(PomParseConfig params);

    /**
     * 依赖检查
     *
     * @param params PomParseConfig 组装json
     * @return 返回值
     */
    public String getDependencyCheckInfo(String params);

    /**
     * 依赖检查
     *
     * @param portalParam PortalParam 组装类
     * @return 返回值
     */
    public String getDependencyCheckInfo(PortalParam portalParam);

    /**
     * 依赖检测导入Portal
     *
     * @param pathToPom     pom文件路径
     * @param appUuid       应用uuid
     * @return 返回值
     */
    public String getDependencyCheckInfo(String pathToPom, String appUuid);

    /**
     * 测试Nexus连通性
     *
     * @param address Nexus地址
     * @return 返回值
     */
    public String testNexusLink(String address);

    /**
     * 读取组件版本号
     *
     * @return 返回值
     */
    public String getVersion();

}
