/*
 * Reads a build.sbt and reports its library dependencies and the project itself to the engine.
 * SbtFileParser scans the file's lines with two patterns: plain % dependencies every time, and %%
 * ones only when scalaVersion is set. It then builds a root node for the project. Every collected
 * entry, plus the root, is added as a dependency, and the root's tree is registered when it has
 * children. Any failure is logged and rethrown as AnalysisException.
 */
package cn.nornerio.codecheck.analyzer;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.codecheck.exception.AnalysisException;
import cn.nornerio.codecheck.gradle.MavenDependencyBuilder;
import cn.nornerio.codecheck.gradle.SbtFileParser;
import cn.nornerio.codecheck.utils.FileFilterBuilder;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.utils.Utils;

import java.io.FileFilter;
import java.nio.charset.Charset;

import javax.annotation.concurrent.ThreadSafe;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 解析 sbt 依赖.
 *
 */
@ThreadSafe
public class ScalaSbtAnalyzer extends AbstractFileTypeAnalyzer {

    /**
     * The logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ScalaSbtAnalyzer.class);

    /**
     * 项目文件过滤器
     */
    private final static FileFilter sbtFileFilter = new FileFilterBuilder()
            .addNames("build.sbt")
            .build();

    @Override
    public String getName() {
        return "Scala Sbt Analyzer";
    }

    @Override
    public AnalysisPhase getAnalysisPhase() {
        return AnalysisPhase.INFORMATION_COLLECTION;
    }

    @Override
    protected final String getAnalyzerEnabledSettingKey() {
        return "analyzer.scala.sbt.enabled";
    }

    @Override
    protected final FileFilter getFileFilter() {
        return sbtFileFilter;
    }

    @Override
    protected void prepareFileTypeAnalyzer(Engine engine) {

    }

    @SneakyThrows
    @Override
    protected void analyzeDependency(Dependency dependency, Engine engine) {
        try {
            // The file is read with the platform default charset.
            SbtFileParser fileParser = new SbtFileParser(FileUtils.readLines(dependency.getActualFile(), Charset.defaultCharset()));
            // Matches three %-separated tokens such as "org.slf4j" % "slf4j-api" % "1.7.36"; the
            // empty second argument means no Scala version is passed.
            fileParser.parseDependencies("\\S*\\s*%\\s*\\S*\\s*%\\s*\\S*", "");
            String scalaVersion = fileParser.getValue("scalaVersion");
            //存在 scalaVersion 时再解析 %% 形式的依赖
            if(StringUtils.isNotEmpty(scalaVersion)) {
                // The %% form, such as "org.typelevel" %% "cats-core" % "2.9.0", is parsed with
                // the scalaVersion value where the first call passed an empty string.
                fileParser.parseDependencies("\\S*\\s*%%\\s*\\S*\\s*%\\s*\\S*", scalaVersion);
            }
            // Must run before the checks below, which read rootNode.
            fileParser.buildRootNode();
            // A null root skips both the project entry and the tree registration.
            if(fileParser.rootNode != null)
                fileParser.dependencies.add(new MavenDependencyBuilder(fileParser.rootNode.getGroupId(),
                        fileParser.rootNode.getArtifactId(),
                        fileParser.rootNode.getVersion()));
            // Entries are added in list order: the % matches, then the %% matches, then the root.
            fileParser.dependencies.forEach(d -> engine.addDependency(d.toDependency(dependency)));
            if(fileParser.rootNode != null && Utils.isNotEmpty(fileParser.rootNode.getChildren()))
                engine.addDependencyTree(fileParser.rootNode);
        }catch (Exception e) {
            LOGGER.error("{} 文件解析失败，原因：{}",dependency.getActualFilePath(),e.getMessage());
            // Only the cause's message text is carried into the new exception.
            throw new AnalysisException(e.getMessage());
        }
    }
}
