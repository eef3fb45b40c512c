/*
 * Gathers the data for one report: scan info, project info, dependency trees, and each dependency
 * with its licenses and vulnerabilities.
 */
package cn.nornerio.model.report;

import cn.nornerio.common.data.nexus.GradleNode;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ScaReport {
    private ScaScanInfo scaScanInfo;
    private ScaProjectInfo scaProjectInfo;
    private List<GradleNode> dependencyTrees;
    private List<ScaDependency> scaDependencies;
}
