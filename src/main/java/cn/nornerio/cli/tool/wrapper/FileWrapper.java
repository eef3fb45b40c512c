/*
 * Prepares a scan. It checks that the scan path exists, places scanner.lock and scanner.cache in
 * the path's canonical parent directory, and installs either the list cache or the ehcache-backed
 * cache into CacheHolder. It also offers a non-blocking lock on the lock file.
 */
package cn.nornerio.cli.tool.wrapper;

import cn.nornerio.error.ParseException;
import cn.nornerio.model2.ScanParam;
import cn.nornerio.cli.tool.memory.CacheHolder;
import cn.nornerio.cli.tool.memory.DefaultCache;
import cn.nornerio.cli.tool.memory.EhCacheProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import lombok.SneakyThrows;

public class FileWrapper {

    private final String LOCK_NAME = "scanner.lock";
    private final String CACHE_NAME = "scanner.cache";
    private final String FILE_SEPARATOR = File.separator;
    private ScanParam scanParam;

    @SneakyThrows
    public FileWrapper(ScanParam scanParam) {
        this.scanParam = scanParam;
        try {
            // Any failure, including a missing scan path, surfaces as ParseException with the
            // original message.
            populateScanParam();
        } catch (Exception e) {
            throw new ParseException(e.getMessage());
        }
    }

    /**
     * For /data/in.txt both files land in /data. A bare name such as in.txt has no parent, so they
     * go under the absolute path of in.txt itself, as if it were a directory.
     */
    public void populateScanParam(){
        File file = checkFileExist(scanParam.scanPath);
        String realPath = getRealPath(file);
        scanParam.lock = realPath + FILE_SEPARATOR + LOCK_NAME;
        scanParam.cache = realPath + FILE_SEPARATOR + CACHE_NAME;
    }

    public void holdCache() {
        holdCache(DefaultCache.class);
    }

    public <T> void holdCache(Class<T> cache) {
        // The choice is by simple name, ignoring case, so any other class selects the ehcache
        // route.
        if (cache.getSimpleName().equalsIgnoreCase("DefaultCache")) {
            // List mode passes no cache name or disk path and sets no manager.
            CacheHolder.getInstance().setCache(new DefaultCache(scanParam), null, null);
        } else {
            EhCacheProvider ehCacheProvider = new EhCacheProvider();
            try {
                ehCacheProvider.holdCache(scanParam.cache);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * tryLock returns null when another process holds the lock. The file stays open, so the lock
     * lasts until its channel closes.
     */
    @SneakyThrows
    public FileLock getFileLock() {
        //初始化
        RandomAccessFile randomFile = new RandomAccessFile(new File(scanParam.lock), "rw");
        //获取通道
        FileChannel fileChannel = randomFile.getChannel();
        //尝试性获取锁
        return fileChannel.tryLock();
    }

    private String getRealPath(File file) {
        File parentFile = file.getParentFile();
        if (parentFile == null) return file.getAbsolutePath();

        String realPath;
        try {
            realPath = parentFile.getCanonicalPath();
        } catch (IOException e) {
            // If canonicalising fails, the absolute, non-normalised path is used instead.
            realPath = parentFile.getAbsolutePath();
        }

        return realPath;
    }

    @SneakyThrows
    private File checkFileExist(String scanPath) {
        File file = new File(scanPath);
        if (!file.exists()) {
            // The exception carries no message, so the ParseException built from it has a null
            // message.
            throw new FileNotFoundException();
        }
        return file;
    }
}
