/*
 * Matches npm packages that were already parsed from package-lock.json or npm-shrinkwrap.json
 * against the vulnerabilities npm audit reports. prepareFileTypeAnalyzer turns the analyzer off
 * when npm --version fails. For each named dependency, analyzeDependency looks up the lock file's
 * results in the advisories cache, and runs audit only the first time that lock path is seen. It
 * then adds a Vulnerability for every advisory whose name and version equal the dependency's.
 * audit reads installed versions from the lock's packages object and flattens the report into one
 * map per advisory and install location.
 */
package cn.nornerio.codecheck.analyzer.sub;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.codecheck.analyzer.AbstractFileTypeAnalyzer;
import cn.nornerio.codecheck.analyzer.AnalysisPhase;
import cn.nornerio.codecheck.command.CommandResult;
import cn.nornerio.codecheck.command.ShellCommand;
import cn.nornerio.codecheck.utils.CommandExecutor;
import cn.nornerio.codecheck.utils.FileFilterBuilder;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.dependency.Vulnerability;
import cn.nornerio.common.nornerio.model.ErrLog;
import cn.nornerio.common.utils.Utils;

import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.JsonValue;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * npm audit 漏洞分析器。
 */
public class NodeAuditAnalyzer extends AbstractFileTypeAnalyzer {

    private static final Logger LOGGER = LoggerFactory.getLogger(NodeAuditAnalyzer.class);

    /**
     * 每个锁文件的 npm audit 结果：每条为 name、version 及公告的 id、title、severity、url
     */
    private final Map<String, List<Map<String, String>>> advisories = new ConcurrentHashMap<>();

    private static final FileFilter FILTER = new FileFilterBuilder()
            .addNames("package-lock.json", "npm-shrinkwrap.json")
            .build();

    public NodeAuditAnalyzer() {
    }

    @Override
    public String getName() {
        return "Node Audit Analyzer";
    }

    @Override
    public AnalysisPhase getAnalysisPhase() {
        return AnalysisPhase.FINDING_ANALYSIS;
    }

    @Override
    protected String getAnalyzerEnabledSettingKey() {
        return "analyzer.node.audit.enabled";
    }

    @Override
    protected FileFilter getFileFilter() {
        return FILTER;
    }

    @Override
    protected void prepareFileTypeAnalyzer(Engine engine) {
        String versionCommand = "npm --version";
        // Any non-zero exit code turns the analyzer off, not only a missing npm.
        if (CommandExecutor.runCommand(new ShellCommand(versionCommand, versionCommand)).exitCode != 0) {
            LOGGER.warn("npm 不可用，停用 {}", getName());
            setEnabled(false);
        }
    }

    /**
     * 由锁文件解析出的 npm 包按名称和版本匹配 npm audit 报告的漏洞
     */
    @Override
    protected void analyzeDependency(Dependency dependency, Engine engine) {
        // Unnamed dependencies are skipped, so only packages that carry a name take part in
        // matching.
        if (Utils.isEmpty(dependency.getName())) {
            return;
        }
        File lock = dependency.getActualFile();
        // The dependency passed to audit is used only for the file path in an error log. The error
        // therefore names whichever package triggered the first call for that lock.
        for (Map<String, String> advisory : advisories.computeIfAbsent(lock.getAbsolutePath(), path -> audit(lock, dependency, engine))) {
            // Both fields are compared as exact strings. An advisory whose version could not be
            // read from the lock holds null and never matches.
            if (dependency.getName().equals(advisory.get("name")) && dependency.getVersion().equals(advisory.get("version"))) {
                Vulnerability vulnerability = new Vulnerability();
                vulnerability.setName(advisory.get("id"));
                vulnerability.setDescription(advisory.get("title"));
                vulnerability.setUnscoredSeverity(advisory.get("severity"));
                vulnerability.setSource(Vulnerability.Source.NODEAUDIT);
                if (advisory.containsKey("url")) {
                    vulnerability.addReference("url", "url", advisory.get("url"));
                }
                dependency.addVulnerability(vulnerability);
            }
        }
    }

    /**
     * 在锁文件所在目录执行 npm audit（仓库地址取 npm 自己的配置），报告中每个漏洞包的每个安装位置按锁文件取版本
     */
    private List<Map<String, String>> audit(File lock, Dependency dependency, Engine engine) {
        // --package-lock-only makes npm audit work from the lock file alone, without an installed
        // node_modules tree.
        String command = "npm audit --json --package-lock-only";
        List<Map<String, String>> found = new ArrayList<>();
        try (InputStream in = FileUtils.openInputStream(lock)) {
            // packages is null when the lock has no "packages" object. In that case every advisory
            // version stays null.
            JsonObject packages = Json.createReader(in).readObject().getJsonObject("packages");
            // The command runs in the lock file's directory, which is where npm finds the lock.
            CommandResult result = CommandExecutor.runCommand(new ShellCommand(command, command, lock.getParentFile()));
            JsonObject report = Json.createReader(new StringReader(result.output)).readObject();
            // An "error" key means npm could not audit. Its message, or the raw error value when
            // there is no message, becomes the exception text and is handled by the catch below.
            if (report.containsKey("error")) {
                throw new IllegalStateException(report.getString("message", report.get("error").toString()));
            }
            // Each value under vulnerabilities is one affected package, with its name, a via array
            // and a nodes array.
            for (JsonValue value : report.getJsonObject("vulnerabilities").values()) {
                JsonObject vulnerable = value.asJsonObject();
                for (JsonValue via : vulnerable.getJsonArray("via")) {
                    // 字符串表示经由另一个漏洞包受影响，本身没有公告
                    if (via.getValueType() != JsonValue.ValueType.OBJECT) {
                        continue;
                    }
                    JsonObject source = via.asJsonObject();
                    String url = source.getString("url", null);
                    // nodes lists the lock paths where the package is installed, such as
                    // "node_modules/lodash". Each path produces its own map with that path's
                    // version, so two installed copies under one advisory give two maps.
                    for (String node : vulnerable.getJsonArray("nodes").getValuesAs(JsonString::getString)) {
                        Map<String, String> advisory = new HashMap<>();
                        advisory.put("name", vulnerable.getString("name"));
                        advisory.put("version", packages == null || !packages.containsKey(node) ? null
                                : packages.getJsonObject(node).getString("version", null));
                        // The id is the last URL segment, so a url ending in "/GHSA-abcd" gives
                        // "GHSA-abcd". Without a url, the advisory's source value is used, and it
                        // becomes the text "null" when that is absent too.
                        advisory.put("id", url == null ? String.valueOf(source.get("source")) : url.substring(url.lastIndexOf('/') + 1));
                        advisory.put("title", source.getString("title", null));
                        advisory.put("severity", source.getString("severity", null));
                        if (url != null) {
                            advisory.put("url", url);
                        }
                        found.add(advisory);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("{} 执行失败，原因：{}", command, e.getMessage());
            engine.addErrLog(new ErrLog(getName(), dependency.getFilePath(), "analyzer_command_parse", "high", e.getMessage()));
        }
        return found;
    }
}
