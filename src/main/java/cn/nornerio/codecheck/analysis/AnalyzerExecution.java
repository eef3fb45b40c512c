/*
 * Runs one analyzer over every dependency the engine currently holds, turning each into an
 * AnalysisTask that writes into the shared exceptions list. Work runs either on the caller's
 * thread or on a fixed pool sized to the smaller of the task count and the processor count.
 * shouldRun decides which pass an analyzer belongs to. Failures reported through futures go into
 * the same synchronized list, so callers read exceptions after execute returns.
 */
package cn.nornerio.codecheck.analysis;

import cn.nornerio.codecheck.AnalysisTask;
import cn.nornerio.codecheck.Engine;
import cn.nornerio.codecheck.analyzer.AnalysisPhase;
import cn.nornerio.codecheck.analyzer.Analyzer;
import cn.nornerio.codecheck.exception.AnalyzerInterruptedException;
import cn.nornerio.common.dependency.Dependency;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 分析器的执行上下文：分析器、引擎、前后置处理注册表和执行中收集的异常。
 */
public class AnalyzerExecution {

    public static final Logger LOGGER = LoggerFactory.getLogger(AnalyzerExecution.class);

    public final Analyzer analyzer;

    public final Engine engine;

    public final AnalyzerRegistry registry = AnalyzerRegistry.getInstance();

    /**
     * 执行中收集的异常，多线程写入
     */
    public final List<Throwable> exceptions = Collections.synchronizedList(new ArrayList<>());

    public AnalyzerExecution(Analyzer analyzer, Engine engine) {
        this.analyzer = analyzer;
        this.engine = engine;
    }

    /**
     * 收集阶段（true）只执行 INITIAL 阶段，处理阶段（false）执行其余所有阶段。
     *
     * @param collectionPass 是否为收集阶段
     * @param phase          分析器所属阶段
     * @return 是否执行
     */
    public static boolean shouldRun(boolean collectionPass, AnalysisPhase phase) {
        // Example: an INITIAL analyzer runs only when collectionPass is true (true == true); any
        // other phase runs only when it is false (false == false).
        return collectionPass == (phase == AnalysisPhase.INITIAL);
    }

    public String getAnalyzerName() {
        return analyzer.getName();
    }

    /**
     * 对当前依赖列表的快照逐个执行 AnalysisTask；支持并行的分析器使用独立线程池，全部完成后返回。
     */
    public void execute() {
        // The tasks are fixed from this one array; the loop never asks the engine again during
        // this call.
        final Dependency[] dependencies = engine.getDependencies();
        final List<AnalysisTask> tasks = new ArrayList<>(dependencies.length);
        for (Dependency dependency : dependencies) {
            tasks.add(new AnalysisTask(analyzer, dependency, engine, exceptions));
        }
        // With no dependencies there is nothing to run, so no thread pool is created.
        if (tasks.isEmpty()) {
            return;
        }
        // A single task, or an analyzer that refuses parallel work, runs inline; an unchecked
        // exception from call() then leaves execute directly instead of being added to exceptions.
        if (!analyzer.supportsParallelProcessing() || tasks.size() == 1) {
            for (AnalysisTask task : tasks) {
                task.call();
            }
            return;
        }
        // 每次执行单独建池：分析器内部还会向 ThreadPools 的共享池提交任务，共用会互相等待
        final int threads = Math.min(tasks.size(), Runtime.getRuntime().availableProcessors());
        // Example: 10 tasks on 4 processors gives 4 threads, and 3 tasks gives 3. '%' is stripped
        // from the name because the builder treats the string as a format pattern whose %d is the
        // thread number. Daemon threads keep a leftover pool from holding the JVM open.
        final ExecutorService executor = Executors.newFixedThreadPool(threads, new ThreadFactoryBuilder()
                .setNameFormat("analyzer-" + getAnalyzerName().replace("%", "") + "-%d")
                .setDaemon(true)
                .build());
        try {
            // invokeAll blocks until every task has finished or failed, so each future is already
            // complete when read.
            final List<Future<Void>> results = executor.invokeAll(tasks);
            for (Future<Void> result : results) {
                try {
                    result.get();
                } catch (ExecutionException ex) {
                    LOGGER.error("{} 执行分析任务失败：{}", getAnalyzerName(), ex.getCause().getMessage());
                    // A task failure is logged and kept rather than rethrown, so the remaining
                    // futures are still checked.
                    exceptions.add(ex.getCause());
                }
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag before converting to the unchecked
            // AnalyzerInterruptedException, so callers higher up can still see it.
            Thread.currentThread().interrupt();
            throw new AnalyzerInterruptedException(getAnalyzerName() + " 分析被中断");
        } finally {
            // Runs on every path, including interruption, so each execute call releases its own
            // pool.
            executor.shutdownNow();
        }
    }
}
