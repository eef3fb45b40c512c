/*
 * Turns clib manifests into dependency components during the information-collection phase. Files
 * named clib.json or package.json pass the filter, and a package.json goes on only if it is judged
 * to be a clib manifest. Each accepted file gets a ClibManifestParser run through parse,
 * collectDependencies and buildTree in that order. Every collected component then becomes an
 * engine dependency built from the manifest, and the tree is added when a root exists.
 */
package cn.nornerio.codecheck.analyzer;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.codecheck.cmake.ClibManifestParser;
import cn.nornerio.codecheck.utils.FileFilterBuilder;
import cn.nornerio.codecheck.utils.PackageJsonChecker;
import cn.nornerio.common.dependency.Dependency;

import java.io.FileFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClibAnalyzer extends AbstractFileTypeAnalyzer {

    private static final Logger LOGGER = LoggerFactory.getLogger(ClibAnalyzer.class);
    private static final FileFilter manifestFilter = new FileFilterBuilder().addNames("clib.json", "package.json").build();

    @Override
    protected final FileFilter getFileFilter() {
        return manifestFilter;
    }

    @Override
    protected final String getAnalyzerEnabledSettingKey() {
        return "analyzer.clib.enabled";
    }

    @Override
    public String getName() {
        return "Clib Package Analyzer";
    }

    @Override
    public AnalysisPhase getAnalysisPhase() {
        return AnalysisPhase.INFORMATION_COLLECTION;
    }

    @Override
    protected void prepareFileTypeAnalyzer(Engine engine) {
    }

    /**
     * 提取依赖
     */
    @Override
    protected void analyzeDependency(Dependency dependency, Engine engine) {
        if(dependency.getActualFilePath().endsWith("package.json")) {
            // isClibPackageJson is true for a clib package.json (development, src or repo keys, or
            // C sources as dependencies). Any other package.json, such as a Node project's, is
            // skipped with no components.
            if(!PackageJsonChecker.isClibPackageJson(dependency.getActualFile())) return;       //如果不是clib的package.json（如node项目），就不进行依赖提取
        }
        // A fresh parser is made for each manifest, so no parsing state carries from one file to
        // the next.
        ClibManifestParser parser = new ClibManifestParser(dependency);
        parser.parse();
        parser.collectDependencies();
        parser.buildTree();

        parser.dependencies.forEach(component-> engine.addDependency(component.buildDependency(dependency)));
        // When rootNode is null, only the flat components added on the line above reach the
        // engine.
        if (parser.rootNode != null) {
            engine.addDependencyTree(parser.rootNode);
        }
    }
}
