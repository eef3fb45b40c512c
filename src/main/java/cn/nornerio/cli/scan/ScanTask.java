/*
 * Shared base for scanners: subclasses fill results or resultsByGroup in doScan, and callers read
 * them back through the getters after scan returns. Both containers are created once per instance
 * and scan does not reset them, so a second scan on the same instance adds to the earlier results.
 */
package cn.nornerio.cli.scan;

import cn.nornerio.cli.tool.memory.Cache;
import cn.nornerio.cli.tool.memory.CacheHolder;
import cn.nornerio.cli.tool.memory.MyEhCache;
import cn.nornerio.cli.tool.wrapper.FileWrapper;
import cn.nornerio.error.ParseException;
import cn.nornerio.model.cli.ScanResult;
import cn.nornerio.model2.ScanParam;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.commons.compress.utils.Lists;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Template for all scanners: scan() sets up the cache when asked, runs doScan, and turns any
 * exception into ParseException carrying only the message.
 */
public abstract class ScanTask implements Scanner {

    protected final Logger log = LoggerFactory.getLogger(ScanTask.class);

    /**
     * 检测结果
     */
    public List<ScanResult> results = Lists.newArrayList();

    @Override
    public final List<ScanResult> getResults() {
        return results;
    }

    /**
     * 按GA分组的检测结果
     */
    protected Map<String, List<ScanResult>> resultsByGroup = Maps.newHashMap();

    @Override
    public final Map<String, List<ScanResult>> getResultsByGroup() {
        return resultsByGroup;
    }

    /**
     * Stays null unless shouldUseCache returned true during a scan; doScan receives it as is, and
     * FileCollector treats null as having no cache.
     */
    private Cache cache;

    @SneakyThrows
    @Override
    public final void scan(ScanParam scanParam) {
        FileWrapper fileWrapper = new FileWrapper(scanParam);
        try {
            if (shouldUseCache(scanParam)) {
                fileWrapper.holdCache(MyEhCache.class);
                // doScan gets whatever the CacheHolder singleton holds after holdCache has been
                // called with MyEhCache.
                this.cache = CacheHolder.getInstance().getCache();
            }
            doScan(scanParam, cache);
            // The logged count falls back to the number of groups when the flat list is empty; for
            // example, 0 results and 3 GA groups logs 3.
            log.info("待检测的文件数量共计:{}个", results.size() == 0 ? resultsByGroup.size() : results.size());
        } catch (Exception e) {
            throw new ParseException(e.getMessage());
        }
    }

    /**
     * 由参数决定是否使用缓存
     */
    protected boolean shouldUseCache(ScanParam scanParam) {
        return scanParam.onCache;
    }

    protected abstract void doScan(ScanParam scanParam, Cache cache);

}
