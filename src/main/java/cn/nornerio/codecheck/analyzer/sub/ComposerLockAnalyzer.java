/*
 * Turns a composer.lock file into php component dependencies. The engine passes each matching file
 * to analyzeDependency, which first removes the lock file's own dependency from the engine. It
 * then parses the file with ComposerLockParser and creates one component per coordinate. Each
 * component goes through DependencyFactory and is tagged as a direct dependency listed under
 * "packages". Read and parse failures are logged and stored as an error log rather than thrown.
 */
package cn.nornerio.codecheck.analyzer.sub;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.codecheck.analyzer.AbstractFileTypeAnalyzer;
import cn.nornerio.codecheck.analyzer.AnalysisPhase;
import cn.nornerio.codecheck.utils.FileFilterBuilder;
import cn.nornerio.codecheck.composer.ComposerLockException;
import cn.nornerio.codecheck.composer.ComposerLockParser;
import cn.nornerio.codecheck.composer.Coordinate;
import cn.nornerio.codecheck.utils.DependencyFactory;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.nornerio.model.ErrLog;
import cn.nornerio.common.utils.Utils;

import com.github.packageurl.MalformedPackageURLException;

import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PHP composer.lock 分析器。
 */
public class ComposerLockAnalyzer extends AbstractFileTypeAnalyzer {

    private static final Logger LOGGER = LoggerFactory.getLogger(ComposerLockAnalyzer.class);

    /**
     * Only files named exactly composer.lock reach analyzeDependency.
     */
    private static final FileFilter FILTER = new FileFilterBuilder()
            .addNames("composer.lock")
            .build();

    public ComposerLockAnalyzer() {
    }

    @Override
    public String getName() {
        return "Composer.lock analyzer";
    }

    @Override
    public AnalysisPhase getAnalysisPhase() {
        return AnalysisPhase.INFORMATION_COLLECTION;
    }

    @Override
    protected String getAnalyzerEnabledSettingKey() {
        return "analyzer.composer.lock.enabled";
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
        // 已由 Php package Analyzer 从锁文件解析出的组件不再解析
        if (Utils.isNotEmpty(dependency.getName())) {
            return;
        }
        // The removal happens before parsing. If parsing later fails, the lock file is gone from
        // the engine and no components replace it.
        engine.removeDependency(dependency);
        try (InputStream in = Files.newInputStream(dependency.getActualFile().toPath())) {
            ComposerLockParser parser = new ComposerLockParser(in);
            // process must run before coordinates is read, because it fills the list that the loop
            // walks.
            parser.process();
            for (Coordinate coordinate : parser.coordinates) {
                // The package name joins group and artifact with a slash. For example, group
                // "symfony" and artifact "console" give "symfony/console".
                String name = coordinate.group + "/" + coordinate.artifact;
                Dependency component = new Dependency("php", dependency.getActualFilePath(), dependency.getFilePath(),
                        dependency.getFileName(), name, coordinate.version, true);
                DependencyFactory.processDependency(component, engine);
                // The detail is set only after processDependency, so it can use the depth that
                // call produced. The quoted-name text, such as "\"symfony/console\":", and the
                // "packages" key are stored alongside the file path.
                component.setDepExtDetail("直接依赖", component.getDepth(), null, "file", dependency.getFilePath(),
                        dependency.getFilePath(), null, String.format("\"%s\":", name), "packages", false);
            }
        } catch (IOException | ComposerLockException | MalformedPackageURLException e) {
            // A failure ends the loop part way through. Components added before it stay in the
            // engine, and the remaining coordinates are skipped.
            LOGGER.error("解析{}文件失败：{}", dependency.getActualFilePath(), e.getMessage());
            engine.addErrLog(new ErrLog(getName(), dependency.getFilePath(), "analyzer_file_parse", "high", e.getMessage()));
        }
    }
}
