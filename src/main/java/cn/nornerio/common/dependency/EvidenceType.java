package cn.nornerio.common.dependency;

/**
 * 证据类型
 */
public enum EvidenceType {

    /**
     * 厂商信息
     */
    VENDOR,
    /**
     * 产品信息
     */
    PRODUCT,
    /**
     * 版本信息
     */
    VERSION
}
