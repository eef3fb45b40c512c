package cn.nornerio.model.report;

/**
 * @description: 扫描信息sheet，对应该类
 */
public class ScaScanInfo {
}
