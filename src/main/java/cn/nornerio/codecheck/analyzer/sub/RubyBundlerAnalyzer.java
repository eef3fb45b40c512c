/*
 * Builds a Ruby project's gem dependency tree and gem dependencies from Gemfile.lock. A Gemfile is
 * removed when a Gemfile.lock sits beside it, and is kept otherwise. For a lock file,
 * analyzeDependency removes the lock's own dependency and reads it line by line into three
 * structures: gem versions, each gem's requirements and the DEPENDENCIES list. addNode then builds
 * a GradleNode tree starting from the direct gems. Every gem listed in the lock is also added to
 * the engine through GemPackage.
 */
package cn.nornerio.codecheck.analyzer.sub;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.codecheck.analyzer.AbstractFileTypeAnalyzer;
import cn.nornerio.codecheck.analyzer.AnalysisPhase;
import cn.nornerio.codecheck.utils.FileFilterBuilder;
import cn.nornerio.codecheck.rubygems.GemPackage;
import cn.nornerio.common.data.nexus.GradleNode;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.nornerio.model.ErrLog;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ruby Bundler 分析器：Gemfile 和 Gemfile.lock。
 */
public class RubyBundlerAnalyzer extends AbstractFileTypeAnalyzer {

    private static final Logger LOGGER = LoggerFactory.getLogger(RubyBundlerAnalyzer.class);

    private static final String LOCK_FILE = "Gemfile.lock";

    /**
     * specs 下的 gem（缩进 4 格）："    rack (2.2.3)"
     */
    private static final Pattern SPEC_PATTERN = Pattern.compile("^    (\\S+) \\(([^)]+)\\)$");

    /**
     * gem 的依赖（缩进 6 格）或 DEPENDENCIES 下的直接依赖（缩进 2 格）："      rack (~> 2.2)"、"  sinatra!"
     */
    private static final Pattern REQUIREMENT_PATTERN = Pattern.compile("^(      |  )([^\\s!]+)");

    private static final FileFilter FILTER = new FileFilterBuilder()
            .addNames("Gemfile", "Gemfile.lock")
            .build();

    public RubyBundlerAnalyzer() {
    }

    @Override
    public String getName() {
        return "Ruby Bundler Analyzer";
    }

    @Override
    public AnalysisPhase getAnalysisPhase() {
        return AnalysisPhase.INFORMATION_COLLECTION;
    }

    @Override
    protected String getAnalyzerEnabledSettingKey() {
        return "analyzer.ruby.bundler.enabled";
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
        File file = dependency.getActualFile();
        // 有锁文件时只解析锁文件；只有 Gemfile 时保留原文件
        if (!LOCK_FILE.equals(file.getName())) {
            if (new File(file.getParentFile(), LOCK_FILE).isFile()) {
                engine.removeDependency(dependency);
            }
            return;
        }
        // The removal happens before reading, so an unreadable lock leaves neither the lock nor
        // any gems in the engine.
        engine.removeDependency(dependency);
        // gem 名称到版本、其依赖的 gem 名称
        Map<String, String> versions = new LinkedHashMap<>();
        Map<String, List<String>> requirements = new LinkedHashMap<>();
        List<String> direct = new ArrayList<>();
        try {
            String section = "";
            String current = null;
            for (String line : FileUtils.readLines(file, StandardCharsets.UTF_8)) {
                // A non-empty line without leading space is a section header, such as GEM or
                // DEPENDENCIES. Indented lines like "  remote:" then fall through without
                // matching.
                if (!line.isEmpty() && !line.startsWith(" ")) {
                    section = line.trim();
                    continue;
                }
                Matcher spec = SPEC_PATTERN.matcher(line);
                Matcher requirement = REQUIREMENT_PATTERN.matcher(line);
                // current carries over between GEM, PATH and GIT sections, so a requirement line
                // belongs to the last spec seen. A gem listed twice keeps the later version and
                // gets a fresh requirement list.
                if ("GEM".equals(section) || "PATH".equals(section) || "GIT".equals(section)) {
                    if (spec.find()) {
                        current = spec.group(1);
                        versions.put(current, spec.group(2));
                        requirements.put(current, new ArrayList<>());
                    } else if (current != null && line.startsWith("      ") && requirement.find()) {
                        requirements.get(current).add(requirement.group(2));
                    }
                } else if ("DEPENDENCIES".equals(section) && requirement.find()) {
                    direct.add(requirement.group(2));
                }
            }
        } catch (IOException e) {
            LOGGER.error("解析{}文件失败：{}", file.getAbsolutePath(), e.getMessage());
            engine.addErrLog(new ErrLog(getName(), dependency.getFilePath(), "analyzer_file_parse", "high", e.getMessage()));
            return;
        }
        // The root is named after the project folder and has the version "unknown".
        GradleNode root = new GradleNode("", file.getParentFile().getName(), "unknown", "rubygems");
        for (String name : direct) {
            addNode(root, name, versions, requirements, new HashSet<>());
        }
        engine.addDependencyTree(root);
        // All gems from the specs are added, including ones that no direct gem reaches.
        versions.forEach((name, version) -> engine.addDependency(new GemPackage(name, version).toDependency(dependency)));
    }

    /**
     * 按锁文件中的依赖关系添加子节点，已在当前路径上的 gem 不再展开
     */
    private static void addNode(GradleNode parent, String name, Map<String, String> versions,
                                Map<String, List<String>> requirements, Set<String> path) {
        // Names absent from the specs, such as platform-only entries, add no node.
        if (!versions.containsKey(name)) {
            return;
        }
        GradleNode node = new GradleNode("", name, versions.get(name), "rubygems");
        parent.addChildNode(node);
        // path holds the gems on the current branch. A gem already on it is added as a leaf but
        // not expanded, so a → b → a stops at the second a. Removing the gem afterwards lets it be
        // expanded again under other branches.
        if (path.add(name)) {
            for (String child : requirements.get(name)) {
                addNode(node, child, versions, requirements, path);
            }
            path.remove(name);
        }
    }
}
