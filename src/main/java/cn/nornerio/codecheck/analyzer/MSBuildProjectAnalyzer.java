/*
 * Reads SDK-style MSBuild project files as XML and passes each PackageReference to
 * NuspecAnalyzer.addNugetDependency together with the parsed name, version and raw file text. Only
 * ItemGroup elements directly under the root are searched, so references nested deeper are not
 * found. Malformed XML is logged and recorded as an ErrLog.
 */
package cn.nornerio.codecheck.analyzer;

import cn.nornerio.codecheck.Engine;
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
 * MSBuild 项目文件分析器：.csproj 和 .vbproj。
 */
public class MSBuildProjectAnalyzer extends AbstractFileTypeAnalyzer {

    private static final Logger LOGGER = LoggerFactory.getLogger(MSBuildProjectAnalyzer.class);

    private static final FileFilter FILTER = new FileFilterBuilder()
            .addExtensions("csproj", "vbproj")
            .build();

    public MSBuildProjectAnalyzer() {
    }

    @Override
    public String getName() {
        return "MSBuild Project Analyzer";
    }

    @Override
    public AnalysisPhase getAnalysisPhase() {
        return AnalysisPhase.INFORMATION_COLLECTION;
    }

    @Override
    protected String getAnalyzerEnabledSettingKey() {
        return "analyzer.msbuild.enabled";
    }

    @Override
    protected FileFilter getFileFilter() {
        return FILTER;
    }

    @Override
    protected void prepareFileTypeAnalyzer(Engine engine) {
    }

    /**
     * 读取 ItemGroup 下的 PackageReference：包名取 Include，版本取 Version 属性或子元素
     */
    @Override
    protected void analyzeDependency(Dependency dependency, Engine engine) {
        try {
            Document document = NuspecAnalyzer.readDocument(dependency.getActualFile());
            // The file is read twice, once as a DOM for navigation and once as plain text that
            // goes with every reference.
            String content = Utils.getFileContent(dependency.getActualFile());
            for (Element itemGroup : document.getRootElement().elements("ItemGroup")) {
                for (Element reference : itemGroup.elements("PackageReference")) {
                    // The Version attribute wins; for <PackageReference
                    // Include="X"><Version>1.0</Version></PackageReference> the child text 1.0 is
                    // used, and with neither the version stays null.
                    String version = reference.attributeValue("Version");
                    if (version == null) {
                        version = reference.elementTextTrim("Version");
                    }
                    // Include is passed as read, so a reference without an Include attribute
                    // arrives with a null name.
                    NuspecAnalyzer.addNugetDependency(engine, dependency, content, reference.attributeValue("Include"), version, getName());
                }
            }
        } catch (DocumentException | SAXException e) {
            // Only XML parse errors are caught here; any other exception leaves this method.
            LOGGER.error("解析{}失败：{}", dependency.getActualFilePath(), e.getMessage());
            engine.addErrLog(new ErrLog(getName(), dependency.getFileName(), "analyzer_file_parse", "high", e.getMessage()));
        }
    }
}
