/*
 * Background loop that every five minutes flushes the held cache and then restarts it through
 * CacheHolder.
 */
package cn.nornerio.cli.tool.memory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CliDaemonRunnable implements Runnable{
    private static final Logger log = LoggerFactory.getLogger(CliDaemonRunnable.class);
    private CacheHolder cacheHolder;

    public CliDaemonRunnable(){
        this.cacheHolder = CacheHolder.getInstance();
    }

    @Override
    public void run() {
        log.info("缓存守护程序线程启动");
        while (true){
            try {
                Thread.sleep(300000); // 5分钟
                cacheHolder.store();
                cacheHolder.shutdown();
            } catch (InterruptedException e) {
                // An interrupt is only logged and the loop goes on, so this thread runs until the
                // process ends.
                log.error(e.getMessage());
                log.debug(e.getMessage(),e);
            }
        }
    }
}
