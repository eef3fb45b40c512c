/*
 * Sends HTTP GET, DELETE, JSON POST and form-encoded POST and PUT requests, and returns the
 * response body as a string. Each public method builds its request and passes it to
 * executeHttpRequest, which calls execute up to three times while retry is enabled. execute gets a
 * client from getHttpClient, adds an "ip" header with the local address, reads the body and closes
 * the client. The httpClient field is the only state these steps share, so concurrent requests on
 * one instance would share and clear the same client.
 */
package cn.nornerio.toolkits;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContextBuilder;
import org.apache.http.conn.ssl.SSLContexts;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClientUtils {
    private static Logger logger = LoggerFactory.getLogger(HttpClientUtils.class);

    /**
     * execute sets this field, and closeHttpClient clears it after each completed read.
     * getHttpClient returns it while it is set, so a client left behind by a failed attempt is
     * reused by the retry.
     */
    private HttpClient httpClient = null;
    /**
     * With retry off, a failure is thrown after the first attempt.
     */
    private boolean enableRetry = true;

    /**
     * GET 请求
     *
     * @param url 请求路径
     * @return 请求结果
     */
    public String get(String url) throws Exception {
        HttpGet get = new HttpGet(url);
        return executeHttpRequest(url, get);
    }

    public String postJson(String url, String json) throws Exception {
        HttpPost post = new HttpPost(url);
        // The body is encoded as UTF-8 and sent with the content type application/json.
        StringEntity input = new StringEntity(json,"utf-8");
        input.setContentType("application/json");
        post.setEntity(input);
        return executeHttpRequest(url, post);
    }

    /**
     * Pairs split on "&" and then on their first "="; "a=b=c" sends value "b=c", "a=" an empty
     * value, and a pair without "=" throws ArrayIndexOutOfBoundsException.
     */
    public String post(String url, String parameters) throws Exception {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        String[] parms = parameters.split("&");
        for (int i = 0; i < parms.length; i++) {
            String[] temp = parms[i].split("=", 2);
            nameValuePairs.add(new BasicNameValuePair(temp[0], temp[1]));
        }
        return post(url, nameValuePairs);
    }

    /**
     * Pairs are sent in the map's iteration order.
     */
    public String post(String url, Map<String,String> parameters) throws Exception {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        Set<Map.Entry<String,String>> paras = parameters.entrySet();
        for(Map.Entry<String,String> parameter :paras){
            nameValuePairs.add(new BasicNameValuePair(parameter.getKey(),parameter.getValue()));
        }
        return post(url, nameValuePairs);
    }

    /**
     * Parses parameters the same way as post(String, String) and sends them as a form-encoded PUT
     * body.
     */
    public String put(String url, String parameters) throws Exception {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        String[] parms = parameters.split("&");
        for (int i = 0; i < parms.length; i++) {
            String[] temp = parms[i].split("=", 2);
            nameValuePairs.add(new BasicNameValuePair(temp[0], temp[1]));
        }
        return put(url, nameValuePairs);
    }

    public String delete(String url) throws Exception {
        HttpDelete delete = new HttpDelete(url);
        return executeHttpRequest(url, delete);
    }

    private String post(String url, List<NameValuePair> parameters) throws Exception {
        HttpPost post = new HttpPost(url);
        // Pairs are form-encoded in UTF-8, so spaces and reserved characters are escaped.
        post.setEntity(new UrlEncodedFormEntity(parameters,"UTF-8"));
        return executeHttpRequest(url, post);
    }

    private String put(String url, List<NameValuePair> parameters) throws Exception {
        HttpPut put = new HttpPut(url);
        put.setEntity(new UrlEncodedFormEntity(parameters,"UTF-8"));
        return executeHttpRequest(url, put);
    }

    private String executeHttpRequest(String url, HttpUriRequest request) throws Exception{
        String result = "";
        int i = 1;
        Exception httpException = null;
        boolean isFailed;
        // With retry on, attempts 1 and 2 fail and the check i++ < 3 passes at i=1 and i=2.
        // Attempt 3 fails at i=3 and the loop ends. So there are at most three attempts, and each
        // failure is followed by Utils.sleep(3), the last one included.
        do{
            try {
                result = execute(url, request);
                isFailed = false;
            } catch (Exception e) {
                logger.info("URL: " + url + "\n" + e.getMessage());
                httpException = e;
                isFailed = true;
                Utils.sleep(3);
            }
        }while (isFailed && isEnableRetry() && i++ < 3);
        if (isFailed) {
            // Only the exception from the last attempt is thrown; the earlier ones are only
            // logged.
            throw httpException;
        }else{
            return result;
        }
    }

    private String execute(String url, HttpUriRequest request) throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException, IOException {
        StringBuilder sb = new StringBuilder();
        String buffer;
        // The local address is looked up on every attempt and sent in a header named ip.
        String localIp = Utils.getLocalIp();

        this.httpClient = getHttpClient(url);
        request.addHeader("ip", localIp);
        HttpResponse response = httpClient.execute(request);
        int statusCode = response.getStatusLine().getStatusCode();
        HttpEntity entity = response.getEntity();
        // A response with no entity reads as an empty body instead of failing.
        BufferedReader br = new BufferedReader(new InputStreamReader(entity == null ? InputStream.nullInputStream() : entity.getContent()));
        // readLine drops the line breaks, so a multi-line body comes back as one line. The reader
        // decodes with the platform default charset.
        while ((buffer = br.readLine()) != null) {
            sb.append(buffer);
        }
        // A non-200 status is logged, but the body is still returned, so it does not count as a
        // failure and is not retried.
        if(200 != statusCode){
            logger.info(url);
            logger.info("Status Code: " + statusCode);
            logger.info("Response Content: " + sb.toString());
        }
        br.close();
        // Closing here means the next request builds a new client. If an exception is thrown
        // above, this step is skipped and the client stays in the field.
        closeHttpClient();
        return sb.toString();
    }

    public HttpClient getHttpClient(String site) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException{
        if(this.httpClient != null){
            return this.httpClient;
        }
        if(site.startsWith("http://")){
            return HttpClients.createDefault();
        }else {
            SSLContextBuilder builder = SSLContexts.custom();
            builder.loadTrustMaterial(null);
            SSLContext sslContext = builder.build();
            // 使用默认的主机名校验
            SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext);

            Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("https", sslsf).build();
            PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
            return HttpClients.custom()
                    .setConnectionManager(cm)
                    .build();
        }
    }

    public void closeHttpClient() {
        if (httpClient != null) {
            // Shuts down the client's connection manager and clears the field, so getHttpClient
            // builds a new client next time.
            httpClient.getConnectionManager().shutdown();
            this.httpClient = null;
        }
    }

    public boolean isEnableRetry() {
        return enableRetry;
    }

    public void setEnableRetry(boolean enableRetry) {
        this.enableRetry = enableRetry;
    }
}
