/*
 * Mutable holder for one CVE record: CVSS v2 and v3 metrics and scores, overall severity, status,
 * CWE, dates and a custom number. Each getter and setter just reads or stores its field with no
 * checks or conversion, so any string, including null, is kept as given. Scores stay strings, and
 * the published and last-modified dates are strings too; only modifyTime is a Date.
 */
package cn.nornerio.common.repository.entity;

import java.util.Date;

public class TCveInfo {
    /**
     * Primitive int, so a record whose id was never set reads 0 rather than null.
     */
    private int id;

    /**
     * Kept apart from severityV2 and severityV3; nothing in this class copies values between them.
     */
    private String preSeverityV2;

    private String preSeverityV3;

    /**
     * Also a primitive int, so it defaults to 0 when unset.
     */
    private int tCveAddFrom;

    /**
     * 严重程度，分为HIGH/MEDIUM/LOW
     */
    private String severity;

    /**
     * 可用性影响，分为NONE/PARTIAL/COMPLETE
     */
    private String availabilityImpactV2;

    /**
     * 完整性影响，分为NONE/PARTIAL/COMPLETE
     */
    private String integrityImpactV2;

    /**
     * 机密性影响，分为NONE/PARTIAL/COMPLETE
     */
    private String confidentialityImpactV2;

    /**
     * 访问方式v2，本地（LOCAL） 临近（ADJACENT） 网络（NETWORK）
     */
    private String accessVectorV2;

    /**
     * 访问复杂度v2，高（HIGH） 中（MEDIUM） 低（LOW）
     */
    private String accessComplexityV2;

    /**
     * 认证过程v2，多次认证（MULTIPLE） 一次认证（SINGLE） 无需认证（NONE）
     */
    private String authenticationV2;

    /**
     * cvss评分v2
     */
    private String scoreV2;

    /**
     * 严重程度v2，分为HIGH/MEDIUM/LOW
     */
    private String severityV2;

    /**
     * 可利用程度v2
     */
    private String exploitabilityScoreV2;

    /**
     * 影响程度v2
     */
    private String impactScoreV2;

    /**
     * 访问控制不充分（AC_INSUF_INFO）
     */
    private String acInsufInfoV2;

    /**
     * 攻击者是否获得所有权限
     */
    private String obtainAllPrivilegeV2;

    /**
     * 攻击者是否获得一般用户权限
     */
    private String obtainUserPrivilegeV2;

    /**
     * 攻击者是否获得其他权限
     */
    private String obtainOtherPrivilegeV2;

    /**
     * 用户是否需要交互
     */
    private String userInteractionRequiredV2;

    /**
     * 攻击方式v3，网络（NETWORK） 相邻网络（ADJACENT_NETWORK） 本地（LOCAL） 物理（PHYSICAL）
     */
    private String attackVectorV3;

    /**
     * 攻击复杂度v3，低（LOW） 高（HIGH）
     */
    private String attackComplexityV3;

    /**
     * 攻击者需要的权限v3
     */
    private String privilegesRequiredV3;

    /**
     * 用户交互v3，攻击时需要或者不需要用户交互（如点击链接）
     */
    private String userInteractionV3;

    /**
     * 机密性影响V3
     */
    private String confidentialityImpactV3;

    /**
     * 完整性影响V3
     */
    private String integrityImpactV3;

    /**
     * 可用性影响V3
     */
    private String availabilityImpactV3;

    /**
     * 严重程度等级，低（LOW）、高（HIGH）、关键（CRITICAL）等
     */
    private String severityV3;

    /**
     * 漏洞破坏范围，范围不变（UNCHANGED） 范围有变（CHANGED）
     */
    private String scopeV3;

    /**
     * 分数v3
     */
    private String scoreV3;

    /**
     * 漏洞利用难易程度v3
     */
    private String exploitabilityScoreV3;

    /**
     * 影响程度v3
     */
    private String impactScoreV3;

    /**
     * cveNo
     */
    private String name;

    /**
     * Free text; no length or content check is made here.
     */
    private String description;

    /**
     * 当前状态, MODIFIED, INFO, INQUEUE,RECEIVED,RECEIVED_MOD,REJECT
     */
    private String status;

    /**
     * 漏洞类型
     */
    private String cwe;

    /**
     * The only Date field; the other fields that carry times are strings.
     */
    private Date modifyTime;

    /**
     * 公开时间
     */
    private String publishedDate;

    /**
     * 最近修改时间
     */
    private String lastModifiedDate;

    /**
     * 自定义cve编号
     */
    private String customCveNo;

    /**
     * Returns severity as stored; it is never derived from severityV2 or severityV3 here.
     */
    public String getSeverity() {
        return severity;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }

    /**
     * The accessor names keep the field's lowercase t, so JavaBeans introspection names this
     * property tCveAddFrom.
     */
    public int gettCveAddFrom() {
        return tCveAddFrom;
    }

    public void settCveAddFrom(int tCveAddFrom) {
        this.tCveAddFrom = tCveAddFrom;
    }

    /**
     * Reads back whatever setPreSeverityV2 stored, or null if it was never called.
     */
    public String getPreSeverityV2() {
        return preSeverityV2;
    }

    public void setPreSeverityV2(String preSeverityV2) {
        this.preSeverityV2 = preSeverityV2;
    }

    public String getPreSeverityV3() {
        return preSeverityV3;
    }

    public void setPreSeverityV3(String preSeverityV3) {
        this.preSeverityV3 = preSeverityV3;
    }

    /**
     * Returns 0 for a fresh object, since the class has only the default constructor.
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Returns null until set; the V2 and V3 availability fields are independent of each other.
     */
    public String getAvailabilityImpactV2() {
        return availabilityImpactV2;
    }

    /**
     * Stores the string unchecked, so values other than NONE, PARTIAL or COMPLETE are accepted.
     */
    public void setAvailabilityImpactV2(String availabilityImpactV2) {
        this.availabilityImpactV2 = availabilityImpactV2;
    }

    public String getIntegrityImpactV2() {
        return integrityImpactV2;
    }

    public void setIntegrityImpactV2(String integrityImpactV2) {
        this.integrityImpactV2 = integrityImpactV2;
    }

    public String getConfidentialityImpactV2() {
        return confidentialityImpactV2;
    }

    public void setConfidentialityImpactV2(String confidentialityImpactV2) {
        this.confidentialityImpactV2 = confidentialityImpactV2;
    }

    public String getAccessVectorV2() {
        return accessVectorV2;
    }

    /**
     * Any string is stored; LOCAL, ADJACENT and NETWORK are not enforced.
     */
    public void setAccessVectorV2(String accessVectorV2) {
        this.accessVectorV2 = accessVectorV2;
    }

    public String getAccessComplexityV2() {
        return accessComplexityV2;
    }

    public void setAccessComplexityV2(String accessComplexityV2) {
        this.accessComplexityV2 = accessComplexityV2;
    }

    public String getAuthenticationV2() {
        return authenticationV2;
    }

    public void setAuthenticationV2(String authenticationV2) {
        this.authenticationV2 = authenticationV2;
    }

    /**
     * The score is text, so callers must parse it before comparing. For example, "10.0" sorts
     * before "9.3" as a string.
     */
    public String getScoreV2() {
        return scoreV2;
    }

    public void setScoreV2(String scoreV2) {
        this.scoreV2 = scoreV2;
    }

    public String getSeverityV2() {
        return severityV2;
    }

    /**
     * Independent of severity; setting one leaves the other unchanged.
     */
    public void setSeverityV2(String severityV2) {
        this.severityV2 = severityV2;
    }

    public String getExploitabilityScoreV2() {
        return exploitabilityScoreV2;
    }

    public void setExploitabilityScoreV2(String exploitabilityScoreV2) {
        this.exploitabilityScoreV2 = exploitabilityScoreV2;
    }

    public String getImpactScoreV2() {
        return impactScoreV2;
    }

    public void setImpactScoreV2(String impactScoreV2) {
        this.impactScoreV2 = impactScoreV2;
    }

    /**
     * Stored as a string flag, not a boolean.
     */
    public String getAcInsufInfoV2() {
        return acInsufInfoV2;
    }

    public void setAcInsufInfoV2(String acInsufInfoV2) {
        this.acInsufInfoV2 = acInsufInfoV2;
    }

    /**
     * Like the other privilege and interaction flags, this is a string, so null and any text are
     * possible, not just two states.
     */
    public String getObtainAllPrivilegeV2() {
        return obtainAllPrivilegeV2;
    }

    public void setObtainAllPrivilegeV2(String obtainAllPrivilegeV2) {
        this.obtainAllPrivilegeV2 = obtainAllPrivilegeV2;
    }

    public String getObtainUserPrivilegeV2() {
        return obtainUserPrivilegeV2;
    }

    public void setObtainUserPrivilegeV2(String obtainUserPrivilegeV2) {
        this.obtainUserPrivilegeV2 = obtainUserPrivilegeV2;
    }

    public String getObtainOtherPrivilegeV2() {
        return obtainOtherPrivilegeV2;
    }

    public void setObtainOtherPrivilegeV2(String obtainOtherPrivilegeV2) {
        this.obtainOtherPrivilegeV2 = obtainOtherPrivilegeV2;
    }

    public String getUserInteractionRequiredV2() {
        return userInteractionRequiredV2;
    }

    public void setUserInteractionRequiredV2(String userInteractionRequiredV2) {
        this.userInteractionRequiredV2 = userInteractionRequiredV2;
    }

    /**
     * Holds the v3 attack vector as given; the v2 access vector is a separate field and is never
     * filled from this one.
     */
    public String getAttackVectorV3() {
        return attackVectorV3;
    }

    public void setAttackVectorV3(String attackVectorV3) {
        this.attackVectorV3 = attackVectorV3;
    }

    public String getAttackComplexityV3() {
        return attackComplexityV3;
    }

    public void setAttackComplexityV3(String attackComplexityV3) {
        this.attackComplexityV3 = attackComplexityV3;
    }

    /**
     * The privileges required for v3 are plain text, not checked against any set of levels.
     */
    public String getPrivilegesRequiredV3() {
        return privilegesRequiredV3;
    }

    public void setPrivilegesRequiredV3(String privilegesRequiredV3) {
        this.privilegesRequiredV3 = privilegesRequiredV3;
    }

    /**
     * An unchecked string, like every v3 metric here.
     */
    public String getUserInteractionV3() {
        return userInteractionV3;
    }

    public void setUserInteractionV3(String userInteractionV3) {
        this.userInteractionV3 = userInteractionV3;
    }

    public String getConfidentialityImpactV3() {
        return confidentialityImpactV3;
    }

    public void setConfidentialityImpactV3(String confidentialityImpactV3) {
        this.confidentialityImpactV3 = confidentialityImpactV3;
    }

    public String getIntegrityImpactV3() {
        return integrityImpactV3;
    }

    public void setIntegrityImpactV3(String integrityImpactV3) {
        this.integrityImpactV3 = integrityImpactV3;
    }

    public String getAvailabilityImpactV3() {
        return availabilityImpactV3;
    }

    public void setAvailabilityImpactV3(String availabilityImpactV3) {
        this.availabilityImpactV3 = availabilityImpactV3;
    }

    /**
     * severityV3 may hold CRITICAL, which the v2 severity comment does not list; both are
     * unchecked strings.
     */
    public String getSeverityV3() {
        return severityV3;
    }

    public void setSeverityV3(String severityV3) {
        this.severityV3 = severityV3;
    }

    /**
     * Stores the scope text unchanged; UNCHANGED and CHANGED are not enforced.
     */
    public String getScopeV3() {
        return scopeV3;
    }

    public void setScopeV3(String scopeV3) {
        this.scopeV3 = scopeV3;
    }

    /**
     * Text like scoreV2, so parse it before any numeric use.
     */
    public String getScoreV3() {
        return scoreV3;
    }

    public void setScoreV3(String scoreV3) {
        this.scoreV3 = scoreV3;
    }

    public String getExploitabilityScoreV3() {
        return exploitabilityScoreV3;
    }

    public void setExploitabilityScoreV3(String exploitabilityScoreV3) {
        this.exploitabilityScoreV3 = exploitabilityScoreV3;
    }

    /**
     * Returns null until setImpactScoreV3 is called.
     */
    public String getImpactScoreV3() {
        return impactScoreV3;
    }

    public void setImpactScoreV3(String impactScoreV3) {
        this.impactScoreV3 = impactScoreV3;
    }

    /**
     * Returns the CVE number kept in name; customCveNo is a separate field and is not consulted.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Any status text is stored; the listed states are not checked.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * CWE is a single string field, not a list.
     */
    public String getCwe() {
        return cwe;
    }

    public void setCwe(String cwe) {
        this.cwe = cwe;
    }

    /**
     * Returns the stored Date object itself, so a caller's changes to it also change this record.
     */
    public Date getModifyTime() {
        return modifyTime;
    }

    /**
     * Keeps the passed Date reference, so later changes to that object show up here.
     */
    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    /**
     * A string, so dates compare as text, and their format is whatever the setter was given.
     */
    public String getPublishedDate() {
        return publishedDate;
    }

    public void setPublishedDate(String publishedDate) {
        this.publishedDate = publishedDate;
    }

    /**
     * The same string form as publishedDate; no parsing happens here.
     */
    public String getLastModifiedDate() {
        return lastModifiedDate;
    }

    public void setLastModifiedDate(String lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }

    /**
     * Separate from name; either one may be null on its own.
     */
    public String getCustomCveNo() {
        return customCveNo;
    }

    /**
     * Stores the custom number without checking it against name.
     */
    public void setCustomCveNo(String customCveNo) {
        this.customCveNo = customCveNo;
    }
}
