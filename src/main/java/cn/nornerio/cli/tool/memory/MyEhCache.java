/*
 * Cache backed by an ehcache instance, with each file path used as both key and value. Reads,
 * writes and flushes take the shared MySingleLock so they do not overlap a CacheHolder restart.
 * load and clear do nothing, and caching starts switched on.
 */
package cn.nornerio.cli.tool.memory;

import cn.nornerio.fileio.OutputUtils;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

public class MyEhCache implements Cache{

    private Ehcache ehcache;
    private boolean onCache;
    private MySingleLock mySingleLock;


    public MyEhCache(Ehcache ehcache){
        onCache = true;
        this.ehcache = ehcache;
        mySingleLock = MySingleLock.getInstance();
    }

    @Override
    public void setCache(boolean isCache) {
         this.onCache = isCache;
    }

    @Override
    public boolean onCache() {
        return this.onCache;
    }

    @Override
    public void load() {
    }

    @Override
    public void store() {
        mySingleLock.cacheLock();
        try {
            // Flushes to the disk store only when OutputUtils.isNotEmpty accepts the key list.
            if (OutputUtils.isNotEmpty(ehcache.getKeys())){
                ehcache.flush();
            }
        } finally {
            mySingleLock.cacheUnlock();
        }
    }

    @Override
    public boolean contain(String filePath) {
        boolean isExist;
        Element element;
        mySingleLock.cacheLock();
        try {
            element = ehcache.get(filePath);
        } finally {
            mySingleLock.cacheUnlock();
        }
        // Any stored element counts as present, whatever its value.
        if (element == null){
            isExist = false;
        }else {
            isExist = true;
        }
        return isExist;
    }

    @Override
    public void put(String filePath) {
        // Without an ehcache, put is skipped.
        if (ehcache == null){
            return;
        }
        mySingleLock.cacheLock();
        try {
            Element element = new Element(filePath, filePath);
            ehcache.put(element);
        } finally {
            mySingleLock.cacheUnlock();
        }
    }

    @Override
    public void clear() {
    }

    @Override
    public boolean isNull() {
        // Uses the element count ehcache reports and answers true only at zero.
        if (ehcache.getSize() == 0){
            return true;
        }else {
            return false;
        }
    }

}
