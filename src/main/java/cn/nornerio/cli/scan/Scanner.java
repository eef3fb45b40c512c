/*
 * Declares a scan-then-read contract: one scan call driven by a ScanParam, after which the outcome
 * is pulled through two getters, one flat and one keyed by group string.
 */
package cn.nornerio.cli.scan;

import cn.nornerio.model.cli.ScanResult;
import cn.nornerio.model2.ScanParam;

import java.util.List;
import java.util.Map;

public interface Scanner {

    /**
     * Fills either the flat results or the grouped results, which are read afterwards through the
     * getters.
     */
    void scan(ScanParam scanParam);

    /**
     * 检测结果
     */
    List<ScanResult> getResults();

    /**
     * 根据GA分组的结果
     */
    Map<String, List<ScanResult>> getResultsByGroup();
}
