/*
 * Reads a Gopkg.lock file line by line as a small TOML subset and registers one dependency per
 * [[projects]] block, tagged with the godep-Golang ecosystem. Key-value lines collect into a map
 * until the next bracketed header or the end of the file closes the block. addProject then turns
 * that map into a dependency through GoModRequirement. Read or parse errors become an ErrLog entry
 * instead of an exception.
 */
package cn.nornerio.codecheck.analyzer;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.codecheck.golang.GoModRequirement;
import cn.nornerio.codecheck.utils.FileFilterBuilder;
import cn.nornerio.common.Constants;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.nornerio.model.ErrLog;
import cn.nornerio.common.utils.Utils;

import java.io.FileFilter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Golang dep 分析器：读取 Gopkg.lock 中锁定的 [[projects]]，产生 godep-Golang 生态的依赖，
 * 由 "Golang Dep Analyzer" 后置处理（GodepGolangHandler）转为 Golang 依赖并生成依赖树。
 */
public class GolangDepAnalyzer extends AbstractFileTypeAnalyzer {

    private static final Logger LOGGER = LoggerFactory.getLogger(GolangDepAnalyzer.class);

    private static final String ECOSYSTEM = "godep-Golang";

    private static final FileFilter FILTER = new FileFilterBuilder()
            .addNames("Gopkg.lock")
            .build();

    @Override
    public String getName() {
        return "Golang Dep Analyzer";
    }

    @Override
    public AnalysisPhase getAnalysisPhase() {
        return AnalysisPhase.INFORMATION_COLLECTION;
    }

    @Override
    protected String getAnalyzerEnabledSettingKey() {
        return "analyzer.golang.dep.enabled";
    }

    @Override
    protected FileFilter getFileFilter() {
        return FILTER;
    }

    @Override
    protected void prepareFileTypeAnalyzer(Engine engine) {
    }

    @Override
    protected void analyzeDependency(Dependency dependency, Engine engine) {
        try {
            List<String> lines = FileUtils.readLines(dependency.getActualFile(), StandardCharsets.UTF_8);
            Map<String, String> project = null;
            for (String line : lines) {
                line = line.trim();
                if (line.startsWith("[")) {
                    // 上一个 [[projects]] 块结束
                    addProject(project, dependency, engine);
                    // Other tables such as [solve-meta] set project to null, so their keys are
                    // ignored.
                    project = "[[projects]]".equals(line) ? new HashMap<>() : null;
                } else if (project != null && line.contains("=")) {
                    // 形如 name = "github.com/pkg/errors"
                    String key = line.substring(0, line.indexOf("=")).trim();
                    // Splits at the first '=' and removes every double quote. Example: 'version =
                    // "v0.9.1"' gives key version and value v0.9.1; an array value like packages =
                    // ["."] keeps its brackets as [.].
                    String value = line.substring(line.indexOf("=") + 1).trim().replace("\"", "");
                    project.put(key, value);
                }
            }
            // Flushes the last block, which has no header after it.
            addProject(project, dependency, engine);
        } catch (Exception e) {
            LOGGER.error("{} 文件解析失败，原因：{}", dependency.getActualFilePath(), e.getMessage());
            engine.addErrLog(new ErrLog(getName(), dependency.getFileName(), "analyzer_file_parse", "high", e.getMessage()));
        }
    }

    /**
     * 将一个 [[projects]] 块登记为 godep-Golang 依赖；未锁定版本（只有 branch/revision）时版本待定。
     */
    private static void addProject(Map<String, String> project, Dependency parent, Engine engine) {
        // Blocks without a name are dropped.
        if (project == null || Utils.isEmpty(project.get("name"))) {
            return;
        }
        String name = project.get("name");
        String version = project.get("version");
        if (Utils.isEmpty(version)) {
            version = Constants.FILLWITHDBLATESTVERSION;
        } else if (version.startsWith("v")) {
            // A leading 'v' is stripped, so v1.2.3 becomes 1.2.3; other version text passes
            // through unchanged.
            version = version.substring(1);
        }
        Dependency dependency = new GoModRequirement(name, version).createDependency(parent, name, version);
        // Setting the ecosystem after createDependency replaces whatever value that call assigned.
        dependency.setEcosystem(ECOSYSTEM);
        engine.addDependency(dependency);
    }
}
