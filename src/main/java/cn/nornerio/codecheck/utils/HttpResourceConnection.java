package cn.nornerio.codecheck.utils;

import cn.nornerio.common.vo.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 获取远程资源的 HTTP 连接，关闭时断开连接
 */
public class HttpResourceConnection implements AutoCloseable {

    private static final Logger LOGGER = LoggerFactory.getLogger(HttpResourceConnection.class);

    /**
     * 默认连接超时时间（毫秒）
     */
    private static final int DEFAULT_CONNECT_TIMEOUT = 10000;

    /**
     * 默认读取超时时间（毫秒）
     */
    private static final int DEFAULT_READ_TIMEOUT = 60000;

    /**
     * 最多跟随的重定向次数
     */
    private static final int MAX_REDIRECTS = 5;

    private final Settings settings;

    /**
     * 为 true 时只访问内部资源，不经过代理
     */
    private final boolean internalOnly;

    private HttpURLConnection connection;

    /**
     * @param settings 配置信息
     * @param internalOnly 是否只访问内部资源（不使用代理）
     */
    public HttpResourceConnection(Settings settings, boolean internalOnly) {
        this.settings = settings;
        this.internalOnly = internalOnly;
    }

    /**
     * 获取指定地址的资源流，跟随重定向；响应码不是200时抛出异常
     *
     * @param url 资源地址
     * @return 资源的输入流，关闭本连接后不可再读
     * @throws IOException 连接或读取失败
     */
    public InputStream fetch(URL url) throws IOException {
        close();
        URL current = url;
        for (int redirects = 0; ; redirects++) {
            connection = openConnection(current);
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                return connection.getInputStream();
            }
            String location = connection.getHeaderField("Location");
            boolean redirect = code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP
                    || code == HttpURLConnection.HTTP_SEE_OTHER || code == 307 || code == 308;
            close();
            if (!redirect || StringUtils.isEmpty(location) || redirects >= MAX_REDIRECTS) {
                throw new IOException(String.format("获取资源 %s 失败，响应码：%d", current, code));
            }
            current = new URL(current, location);
            LOGGER.debug("资源 {} 重定向到 {}", url, current);
        }
    }

    private HttpURLConnection openConnection(URL url) throws IOException {
        URLConnection conn;
        Proxy proxy = internalOnly ? null : createProxy();
        conn = proxy == null ? url.openConnection() : url.openConnection(proxy);
        if (!(conn instanceof HttpURLConnection)) {
            throw new IOException("不支持的资源协议：" + url);
        }
        HttpURLConnection http = (HttpURLConnection) conn;
        http.setConnectTimeout(getInt("connection.timeout", DEFAULT_CONNECT_TIMEOUT));
        http.setReadTimeout(getInt("connection.read.timeout", DEFAULT_READ_TIMEOUT));
        http.setInstanceFollowRedirects(false);
        if (proxy != null) {
            String username = settings.getString("proxy.username", null);
            if (StringUtils.isNotEmpty(username)) {
                String password = settings.getString("proxy.password", "");
                String token = Base64.encodeBase64String((username + ":" + password).getBytes(StandardCharsets.UTF_8));
                http.setRequestProperty("Proxy-Authorization", "Basic " + token);
            }
        }
        return http;
    }

    /**
     * 根据 proxy.server 与 proxy.port 创建代理，未配置时返回 null
     */
    private Proxy createProxy() {
        String server = settings.getString("proxy.server", null);
        if (StringUtils.isBlank(server)) {
            return null;
        }
        int port = getInt("proxy.port", 80);
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(server.trim(), port));
    }

    private int getInt(String key, int defaultValue) {
        String value = settings.getString(key, null);
        if (StringUtils.isBlank(value)) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            LOGGER.warn("配置项 {} 的值 {} 不是整数，使用默认值 {}", key, value, defaultValue);
            return defaultValue;
        }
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
