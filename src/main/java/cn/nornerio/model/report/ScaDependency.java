/*
 * Holds one component with its licenses and vulnerabilities, and keeps the component's
 * vulnerability count and display list in step with the vulnerabilities added. Each addScaVulns
 * batch links every vulnerability to the other names in that batch. caculateVuln then walks all
 * vulnerabilities added so far, folds each linked group into one entry, and builds that entry's
 * label through getVulnsByPriority and append. tComponent must be set before vulnerabilities are
 * added, since the recount writes to it.
 */
package cn.nornerio.model.report;

import cn.nornerio.common.utils.Utils;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * @description: SCA依赖对象，添加漏洞对象和证书对象之后可以自动计算相关字段的值，无需手动设置某些字段
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ScaDependency {
    private TComponent tComponent;
    private List<ScaLicense> scaLicenses = new ArrayList<>();
    private List<ScaVuln> scaVulns = new ArrayList<>();

    public void addScaVulns(List<ScaVuln> scaVulns) {
        if (Utils.isEmpty(scaVulns)) {
            return;
        }
        for (ScaVuln scaVuln : scaVulns) {
            // Every other differently named vulnerability in the same batch becomes related, so
            // one batch counts as one vulnerability under several numbering schemes; names from
            // earlier batches are never linked.
            List<String> relates = scaVulns.stream().filter(scaVuln1 -> !scaVuln1.getName().equalsIgnoreCase(scaVuln.getName())).map(scaVuln1 -> scaVuln1.getName()).collect(Collectors.toList());
            if (Utils.isNotEmpty(relates)) {
                scaVuln.setRelatedVul(relates);
            }
        }
        // The recount below runs over all vulnerabilities added so far, not only this batch.
        this.scaVulns.addAll(scaVulns);
        if (Utils.isNotEmpty(scaVulns)) {
            caculateVuln();
        }

    }

    public void addScaLicenses(List<ScaLicense> scaLicenses) {
        // Licenses are appended as given, with no duplicate check and no recount.
        this.scaLicenses.addAll(scaLicenses);
    }

    //三套不同的编号只显示一个，显示的优先级为CVE、CNNVD、SZ。
    private void caculateVuln() {
        List<String> exists = new ArrayList<>();//已经计算过的漏洞
        AtomicInteger count = new AtomicInteger(0);
        List<String> vulns = new ArrayList<>();
        for (ScaVuln scaVuln : scaVulns) {
            String name = scaVuln.getName();
            // A name already covered by an earlier group, or the name "0", is skipped; e.g. batch
            // [CNNVD-2, CVE-1] gives one entry "CVE-1,CNNVD-2" and a count of 1.
            if (!exists.contains(name) && !"0".equalsIgnoreCase(name)) {
                List<String> relatedVul = scaVuln.getRelatedVul();
                exists.add(name);
                if (Utils.isNotEmpty(relatedVul)) {
                    exists.addAll(relatedVul);
                }
                String vulnsByPriority = getVulnsByPriority(name, relatedVul);
                vulns.add(vulnsByPriority);
                count.incrementAndGet();
            }

        }
        tComponent.setVulnNum(count.get());
        tComponent.setVulns(vulns);
    }

    //名称 + 关联名称 按照优先级取得
    private String getVulnsByPriority(String name, List<String> relatedVul) {
        List<String> vulns = new ArrayList<>();
        vulns.add(name);
        if (Utils.isNotEmpty(relatedVul)) {
            vulns.addAll(relatedVul);
        }
        return getVulnsByPriority(vulns);
    }

    //按照CVE> CNNVD> SZ顺序取得名称
    private String getVulnsByPriority(List<String> vulns) {
        StringBuilder stringBuilder = new StringBuilder();
        append(vulns, stringBuilder, "CVE");
        append(vulns, stringBuilder, "CNNVD");
        append(vulns, stringBuilder, "SZ");
        String vuln = stringBuilder.toString();
        // Drops the comma left after the last matched prefix; a group matching none of the three
        // prefixes yields an empty string that is still listed and counted.
        if (vuln.endsWith(",")) {
            vuln = vuln.substring(0, vuln.length() - 1);
        }
        return vuln;
    }

    private void append(List<String> vulns, StringBuilder stringBuilder, String filter) {
        // Matching ignores case, and only the first match in list order is kept, where the group's
        // own name comes before its related names.
        List<String> matches = vulns.stream().filter(vuln -> vuln.toUpperCase().startsWith(filter)).collect(Collectors.toList());
        if (Utils.isNotEmpty(matches)) {
            stringBuilder.append(matches.get(0)).append(",");
        }
    }
}
