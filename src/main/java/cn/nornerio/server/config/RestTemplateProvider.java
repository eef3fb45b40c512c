/*
 * Builds one RestTemplate on first use and returns that same instance on every later call, and the
 * synchronized method stops two concurrent first calls from each building one. The template sends
 * requests through a pooled Apache HttpClient and writes and reads bodies with the string, form,
 * JSON and XML converters, tried in that order.
 */
package cn.nornerio.server.config;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHeader;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.http.converter.xml.MappingJackson2XmlHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public final class RestTemplateProvider {
  /**
   * Stays null until the first build call, and build never replaces it once it is set.
   */
  private static RestTemplate cachedTemplate;

  public static synchronized RestTemplate build() {
    if (null == cachedTemplate) {
      final List<HttpMessageConverter<?>> converters = new ArrayList<>();
      // The first converter that accepts a body wins, so strings go out as UTF-8 text,
      // MultiValueMap bodies as form data and other objects as JSON.
      converters.add(new StringHttpMessageConverter(StandardCharsets.UTF_8));
      converters.add(new FormHttpMessageConverter());
      converters.add(new MappingJackson2HttpMessageConverter());
      // XML comes after JSON, so it is reached only for bodies or media types that the earlier
      // converters refuse.
      converters.add(new MappingJackson2XmlHttpMessageConverter());

      // Pooled connections live for at most 5000000 seconds, given here as the pool's time to
      // live.
      final PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(5000000L, TimeUnit.SECONDS);
      connectionManager.setMaxTotal(1000);
      // The per-route limit equals the total, so requests to a single host may take all 1000
      // pooled connections.
      connectionManager.setDefaultMaxPerRoute(1000);

      final ArrayList<Header> headers = new ArrayList<>();
      headers.add(new BasicHeader("Connection", "keep-alive"));
      final CloseableHttpClient httpClient = HttpClientBuilder.create().
          setConnectionManager(connectionManager).
          setDefaultHeaders(headers).
          setRetryHandler(new DefaultHttpRequestRetryHandler(3, true)).
          setKeepAliveStrategy(new DefaultConnectionKeepAliveStrategy()).
          build();
      final HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory(httpClient);
      // These three timeouts are in milliseconds.
      requestFactory.setConnectTimeout(5000000);
      requestFactory.setReadTimeout(5000000);
      requestFactory.setConnectionRequestTimeout(5000000);
      // Request bodies are streamed to the connection and not held in memory first.
      requestFactory.setBufferRequestBody(false);
      final RestTemplate restTemplate = new RestTemplate(requestFactory);
      // Replaces the template's default converter list with the four above.
      restTemplate.setMessageConverters(converters);
      cachedTemplate = restTemplate;
    }
    return cachedTemplate;
  }
}
