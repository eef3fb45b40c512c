/*
 * Replaces a .gemspec file's dependency with one gem dependency per add_dependency-style call in
 * its text. The whole file is scanned with DEPENDENCY_PATTERN. Each match's name and version go to
 * GemPackage.toDependency, with the gemspec's dependency as the source. Read failures are logged
 * and saved as error logs.
 */
package cn.nornerio.codecheck.analyzer.sub;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.codecheck.analyzer.AbstractFileTypeAnalyzer;
import cn.nornerio.codecheck.analyzer.AnalysisPhase;
import cn.nornerio.codecheck.utils.FileFilterBuilder;
import cn.nornerio.codecheck.rubygems.GemPackage;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.nornerio.model.ErrLog;

import java.io.FileFilter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ruby .gemspec 分析器。
 */
public class RubyGemspecAnalyzer extends AbstractFileTypeAnalyzer {

    private static final Logger LOGGER = LoggerFactory.getLogger(RubyGemspecAnalyzer.class);

    /**
     * add_dependency、add_runtime_dependency、add_development_dependency 声明的 gem 及其版本要求中的版本号，
     * 如 s.add_dependency 'rack', '~> 2.2' 得到 rack 和 2.2
     */
    private static final Pattern DEPENDENCY_PATTERN = Pattern.compile(
            "\\.add_(?:runtime_|development_)?dependency\\s*\\(?\\s*['\"]([^'\"]+)['\"](?:\\s*,\\s*['\"][^'\"0-9]*([^'\"]*)['\"])?");

    private static final FileFilter FILTER = new FileFilterBuilder()
            .addExtensions("gemspec")
            .build();

    public RubyGemspecAnalyzer() {
    }

    @Override
    public String getName() {
        return "Ruby Gemspec Analyzer";
    }

    @Override
    public AnalysisPhase getAnalysisPhase() {
        return AnalysisPhase.INFORMATION_COLLECTION;
    }

    @Override
    protected String getAnalyzerEnabledSettingKey() {
        return "analyzer.ruby.gemspec.enabled";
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
        // The removal happens before reading, so an unreadable gemspec leaves nothing in the
        // engine.
        engine.removeDependency(dependency);
        try {
            Matcher matcher = DEPENDENCY_PATTERN.matcher(FileUtils.readFileToString(dependency.getActualFile(), StandardCharsets.UTF_8));
            // The scan runs over the raw text, so every textual match counts, wherever it appears
            // in the file.
            while (matcher.find()) {
                engine.addDependency(new GemPackage(matcher.group(1), matcher.group(2)).toDependency(dependency));
            }
        } catch (IOException e) {
            LOGGER.error("解析{}文件失败：{}", dependency.getActualFilePath(), e.getMessage());
            engine.addErrLog(new ErrLog(getName(), dependency.getFilePath(), "analyzer_file_parse", "high", e.getMessage()));
        }
    }
}
