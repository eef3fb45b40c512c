package cn.nornerio.common.dependency;

/**
 * 证据及标识符的置信度，按从高到低的顺序声明
 */
public enum Confidence {

    /**
     * 最高置信度
     */
    HIGHEST,
    /**
     * 高置信度
     */
    HIGH,
    /**
     * 中等置信度
     */
    MEDIUM,
    /**
     * 低置信度
     */
    LOW
}
