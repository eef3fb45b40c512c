/*
 * Every pluggable analyzer implements this contract. AnalyzerService finds implementations through
 * ServiceLoader and selects them by the phase getAnalysisPhase returns.
 */
package cn.nornerio.codecheck.analyzer;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.vo.Settings;

public interface Analyzer {
    void analyze(Dependency dependency, Engine engine);

    String getName();

    AnalysisPhase getAnalysisPhase();

    void initialize(Settings settings);

    void prepare(Engine engine);

    void close();

    boolean supportsParallelProcessing();

    boolean isEnabled();

    void setEnabled(boolean value);
}
