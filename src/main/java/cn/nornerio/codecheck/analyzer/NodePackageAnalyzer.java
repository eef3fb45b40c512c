package cn.nornerio.codecheck.analyzer;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.codecheck.utils.FileFilterBuilder;
import cn.nornerio.common.dependency.Dependency;

import java.io.File;
import java.io.FileFilter;

import javax.json.JsonObject;

/**
 * Node.js 包分析器：package.json 及锁文件。
 */
public class NodePackageAnalyzer extends AbstractFileTypeAnalyzer {

    private static final FileFilter FILTER = new FileFilterBuilder()
            .addNames("package.json", "package-lock.json", "npm-shrinkwrap.json", "yarn.lock")
            .build();

    public NodePackageAnalyzer() {
    }

    @Override
    public String getName() {
        return "Node.js Package Analyzer";
    }

    @Override
    public AnalysisPhase getAnalysisPhase() {
        return AnalysisPhase.PRE_INFORMATION_COLLECTION;
    }

    @Override
    protected String getAnalyzerEnabledSettingKey() {
        return "analyzer.node.package.enabled";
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
    }

    /**
     * 将一个模块的 dependencies 结果转为依赖和依赖树，由 engine.getSpecialHandler() 的处理器调用。
     *
     * @param dependencies 模块的依赖结果
     * @param osTemp       模块下临时目录
     * @param targetDir    项目基础目录
     * @param name         模块（配置文件）名称
     * @param engine       引擎
     */
    public void processDependencies(JsonObject dependencies, File osTemp, File targetDir, String name, Engine engine) {
    }

    /**
     * Jenkins 来源的依赖处理，由 JenkinsHandler 调用。
     *
     * @param engine    引擎
     * @param cloneDir  代码目录
     * @param resultDir 结果目录
     * @param cfgFile   配置文件名称
     */
    public void processJenkinsDependencies(Engine engine, File cloneDir, File resultDir, String cfgFile) {
    }
}
