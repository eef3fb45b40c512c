/*
 * Holds at most one HttpURLConnection. fetch disconnects any earlier one, opens a new one with
 * 10-second connect and 60-second read timeouts, and returns its body only for status 200. close
 * disconnects and clears the field, so calling it again does nothing, and try-with-resources can
 * manage the instance.
 */
package cn.nornerio.codecheck.utils;

import cn.nornerio.common.vo.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 获取远程资源的 HTTP 连接，关闭时断开连接
 */
public class HttpResourceConnection implements AutoCloseable {

    /**
     * 连接超时时间（毫秒）
     */
    private static final int CONNECT_TIMEOUT = 10000;

    /**
     * 读取超时时间（毫秒）
     */
    private static final int READ_TIMEOUT = 60000;

    private HttpURLConnection connection;

    /**
     * @param settings 配置信息
     * @param internalOnly 是否只访问内部资源
     */
    public HttpResourceConnection(Settings settings, boolean internalOnly) {
    }

    /**
     * 获取指定地址的资源流；响应码不是200时抛出异常
     *
     * @param url 资源地址
     * @return 资源的输入流，关闭本连接后不可再读
     * @throws IOException 连接或读取失败
     */
    public InputStream fetch(URL url) throws IOException {
        // A stream returned by the previous fetch stops being readable once this disconnects it.
        close();
        connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        // getResponseCode sends the request, so the timeouts apply here; any other status, such as
        // 404, disconnects before throwing.
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            close();
            throw new IOException(String.format("获取资源 %s 失败，响应码：%d", url, code));
        }
        return connection.getInputStream();
    }

    /**
     * 断开当前连接
     */
    @Override
    public void close() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }
}
