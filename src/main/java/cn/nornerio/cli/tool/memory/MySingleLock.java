/*
 * Eager singleton around one fair reentrant lock shared by CacheHolder and MyEhCache. Fairness
 * grants the lock to the longest waiter, and reentrancy lets a thread that holds it lock again.
 */
package cn.nornerio.cli.tool.memory;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MySingleLock {
    private MySingleLock(){}

    private static MySingleLock mySingleLock = new MySingleLock();

    public static MySingleLock getInstance(){
        return mySingleLock;
    }

    private Lock cacheLock = new ReentrantLock( true);

    public Lock getCacheLock() {
        return cacheLock;
    }

    public void cacheLock(){
        cacheLock.lock();
    }

    public void cacheUnlock(){
        cacheLock.unlock();
    }
}
