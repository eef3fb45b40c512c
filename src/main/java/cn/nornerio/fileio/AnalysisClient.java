/*
 * Sends scan data to a remote analysis service over HTTP POST and, when asked, writes the reports
 * that come back. submitScan wraps processJson and the serialized config into one JSON text. If
 * partitioning is on and that text is over 25600 UTF-8 bytes, it is cut into chunks posted in
 * order under one requestId; otherwise it goes in a single post. postPartition sends each piece as
 * multipart text with a token header and returns the parsed reply, throwing on a non-200 code or a
 * status of "0". sendDependencyJson is a separate plain JSON post that returns the raw body.
 */
package cn.nornerio.fileio;

import cn.nornerio.common.PomParseConfig;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnalysisClient {
    private static final Logger LOGGER = LoggerFactory.getLogger(AnalysisClient.class);

    /**
     * Checked exceptions, including the generic one thrown on a non-200 reply, reach the caller
     * undeclared through SneakyThrows.
     */
    @SneakyThrows
    public static String sendDependencyJson(String url, String dependencyJson, String
            cliParam) {

        // Starts as an empty request so the finally block can call releaseConnection even if
        // client creation throws.
        HttpPost post = new HttpPost();
        try {
            CloseableHttpClient client = HttpClients.createDefault();
            post = new HttpPost(url);
            // 7200000 ms is two hours for both the connect and the socket timeout.
            RequestConfig requestConfig = RequestConfig.custom()
                    .setSocketTimeout(7200000).setConnectTimeout
                            (7200000).build();
            post.setConfig(requestConfig);
            post.setHeader("Content-Type", ContentType.APPLICATION_JSON.getMimeType());
            //json方式
            Map<String, Object> jsonMap = Maps.newHashMap();
            jsonMap.put("dependencyJson", dependencyJson);
            jsonMap.put("cliParam", cliParam);
            StringEntity stringEntity = new StringEntity(JSON.toJSONString(jsonMap),
                    ContentType.create("application/json", "utf-8"));
            post.setEntity(stringEntity);
            CloseableHttpResponse response = client.execute(post);
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new Exception("请求响应错误，响应码=" + response.getStatusLine().getStatusCode());
            }
            return EntityUtils.toString(response.getEntity(), "utf-8");
        } finally {
            post.releaseConnection();
        }
    }


    /**
     * Only the reply to the last post is kept, and when retrunCheckReport is set its
     * data.vulReport and data.licenseReport are written out through OutputUtils.
     */
    public static void submitScan(PomParseConfig pomParseConfig, String processJson) {

        JSONObject jsonObject = new JSONObject();
        // Clearing the parser keeps it out of the fastjson output, since null fields are omitted
        // by default; this also changes the caller's config object.
        pomParseConfig.setCliParser(null);
        String pomParseData = JSON.toJSONString(pomParseConfig);
        // processJson is spliced in as raw text, so it must already be valid JSON for the body to
        // parse.
        String requestBodyStr = "{\"processJson\":" + processJson + ",\"pomParseConfig\":" + pomParseData + "}";
        int byteLength = requestBodyStr.getBytes(StandardCharsets.UTF_8).length;
        // The threshold is checked in UTF-8 bytes, but splitByLength below cuts by char count.
        if (pomParseConfig.isDataPartition() && byteLength > 25600) {
            //分批发送请求报文

            String requestId = IdGenerator.buildId(pomParseConfig.getFilePath());
            // All chunks share this requestId header.
            String[] strings = splitByLength(requestBodyStr, 25600);
            for (int i = 0; i < strings.length; i++) {
                String string = strings[i];
                // Only the final chunk is flagged "partitioned"; each earlier one is flagged
                // "partitioning".
                if (i == strings.length - 1) {
                    jsonObject = postPartition(pomParseConfig, string, "partitioned", requestId);
                    LOGGER.info("requestBodyStr is partition end");
                } else {
                    LOGGER.info("requestBodyStr is being partition");
                    jsonObject = postPartition(pomParseConfig, string, "partitioning", requestId);
                }
            }
        } else {
            //一次性发送请求报文
            jsonObject = postPartition(pomParseConfig, requestBodyStr, "no_partition", "");
        }
        if (pomParseConfig.isRetrunCheckReport()) {
            //输出报告
            OutputUtils.writeReports(jsonObject.getJSONObject("data").getString("vulReport"), jsonObject.getJSONObject("data").getString("licenseReport"));
        }
    }

    /**
     * Builds a fresh client per call and closes it in finally, so each chunk uses its own
     * connection.
     */
    @SneakyThrows
    private static JSONObject postPartition(PomParseConfig pomParseConfig, String requestJsonStr, String
            dataPartitionFlag,
                                            String requestId) {

        CloseableHttpClient client = null;
        try {
            RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(7200000).setConnectTimeout(7200000).build();
            client = HttpClients.createDefault();
            MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.
                    create();
            // RFC6532 mode lets part headers carry UTF-8 text.
            multipartEntityBuilder.setMode(HttpMultipartMode.RFC6532);
            RequestHeader header = new RequestHeader();
            header.name = "Authorization";
            // The token is sent in the Authorization header with the prefix "BASIC-API:".
            header.value = "BASIC-API:" + pomParseConfig.getToken();

            multipartEntityBuilder.addTextBody("jsonStr", new String(requestJsonStr.getBytes("UTF-8"), StandardCharsets.UTF_8), ContentType.create("text/plain", Charset.forName("UTF-8")));
            multipartEntityBuilder.addTextBody("dataPartitionFlag", new String(dataPartitionFlag.getBytes("UTF-8"), StandardCharsets.UTF_8), ContentType.create("text/plain", Charset.forName("UTF-8")));
            HttpEntity reqEntity = multipartEntityBuilder.build();
            String portalHttpUrl = pomParseConfig.getPortalIp() + "/sca/jenkins/analyze";
            if (!portalHttpUrl.startsWith("http")) {
                portalHttpUrl = "http://" + portalHttpUrl;
            }
            HttpPost httpPost = new HttpPost(portalHttpUrl);
            LOGGER.info("portal请求地址：{}", portalHttpUrl);
            BasicHttpContext httpContext = new BasicHttpContext();
            httpPost.addHeader(header);
            httpPost.addHeader("requestId", requestId);
            httpPost.setEntity(reqEntity);
            httpPost.setConfig(requestConfig);
            CloseableHttpResponse response = client.execute(httpPost, httpContext);

            LOGGER.info("portal网站响应码:{}", response.getStatusLine().getStatusCode());
            if (HttpStatus.SC_OK != response.getStatusLine().getStatusCode()) {
                throw new Exception("请求地址：" + portalHttpUrl + " 响应码：" + response
                        .getStatusLine().getStatusCode());
            }
            String res = EntityUtils.toString(response.getEntity(), "utf-8");
            JSONObject jsonResult = JSON.parseObject(res);
            // A 200 reply can still be an error: a status field of "0" raises an exception
            // carrying the reply's msg.
            if ("0".equals(jsonResult.getString("status"))) {
                throw new Exception("请求地址：" + portalHttpUrl + " 返回错误信息："+ jsonResult.getString("msg"));
            }
            return jsonResult;
        } finally {
            if (client != null) {
                client.close();
            }
        }
    }

    /**
     * Returns null for null input. For example, 60000 chars with length 25600 gives num 3 and
     * pieces [0,25600), [25600,51200) and [51200,60000).
     */
    private static String[] splitByLength(String str, int length) {
        if (null == str) {
            return null;
        }
        int len = str.length();
        // Input exactly length chars long skips this check but still yields one piece, because num
        // is 1.
        if (len < length) {
            return new String[]{str};
        }
        int num = len % length == 0 ? len / length : len / length + 1;
        String[] strArr = new String[num];

        for (int i = 0; i < num; i++) {
            // The last piece ends at len, so a short remainder is kept.
            strArr[i] = str.substring(i * length, (i == num - 1) ? len : (i + 1) * length);
        }
        return strArr;
    }
}
