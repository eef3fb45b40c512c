/*
 * Reads Package.swift with CocoapodsDependencyParser's text parser. Each parsed package is
 * registered through DependencyFactory as a swift package whose source is the manifest dependency.
 * A tree rooted at the manifest's directory name is recorded when at least one package is found.
 */
package cn.nornerio.codecheck.analyzer;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.codecheck.utils.CocoapodsDependencyParser;
import cn.nornerio.codecheck.utils.DependencyFactory;
import cn.nornerio.codecheck.utils.FileFilterBuilder;
import cn.nornerio.common.data.nexus.GradleNode;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.utils.Utils;

import java.io.FileFilter;

/**
 * Swift Package Manager 分析器。
 */
public class SwiftPackageManagerAnalyzer extends AbstractFileTypeAnalyzer {

    private static final FileFilter FILTER = new FileFilterBuilder()
            .addNames("Package.swift", "Package.resolved")
            .build();

    public SwiftPackageManagerAnalyzer() {
    }

    @Override
    public String getName() {
        return "SWIFT Package Manager Analyzer";
    }

    @Override
    public AnalysisPhase getAnalysisPhase() {
        return AnalysisPhase.INFORMATION_COLLECTION;
    }

    @Override
    protected String getAnalyzerEnabledSettingKey() {
        return "analyzer.swift.package.manager.enabled";
    }

    @Override
    protected FileFilter getFileFilter() {
        return FILTER;
    }

    @Override
    protected void prepareFileTypeAnalyzer(Engine engine) {
    }

    /**
     * 读取 Package.swift 中的 .package 声明，项目目录名为树根；Package.resolved 不解析
     */
    @Override
    protected void analyzeDependency(Dependency dependency, Engine engine) {
        // Any other matched name, which here means Package.resolved, returns without touching the
        // engine.
        if (!"Package.swift".equals(dependency.getActualFile().getName())) {
            return;
        }
        String content = Utils.getFileContent(dependency.getActualFile());
        // An empty manifest adds neither packages nor a tree.
        if (Utils.isEmpty(content)) {
            return;
        }
        // The root has no version; the parser appends the found packages to it as children, in
        // place.
        GradleNode root = new GradleNode("", dependency.getActualFile().getParentFile().getName(), "", "cocoapods");
        CocoapodsDependencyParser.parseCocoapodsDependencies(content, root);
        for (GradleNode child : root.getChildren()) {
            DependencyFactory.registerPackage(engine, child.getArtifactId(), child.getVersion(), "swift", dependency);
        }
        if (Utils.isNotEmpty(root.getChildren())) {
            engine.addDependencyTree(root, false);
        }
    }
}
