/*
 * Describes one vulnerability by name, severity, CWE, description, publish value and two scores;
 * relatedVul holds the other names that ScaDependency links to it within the same batch.
 */
package cn.nornerio.model.report;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * @description: 漏洞对象类
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ScaVuln {
    private String name;
    private String severity;
    private String cwe;
    private String description;
    private String published;
    private String score3;
    private String score2;
    private List<String> relatedVul;

    /**
     * Leaves relatedVul null; addScaVulns fills it only when its batch holds other names.
     */
    public ScaVuln(String name, String severity, String cwe, String description, String published, String score3, String score2) {
        this.name = name;
        this.severity = severity;
        this.cwe = cwe;
        this.description = description;
        this.published = published;
        this.score3 = score3;
        this.score2 = score2;
    }

    /**
     * Sets only the name; every other field stays null.
     */
    public ScaVuln(String name) {
        this.name = name;
    }

}
