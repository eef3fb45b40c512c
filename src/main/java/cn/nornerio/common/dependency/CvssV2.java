/*
 * Carries the parts of a CVSS version 2 score as plain values. Lombok @Data generates getters,
 * setters, equals, hashCode and toString over all fields. The numeric scores are boxed Float, so
 * each may be null when no value was supplied.
 */
package cn.nornerio.common.dependency;

import java.io.Serializable;

import lombok.Data;

/**
 * CVSS v2 评分信息
 */
@Data
public class CvssV2 implements Serializable {

    private static final long serialVersionUID = -2203955879356702367L;

    /**
     * 基础分值
     */
    private Float score;

    /**
     * 攻击途径，分为NETWORK/ADJACENT_NETWORK/LOCAL
     */
    private String accessVector;

    /**
     * 攻击复杂度，分为HIGH/MEDIUM/LOW
     */
    private String accessComplexity;

    /**
     * 认证要求，分为MULTIPLE/SINGLE/NONE
     */
    private String authentication;

    /**
     * 机密性影响，分为NONE/PARTIAL/COMPLETE
     */
    private String confidentialityImpact;

    /**
     * 完整性影响，分为NONE/PARTIAL/COMPLETE
     */
    private String integrityImpact;

    /**
     * 可用性影响，分为NONE/PARTIAL/COMPLETE
     */
    private String availabilityImpact;

    /**
     * 严重程度，分为HIGH/MEDIUM/LOW
     */
    private String severity;

    /**
     * 评分版本
     */
    private String version;

    /**
     * 可利用性分值
     */
    private Float exploitabilityScore;

    /**
     * 影响分值
     */
    private Float impactScore;
}
