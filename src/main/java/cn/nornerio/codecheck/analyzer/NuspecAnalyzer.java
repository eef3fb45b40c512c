/*
 * Reads a .nuspec through NuspecDependencyParser into a tree whose root stands for the package and
 * whose children are its declared packages. Each child is added to the engine as a direct nuget
 * dependency, and the tree is recorded when it has children. Two static helpers are public for
 * other manifest readers: readDocument configures a dom4j SAXReader before reading, and
 * addNugetDependency builds a nuget Dependency tied to a manifest and passes it to
 * DependencyFactory.
 */
package cn.nornerio.codecheck.analyzer;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.codecheck.utils.DependencyFactory;
import cn.nornerio.codecheck.utils.FileFilterBuilder;
import cn.nornerio.codecheck.utils.NuspecDependencyParser;
import cn.nornerio.common.data.nexus.GradleNode;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.nornerio.model.ErrLog;
import cn.nornerio.common.utils.Utils;

import java.io.File;
import java.io.FileFilter;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * NuGet .nuspec 分析器。
 */
public class NuspecAnalyzer extends AbstractFileTypeAnalyzer {

    private static final Logger LOGGER = LoggerFactory.getLogger(NuspecAnalyzer.class);

    private static final FileFilter FILTER = new FileFilterBuilder()
            .addExtensions("nuspec")
            .build();

    public NuspecAnalyzer() {
    }

    @Override
    public String getName() {
        return "Nuspec Analyzer";
    }

    @Override
    public AnalysisPhase getAnalysisPhase() {
        return AnalysisPhase.INFORMATION_COLLECTION;
    }

    @Override
    protected String getAnalyzerEnabledSettingKey() {
        return "analyzer.nuspec.enabled";
    }

    @Override
    protected FileFilter getFileFilter() {
        return FILTER;
    }

    @Override
    protected void prepareFileTypeAnalyzer(Engine engine) {
    }

    /**
     * 包自身为树根，dependencies 中声明的包为子节点
     */
    @Override
    protected void analyzeDependency(Dependency dependency, Engine engine) {
        GradleNode root = NuspecDependencyParser.parseNuspecFile(dependency.getActualFile());
        // A null root means the parse failed. The error is recorded as an ErrLog keyed by file
        // name, and nothing is added.
        if (root == null) {
            engine.addErrLog(new ErrLog(getName(), dependency.getFileName(), "analyzer_file_parse", "high", "nuspec解析失败"));
            return;
        }
        // The whole file content is read once and attached to every child's detail record.
        String content = Utils.getFileContent(dependency.getActualFile());
        for (GradleNode child : root.getChildren()) {
            // Failures inside addNugetDependency are recorded under this analyzer's name, and the
            // loop carries on with the next child.
            addNugetDependency(engine, dependency, content, child.getArtifactId(), child.getVersion(), getName());
        }
        // A nuspec without declared packages adds no dependency and no tree.
        if (Utils.isNotEmpty(root.getChildren())) {
            engine.addDependencyTree(root, false);
        }
    }

    /**
     * 读取 XML 声明文件（.csproj、packages.config），不加载外部实体
     */
    public static Document readDocument(File file) throws DocumentException, SAXException {
        // The features are set before read so they apply to this parse. Each call creates its own
        // reader, so parser state is not shared between files.
        SAXReader saxReader = new SAXReader();
        saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return saxReader.read(file);
    }

    /**
     * 以声明文件为来源，向引擎添加一个 nuget 包
     *
     * @param engine   引擎
     * @param manifest 声明文件（.nuspec、.csproj、packages.config）
     * @param content  声明文件内容
     * @param name     包名
     * @param version  版本
     * @param analyzer 分析器名称，记录错误日志用
     */
    public static void addNugetDependency(Engine engine, Dependency manifest, String content, String name, String version, String analyzer) {
        // Every package is labelled direct with compile scope and takes the manifest's depth and
        // path. Any exception from construction or DependencyFactory is caught here, so one bad
        // entry does not stop the caller's loop; it is logged and recorded under the analyzer name
        // given.
        try {
            Dependency dependency = new Dependency("nuget", manifest.getActualFilePath(), manifest.getFilePath(),
                    manifest.getFileName(), name, version, true);
            dependency.setDepExtDetail("直接依赖", manifest.getDepth(), "compile", "file", manifest.getFilePath(),
                    manifest.getFilePath(), content, "\"" + name + "\"", "dependency", false);
            DependencyFactory.processDependency(dependency, engine);
        } catch (Exception e) {
            LOGGER.error("{} 中的依赖 {} 添加失败，原因：{}", manifest.getFilePath(), name, e.getMessage());
            engine.addErrLog(new ErrLog(analyzer, manifest.getFileName(), "analyzer_file_parse", "high", e.getMessage()));
        }
    }
}
