package cn.nornerio.codecheck.analyzer;

/**
 * 按文件类型分析的分析器。
 */
public interface FileTypeAnalyzer extends FilterableAnalyzer {
}
