/*
 * Carries the parts of a CVSS version 3 score as plain values, with Lombok @Data generating
 * accessors, equals, hashCode and toString over every field. Scores are boxed Float and may be
 * null. Compared with CvssV2, it drops authentication and adds required privileges, user
 * interaction and scope.
 */
package cn.nornerio.common.dependency;

import java.io.Serializable;

import lombok.Data;

/**
 * CVSS v3 评分信息
 */
@Data
public class CvssV3 implements Serializable {

    private static final long serialVersionUID = 8137920127834621394L;

    /**
     * 攻击途径，分为NETWORK/ADJACENT_NETWORK/LOCAL/PHYSICAL
     */
    private String attackVector;

    /**
     * 攻击复杂度，分为HIGH/LOW
     */
    private String attackComplexity;

    /**
     * 所需权限，分为NONE/LOW/HIGH
     */
    private String privilegesRequired;

    /**
     * 用户交互，分为NONE/REQUIRED
     */
    private String userInteraction;

    /**
     * 影响范围，分为UNCHANGED/CHANGED
     */
    private String scope;

    /**
     * 机密性影响，分为NONE/LOW/HIGH
     */
    private String confidentialityImpact;

    /**
     * 完整性影响，分为NONE/LOW/HIGH
     */
    private String integrityImpact;

    /**
     * 可用性影响，分为NONE/LOW/HIGH
     */
    private String availabilityImpact;

    /**
     * 基础分值
     */
    private Float baseScore;

    /**
     * 严重程度，分为CRITICAL/HIGH/MEDIUM/LOW/NONE
     */
    private String baseSeverity;

    /**
     * 可利用性分值
     */
    private Float exploitabilityScore;

    /**
     * 影响分值
     */
    private Float impactScore;

    /**
     * 评分版本
     */
    private String version;
}
