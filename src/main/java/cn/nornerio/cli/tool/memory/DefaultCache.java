/*
 * List-backed Cache that reads a text file of paths, one per line, on construction and writes the
 * list back on store. Because put replaces the whole list, the list holds at most the latest path
 * after any put.
 */
package cn.nornerio.cli.tool.memory;

import cn.nornerio.model2.ScanParam;
import cn.nornerio.fileio.OutputUtils;

import java.io.File;
import java.util.List;
import java.util.Objects;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.io.FileUtils;

/**
 * 默认的缓存方式为：使用 List<String> 缓存文件名
 */
public class DefaultCache implements Cache{

    private final List<String> cache = Lists.newArrayList();
    private boolean onCache = false;
    private String cachePath = null;

    /**
     * load runs before onCache is copied, so the file is created or read whatever the flag says;
     * requireNonNull rejects a null ScanParam.
     */
    public DefaultCache(ScanParam scanParam){
        Objects.requireNonNull(scanParam);
        this.cachePath = scanParam.cache;
        load();
        onCache = scanParam.onCache;
    }

    @Override
    public void setCache(boolean isCache) {
        this.onCache = isCache;
    }

    @Override
    public boolean onCache() {
        return onCache;
    }

    @Override
    public void load() {
        Objects.requireNonNull(cachePath);
        File cacheFile = new File(cachePath);
        try {
            // A missing file is created empty and the list stays empty.
            if (!cacheFile.exists()){
                cacheFile.createNewFile();
            }else {
                List<String> readLines = FileUtils.readLines(cacheFile);
                if (OutputUtils.isNotEmpty(readLines)) {
                    cache.addAll(readLines);
                }
            }
        }catch (Exception e){
            // 忽略异常
        }
    }

    @Override
    public void store() {
        File cacheFile = new File(cachePath);
        try {
            // If the file is gone, this call only recreates it empty; the list is written on the
            // next store.
            if (!cacheFile.exists()){
                cacheFile.createNewFile();
            }else {
                FileUtils.writeLines(cacheFile, cache);
            }
        }catch (Exception e){
            // 忽略异常
        }

    }

    @Override
    public boolean contain(String filePath) {
        return cache.contains(filePath);
    }

    @Override
    public void put(String filePath) {
        // Clearing first keeps a single entry, so contain is true only for the last path put.
        cache.clear();
        cache.add(filePath);
    }

    @Override
    public void clear() {
        cache.clear();
    }

    @Override
    public boolean isNull() {
        if (cache.size() == 0)
            return true;
        return false;
    }
}
