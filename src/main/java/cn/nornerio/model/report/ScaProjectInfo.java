package cn.nornerio.model.report;

/**
 * @description: 对应项目信息sheet
 */
public class ScaProjectInfo {
}
