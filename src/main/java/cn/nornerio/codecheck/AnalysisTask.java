/*
 * Runs one analyzer against one dependency as a Callable task. An analyzer that is a
 * FilterableAnalyzer first decides, through accept, whether the dependency's actual file is
 * analyzed, and the dependency is skipped when it has no path or file. Any failure from analyze is
 * caught, added to the caller-supplied exceptions list and recorded as an ErrLog on the engine. As
 * a result call() itself does not throw and returns null, so callers read outcomes only from the
 * dependency, the engine and that list.
 */
package cn.nornerio.codecheck;

import cn.nornerio.codecheck.analyzer.Analyzer;
import cn.nornerio.codecheck.analyzer.FilterableAnalyzer;
import cn.nornerio.codecheck.exception.AnalysisException;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.exception.InsufficientMemoryException;
import cn.nornerio.common.nornerio.model.ErrLog;
import cn.nornerio.common.utils.Utils;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import javax.annotation.concurrent.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 引擎分析任务
 */
@ThreadSafe
public class AnalysisTask implements Callable<Void> {

    /**
     * The Logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(AnalysisTask.class);

    /**
     * The analyzer to use.
     */
    private final Analyzer analyzer;

    /**
     * The dependency to analyze.
     */
    private final Dependency dependency;

    /**
     * The engine to use when executing.
     */
    private final Engine engine;

    /**
     * Exceptions list
     */
    private final List<Throwable> exceptions;

    /**
     * Constructs an AnalysisTask object.
     * @param analyzer the analyzer to use
     * @param dependency the dependency to analyze
     * @param engine the engine
     * @param exceptions a collection to write any exceptions to
     */
    public AnalysisTask(Analyzer analyzer, Dependency dependency, Engine engine,
            final List<Throwable> exceptions) {
        this.analyzer = analyzer;
        this.dependency = dependency;
        this.engine = engine;
        this.exceptions = exceptions;
    }

    /**
     * Executes dependency analysis.
     *
     * @return <code>null</code>
     */
    @Override
    public Void call() {
        // Analyzers that are not filterable always run; only the filter branch below can turn this
        // off.
        boolean analyze = true;
        if (analyzer instanceof FilterableAnalyzer) {
            final FilterableAnalyzer fa = (FilterableAnalyzer) analyzer;
            // With no path or no resolvable file, analysis is skipped rather than passing null to
            // accept.
            if (Utils.isEmpty(dependency.getActualFilePath())) {
                analyze = false;
            } else {
                final File f = dependency.getActualFile();
                if (f == null) {
                    analyze = false;
                } else {
                    analyze = fa.accept(f);
                }
            }
        }
        if (analyze) {
            LOGGER.debug("开始分析{} ({})", dependency.getActualFilePath(), analyzer.getName());
            try {
                analyzer.analyze(dependency, engine);
            } catch (InsufficientMemoryException ex) {
                LOGGER.warn("解析 '{}'({})时发生错误.", dependency.getActualFilePath(), analyzer.getName());
                LOGGER.debug("", ex);
                exceptions.add(ex);
                engine.addErrLog(new ErrLog(analyzer.getName(), dependency.getFileName(), "analyzer_file_parse", "high", ex.getMessage(), "InsufficientMemoryException"));
            } catch (AnalysisException ex) {
                LOGGER.warn("解析 '{}'({})时发生错误.", dependency.getActualFilePath(), analyzer.getName());
                LOGGER.debug("", ex);
                exceptions.add(ex);
                engine.addErrLog(new ErrLog(analyzer.getName(), dependency.getFileName(), "analyzer_file_parse", "high", ex.getMessage()));
            } catch (Throwable ex) {
                LOGGER.warn("分析'{}' ({})时发生意外错误：{}", dependency.getActualFilePath(), analyzer.getName(), ex.getMessage());
                LOGGER.error("", ex);
                exceptions.add(ex);
                engine.addErrLog(new ErrLog(analyzer.getName(), dependency.getFileName(), "analyzer_file_parse", "high", ex.getMessage()));
            }
        }
        return null;
    }
}
