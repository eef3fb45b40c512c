/*
 * Matches gems already parsed from a Gemfile.lock against the advisories printed by the
 * bundle-audit tool. prepareFileTypeAnalyzer reads the command from the settings and disables the
 * analyzer when its version call fails. analyzeDependency runs audit once per lock path and caches
 * the parsed report in advisories. It then adds a Vulnerability for each advisory whose Name and
 * Version equal the dependency's. audit splits the command's text output into blocks of "key:
 * value" lines.
 */
package cn.nornerio.codecheck.analyzer.sub;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.codecheck.analyzer.AbstractFileTypeAnalyzer;
import cn.nornerio.codecheck.analyzer.AnalysisPhase;
import cn.nornerio.codecheck.utils.FileFilterBuilder;
import cn.nornerio.codecheck.command.CommandResult;
import cn.nornerio.codecheck.command.ShellCommand;
import cn.nornerio.codecheck.utils.CommandExecutor;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.dependency.Vulnerability;
import cn.nornerio.common.utils.Utils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ruby bundle-audit 漏洞分析器。
 */
public class RubyBundleAuditAnalyzer extends AbstractFileTypeAnalyzer {

    private static final Logger LOGGER = LoggerFactory.getLogger(RubyBundleAuditAnalyzer.class);

    /**
     * bundle-audit 命令
     */
    private String bundleAudit;

    /**
     * 每个 Gemfile.lock 的 bundle-audit 结果：每条为 Name、Version、CVE、Criticality、URL、Title 等字段
     */
    private final Map<String, List<Map<String, String>>> advisories = new ConcurrentHashMap<>();

    private static final FileFilter FILTER = new FileFilterBuilder()
            .addNames("Gemfile.lock")
            .build();

    public RubyBundleAuditAnalyzer() {
    }

    @Override
    public String getName() {
        return "Ruby Bundle Audit Analyzer";
    }

    @Override
    public AnalysisPhase getAnalysisPhase() {
        return AnalysisPhase.FINDING_ANALYSIS;
    }

    @Override
    protected String getAnalyzerEnabledSettingKey() {
        return "analyzer.bundle.audit.enabled";
    }

    @Override
    protected FileFilter getFileFilter() {
        return FILTER;
    }

    @Override
    protected void prepareFileTypeAnalyzer(Engine engine) {
        bundleAudit = settings.getString("analyzer.bundle.audit.path", "bundle-audit");
        String versionCommand = bundleAudit + " version";
        // Any non-zero exit code from the version call turns the analyzer off.
        if (CommandExecutor.runCommand(new ShellCommand(versionCommand, versionCommand)).exitCode != 0) {
            LOGGER.warn("{} 不可用，停用 {}", bundleAudit, getName());
            setEnabled(false);
        }
    }

    /**
     * 由 Gemfile.lock 解析出的 gem 按名称和版本匹配 bundle-audit 报告的漏洞
     */
    @Override
    protected void analyzeDependency(Dependency dependency, Engine engine) {
        // Unnamed dependencies are skipped, so only named gems are matched.
        if (Utils.isEmpty(dependency.getName())) {
            return;
        }
        File lock = dependency.getActualFile();
        // computeIfAbsent runs bundle-audit at most once per absolute lock path. The other gems of
        // the same lock reuse the cached list.
        for (Map<String, String> advisory : advisories.computeIfAbsent(lock.getAbsolutePath(), path -> audit(lock))) {
            if (dependency.getName().equals(advisory.get("Name")) && dependency.getVersion().equals(advisory.get("Version"))) {
                Vulnerability vulnerability = new Vulnerability();
                // The name prefers CVE, then Advisory, then Title. A block with an Advisory line
                // and no CVE line is named by its advisory value.
                vulnerability.setName(advisory.getOrDefault("CVE", advisory.getOrDefault("Advisory", advisory.get("Title"))));
                vulnerability.setDescription(advisory.get("Title"));
                vulnerability.setUnscoredSeverity(advisory.get("Criticality"));
                vulnerability.setSource(Vulnerability.Source.BUNDLEAUDIT);
                if (advisory.containsKey("URL")) {
                    vulnerability.addReference("url", "url", advisory.get("URL"));
                }
                dependency.addVulnerability(vulnerability);
            }
        }
    }

    /**
     * 在 Gemfile.lock 所在目录执行 bundle-audit check，按空行分段读取 "键: 值" 行
     */
    private List<Map<String, String>> audit(File lock) {
        String check = bundleAudit + " check";
        // The check runs in the lock's directory. Only its output is read, and the exit code is
        // not examined.
        CommandResult result = CommandExecutor.runCommand(new ShellCommand(check, check, lock.getParentFile()));
        List<Map<String, String>> found = new ArrayList<>();
        Map<String, String> advisory = new HashMap<>();
        // \R splits on any line break, including \r\n. Empty or null output gives no lines, and
        // therefore no advisories.
        for (String line : Utils.isEmpty(result.output) ? new String[0] : result.output.split("\\R")) {
            // colon > 0 requires a key before ": ". "Name: rack" stores Name → rack, while a line
            // with no separator, such as a blank line, closes the current block.
            int colon = line.indexOf(": ");
            if (colon > 0) {
                advisory.put(line.substring(0, colon).trim(), line.substring(colon + 2).trim());
            } else if (!advisory.isEmpty()) {
                found.add(advisory);
                advisory = new HashMap<>();
            }
        }
        // The last block is kept even when no separator line follows it.
        if (!advisory.isEmpty()) {
            found.add(advisory);
        }
        return found;
    }
}
