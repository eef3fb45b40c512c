package cn.nornerio.codecheck.analyzer;

import java.io.File;

/**
 * 按文件过滤的分析器：Engine 扫描时只保留至少被一个此类分析器接受的文件。
 */
public interface FilterableAnalyzer extends Analyzer {

    /**
     * 判断分析器是否处理该文件
     *
     * @param pathname 文件
     * @return 接受时为 true
     */
    boolean accept(File pathname);
}
