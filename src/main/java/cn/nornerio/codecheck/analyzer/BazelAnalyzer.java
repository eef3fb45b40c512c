/*
 * Collects dependencies declared in Bazel WORKSPACE files. During preparation it reads every file
 * the engine already holds and sets a shared flag if any of them is blank or mentions a
 * cc_library, cc_test or cc_binary rule. Analysis then handles only WORKSPACE files, and only
 * while that flag is set. It runs a BazelDependencyParser through its steps and adds the resulting
 * libraries and tree to the engine. BUILD files pass the filter but are skipped during analysis.
 */
package cn.nornerio.codecheck.analyzer;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.codecheck.build.BazelDependencyParser;
import cn.nornerio.codecheck.utils.FileFilterBuilder;
import cn.nornerio.common.dependency.Dependency;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bazel parser.
 */
public class BazelAnalyzer extends AbstractFileTypeAnalyzer {

    /**
     * The logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(BazelAnalyzer.class);

    /**
     * The supported file names and extensions.
     */
    private static final FileFilter fileFilter = new FileFilterBuilder()
            .addNames("WORKSPACE", "BUILD")
            .addExtensions("BUILD").build();

    /**
     * Only ever set to true, so one matching file among all engine dependencies enables WORKSPACE
     * parsing for every later WORKSPACE file this instance analyzes.
     */
    private boolean bazelFileFound = false;

    @Override
    protected final FileFilter getFileFilter() {
        return fileFilter;
    }

    @Override
    protected final String getAnalyzerEnabledSettingKey() {
        return "analyzer.bazel.enabled";
    }

    @Override
    public String getName() {
        return "Bazel Package Analyzer";
    }

    @Override
    public AnalysisPhase getAnalysisPhase() {
        return AnalysisPhase.INFORMATION_COLLECTION;
    }

    @Override
    protected void prepareFileTypeAnalyzer(Engine engine) {
        // Every dependency's file is read, even after a match has already set the flag.
        Arrays.stream(engine.getDependencies()).forEach(dependency -> {
            if (hasBazelRules(dependency.getActualFile())) {
                bazelFileFound = true;
            }
        });
    }

    /**
     * Returns {@code true} if the specified file is blank or declares a
     * cc_library, cc_test or cc_binary rule.
     * @param file the file to inspect
     * @return whether the file is blank or declares a C/C++ rule
     */
    private static boolean hasBazelRules(File file) {
        try (FileInputStream in = new FileInputStream(file)) {
            String content = IOUtils.toString(new BufferedReader(new InputStreamReader(in)));
            String[] lines = content.split("\n");
            // Empty or whitespace-only content counts as a match, so an empty BUILD file alone is
            // enough to set the flag.
            if (StringUtils.isBlank(content)) {
                return true;
            }
            for (String line : lines) {
                line = line.trim();
                // This is a plain substring test, so a line such as "# cc_test" or
                // "my_cc_library(" also matches.
                if (line.contains("cc_library") || line.contains("cc_test") || line.contains("cc_binary")) {
                    return true;
                }
            }
        } catch (IOException e) {
            e.getMessage();
        }
        // Reached when no line matches or when the file cannot be read.
        return false;
    }

    @Override
    protected void analyzeDependency(Dependency dependency, Engine engine) {
        // The test is case-sensitive and applies to any path ending in BUILD, including names with
        // a .BUILD extension.
        if (dependency.getActualFilePath().endsWith("BUILD")) return;
        if (dependency.getActualFilePath().endsWith("WORKSPACE") && bazelFileFound) {
            BazelDependencyParser parser = new BazelDependencyParser(dependency);
            // The parser steps run in this order before its libraries and tree fields are read.
            parser.collectRuleBlocks();
            parser.parseRuleBlocks(parser.ruleBlocks);
            parser.collectLibraries();
            parser.buildTree();

            // Each library is turned into a Dependency built from the WORKSPACE dependency it came
            // from.
            parser.libraries.forEach(library -> engine.addDependency(library.toDependency(dependency)));
            // The tree can be null, and only a non-null tree is added to the engine.
            if (parser.tree != null) {
                engine.addDependencyTree(parser.tree);
            }
        }
    }
}
