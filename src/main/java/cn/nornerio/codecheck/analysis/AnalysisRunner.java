/*
 * Holds a single AnalyzerExecution reference fixed at construction; the class runs nothing itself
 * and only exposes that execution plus a static logger.
 */
package cn.nornerio.codecheck.analysis;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 单个分析器一次执行的包装，Engine 通过 execution 访问执行上下文。
 */
public class AnalysisRunner {

    public static final Logger LOGGER = LoggerFactory.getLogger(AnalysisRunner.class);

    public final AnalyzerExecution execution;

    public AnalysisRunner(AnalyzerExecution execution) {
        this.execution = execution;
    }
}
