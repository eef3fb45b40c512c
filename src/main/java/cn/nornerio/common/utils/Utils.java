package cn.nornerio.common.utils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通用工具类：判空、读文件、网络连通性检测
 */
public final class Utils {
    private static final Logger LOGGER = LoggerFactory.getLogger(Utils.class);

    // 网络检测的连接/读取超时，毫秒
    private static final int TIMEOUT = 5000;

    private Utils() {
    }

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isNotEmpty(Object[] array) {
        return !isEmpty(array);
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNotEmpty(Map<?, ?> map) {
        return !isEmpty(map);
    }

    /**
     * 以 UTF-8 读取文件全部内容，文件为空或读取失败时返回空串
     *
     * @param file 文件
     * @return 文件内容
     */
    public static String getFileContent(File file) {
        if (file == null) {
            return "";
        }
        try {
            return org.apache.commons.io.FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.warn("读取文件{}失败：{}", file.getAbsolutePath(), e.getMessage());
            return "";
        }
    }

    /**
     * 地址可访问（响应码 2xx/3xx）时返回 true
     *
     * @param url 地址
     * @return 是否连通
     */
    public static boolean hasNetWork(String url) {
        int code = getConnectResponseCode(url);
        return code >= 200 && code < 400;
    }

    /**
     * 以 GET 请求地址并返回 HTTP 响应码，地址无效或连接失败时返回 -1
     *
     * @param url 地址
     * @return 响应码
     */
    public static int getConnectResponseCode(String url) {
        if (isEmpty(url)) {
            return -1;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url.trim()).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            return connection.getResponseCode();
        } catch (IOException | ClassCastException e) {
            LOGGER.debug("连接{}失败：{}", url, e.getMessage());
            return -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
