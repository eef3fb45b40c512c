/*
 * Detects known JavaScript libraries in .js files using a retire.js vulnerability repository. It
 * records the library name, version and vulnerabilities on the file's own dependency.
 * prepareFileTypeAnalyzer loads the repository once from the classpath resource named in the
 * settings. analyzeDependency then collects matches by file name and by file content. When the
 * resource is missing, the repository stays null and every file is passed over.
 */
package cn.nornerio.codecheck.analyzer.sub;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.codecheck.analyzer.AbstractFileTypeAnalyzer;
import cn.nornerio.codecheck.analyzer.AnalysisPhase;
import cn.nornerio.codecheck.utils.FileFilterBuilder;
import cn.nornerio.codecheck.exception.InitException;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.dependency.Vulnerability;
import cn.nornerio.common.utils.Utils;

import com.h3xstream.retirejs.repo.JsLibraryResult;
import com.h3xstream.retirejs.repo.JsVulnerability;
import com.h3xstream.retirejs.repo.VulnerabilitiesRepository;
import com.h3xstream.retirejs.repo.VulnerabilitiesRepositoryLoader;

import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * retire.js 脚本文件漏洞分析器。
 */
public class RetireJsAnalyzer extends AbstractFileTypeAnalyzer {

    private static final Logger LOGGER = LoggerFactory.getLogger(RetireJsAnalyzer.class);

    /**
     * retire.js 存储库，配置的文件不存在时为 null，不做匹配
     */
    private VulnerabilitiesRepository repository;

    private static final FileFilter FILTER = new FileFilterBuilder()
            .addExtensions("js")
            .build();

    public RetireJsAnalyzer() {
    }

    @Override
    public String getName() {
        return "RetireJS Analyzer";
    }

    @Override
    public AnalysisPhase getAnalysisPhase() {
        return AnalysisPhase.FINDING_ANALYSIS;
    }

    @Override
    protected String getAnalyzerEnabledSettingKey() {
        return "analyzer.retirejs.enabled";
    }

    @Override
    protected FileFilter getFileFilter() {
        return FILTER;
    }

    @Override
    protected void prepareFileTypeAnalyzer(Engine engine) {
        // Class.getResourceAsStream returns null for a missing resource. That case only leaves the
        // repository unset.
        try (InputStream in = getClass().getResourceAsStream(settings.getRetireNpmFile())) {
            if (in != null) {
                repository = new VulnerabilitiesRepositoryLoader().loadFromInputStream(in);
            }
        } catch (IOException | JSONException e) {
            setEnabled(false);
            throw new InitException("初始化RetireJS存储库失败", e);
        }
    }

    /**
     * 按文件名和文件内容匹配 retire.js 存储库中的库，命中时记录库名、版本和该版本的漏洞
     */
    @Override
    protected void analyzeDependency(Dependency dependency, Engine engine) {
        if (repository == null) {
            return;
        }
        // Name matches and content matches are concatenated without merging, so one library found
        // both ways appears twice in results.
        List<JsLibraryResult> results = new ArrayList<>(repository.findByFilename(dependency.getActualFile().getName()));
        results.addAll(repository.findByFileContent(Utils.getFileContent(dependency.getActualFile())));
        // Each result pairs one library with one vulnerability. Name and version are overwritten
        // for each result, so the last result decides what the dependency is called.
        for (JsLibraryResult result : results) {
            dependency.setName(result.getLibrary().getName());
            dependency.setVersion(result.getDetectedVersion());
            JsVulnerability jsVulnerability = result.getVuln();
            List<String> cves = jsVulnerability.getIdentifiers().get("CVE");
            List<String> summaries = jsVulnerability.getIdentifiers().get("summary");
            // The names are every CVE id when there is any. Otherwise the name is the first
            // summary, and failing that "Vulnerability in " plus the library name, such as
            // "Vulnerability in jquery".
            List<String> names = Utils.isNotEmpty(cves) ? cves
                    : List.of(Utils.isNotEmpty(summaries) ? summaries.get(0) : "Vulnerability in " + result.getLibrary().getName());
            for (String name : names) {
                Vulnerability vulnerability = new Vulnerability();
                vulnerability.setName(name);
                vulnerability.setSource(Vulnerability.Source.RETIREJS);
                vulnerability.setUnscoredSeverity(jsVulnerability.getSeverity());
                // Every info entry becomes a reference on each vulnerability built from this
                // result.
                jsVulnerability.getInfo().forEach(info -> vulnerability.addReference("info", "info", info));
                dependency.addVulnerability(vulnerability);
            }
            LOGGER.debug("{} 匹配到 {}:{}", dependency.getActualFilePath(), result.getLibrary().getName(), result.getDetectedVersion());
        }
    }
}
