/*
 * Process-wide holder of the active Cache and, in disk-backed mode, of the ehcache manager and the
 * XML text it was built from. EhCacheProvider or FileWrapper fills it, and the daemon thread then
 * calls store and shutdown on a timer. Shutdown closes the manager, copies the live data and index
 * files to their backups, and rebuilds the manager and cache from the saved XML, all under the
 * shared fair lock that MyEhCache also takes.
 */
package cn.nornerio.cli.tool.memory;

import cn.nornerio.model2.EhCacheFileOperation;

import java.io.ByteArrayInputStream;
import java.io.File;

import net.sf.ehcache.CacheManager;

public class CacheHolder {

    private Cache cache;
    private String cacheName;
    private String diskPath;
    private CacheManager cacheManager;
    private String context;
    private MySingleLock mySingleLock = MySingleLock.getInstance();

    public Cache getCache(){
        return cache;
    }

    /**
     * cacheName and diskPath are null in list mode; shutdown reads them only when a manager is
     * set.
     */
    public void setCache(Cache cache ,String cacheName ,String diskPath ){
        this.cache = cache;
        this.cacheName = cacheName;
        this.diskPath = diskPath;
    }

    public CacheManager getCacheManager() {
        return cacheManager;
    }

    public void setCacheManager(CacheManager cacheManager , String context) {
        this.cacheManager = cacheManager;
        this.context = context;
    }

    public void store(){
        if (cache == null){
            return;
        }
        cache.store();
    }

    public void shutdown(){
        // With no manager, as in list mode, there is nothing to restart.
        if (cacheManager == null){
            return;
        }
        // The shared lock is held across the whole restart, so no put or contain runs against a
        // closed manager; it is released even when the restart fails.
        mySingleLock.cacheLock();
        try {
            cacheManager.shutdown();
            backUpDataAndIndexFile();
            // Building from the same XML text keeps the same cache name and disk store path.
            CacheManager cacheManager = CacheManager.create(new ByteArrayInputStream(context.getBytes()));
            setCacheManager(cacheManager,context);
            net.sf.ehcache.Cache ehcache = cacheManager.getCache(cacheName);
            MyEhCache cache = new MyEhCache(ehcache);
            setCache(cache,cacheName,diskPath);
        } finally {
            mySingleLock.cacheUnlock();
        }
    }

    private void backUpDataAndIndexFile(){

        // For example, diskPath /data/scanner and cache name breakpoint give
        // /data/scanner/breakpoint.
        String diskPath = this.diskPath + File.separator + cacheName;

        EhCacheFileOperation ehCacheFileOperation = new EhCacheFileOperation(diskPath);
        EhCacheFileOperation.copyFile(ehCacheFileOperation.dataPath, ehCacheFileOperation.dataBakPath);
        EhCacheFileOperation.copyFile(ehCacheFileOperation.indexPath, ehCacheFileOperation.indexBakPath);

    }

    private CacheHolder(){

    }
    private final static CacheHolder cacheHolder = new CacheHolder();
    public static CacheHolder getInstance(){
        return cacheHolder;
    }

}
