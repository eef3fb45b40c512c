/*
 * Reads NuGet packages.config files. It passes each package element's id and version to
 * NuspecAnalyzer.addNugetDependency, along with the file's full text and this analyzer's name. The
 * XML is parsed through NuspecAnalyzer.readDocument. Parse failures are logged and stored as error
 * logs keyed by file name. The packages.config dependency itself is left in the engine.
 */
package cn.nornerio.codecheck.analyzer.sub;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.codecheck.analyzer.AbstractFileTypeAnalyzer;
import cn.nornerio.codecheck.analyzer.AnalysisPhase;
import cn.nornerio.codecheck.analyzer.NuspecAnalyzer;
import cn.nornerio.codecheck.utils.FileFilterBuilder;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.nornerio.model.ErrLog;
import cn.nornerio.common.utils.Utils;

import java.io.FileFilter;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * NuGet packages.config 分析器。
 */
public class NugetconfAnalyzer extends AbstractFileTypeAnalyzer {

    private static final Logger LOGGER = LoggerFactory.getLogger(NugetconfAnalyzer.class);

    private static final FileFilter FILTER = new FileFilterBuilder()
            .addNames("packages.config")
            .build();

    public NugetconfAnalyzer() {
    }

    @Override
    public String getName() {
        return "Nugetconf Analyzer";
    }

    @Override
    public AnalysisPhase getAnalysisPhase() {
        return AnalysisPhase.INFORMATION_COLLECTION;
    }

    @Override
    protected String getAnalyzerEnabledSettingKey() {
        return "analyzer.nugetconf.enabled";
    }

    @Override
    protected FileFilter getFileFilter() {
        return FILTER;
    }

    @Override
    protected void prepareFileTypeAnalyzer(Engine engine) {
    }

    /**
     * 读取 packages 下每个 package 的 id 和 version
     */
    @Override
    protected void analyzeDependency(Dependency dependency, Engine engine) {
        try {
            Document document = NuspecAnalyzer.readDocument(dependency.getActualFile());
            // The raw text is read separately from the parsed document, so every package call
            // receives the original content as well as its attributes.
            String content = Utils.getFileContent(dependency.getActualFile());
            // Only direct package children of the root element are read. A missing id or version
            // attribute is passed on as null.
            for (Element pkg : document.getRootElement().elements("package")) {
                NuspecAnalyzer.addNugetDependency(engine, dependency, content, pkg.attributeValue("id"), pkg.attributeValue("version"), getName());
            }
        } catch (DocumentException | SAXException e) {
            LOGGER.error("解析{}失败：{}", dependency.getActualFilePath(), e.getMessage());
            // This error log records the file name, while the other analyzers record the file
            // path.
            engine.addErrLog(new ErrLog(getName(), dependency.getFileName(), "analyzer_file_parse", "high", e.getMessage()));
        }
    }
}
