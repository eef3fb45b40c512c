/*
 * Static helpers that pause the current thread in whole seconds and look up this host's address.
 * Neither throws: each falls back instead of failing.
 */
package cn.nornerio.toolkits;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通用工具类
 */
public final class Utils {
    private static final Logger LOGGER = LoggerFactory.getLogger(Utils.class);

    private Utils() {
    }

    /**
     * 休眠指定秒数，被中断时恢复中断标记后返回
     *
     * @param seconds 秒数
     */
    public static void sleep(int seconds) {
        try {
            TimeUnit.SECONDS.sleep(seconds);
        } catch (InterruptedException e) {
            // Catching InterruptedException clears the flag, so setting it again keeps the
            // interruption visible to callers.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 获取本机IP，无法解析时返回 127.0.0.1
     */
    public static String getLocalIp() {
        try {
            // Returns the textual address that the local host name resolves to.
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            LOGGER.warn("获取本机IP失败：{}", e.getMessage());
            return "127.0.0.1";
        }
    }
}
