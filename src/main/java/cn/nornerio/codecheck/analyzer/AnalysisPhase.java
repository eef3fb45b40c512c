/*
 * Lists the stages an analyzer can declare through getAnalysisPhase; AnalyzerService selects
 * analyzers by these values.
 */
package cn.nornerio.codecheck.analyzer;

public enum AnalysisPhase {
    INITIAL,
    PRE_INFORMATION_COLLECTION,
    INFORMATION_COLLECTION,
    INFORMATION_COLLECTION2,
    POST_INFORMATION_COLLECTION,
    PRE_IDENTIFIER_ANALYSIS,
    IDENTIFIER_ANALYSIS,
    POST_IDENTIFIER_ANALYSIS,
    PRE_FINDING_ANALYSIS,
    FINDING_ANALYSIS,
    FINDING_ANALYSIS_PHASE2,
    POST_FINDING_ANALYSIS,
    FINAL;
}
