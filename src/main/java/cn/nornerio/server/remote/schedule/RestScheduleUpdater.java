/*
 * Reports an app's progress by posting appUuid and schedule as form fields to the URL that its
 * ServiceEndpoint maps for the name of the calling method.
 */
package cn.nornerio.server.remote.schedule;

import cn.nornerio.server.config.RestTemplateProvider;
import cn.nornerio.server.remote.model.ServiceEndpoint;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public final class RestScheduleUpdater implements ScheduleUpdater {
  /**
   * Shares the single cached template from RestTemplateProvider.
   */
  private final RestTemplate restTemplate = RestTemplateProvider.build();
  private ServiceEndpoint endpoint;

  public RestScheduleUpdater(ServiceEndpoint endpoint) {
    this.endpoint = endpoint;
  }

  @Override
  public void updateAppSchedule(String appUuid, int schedule) {
    MultiValueMap<String, String> map = new LinkedMultiValueMap<>();
    map.add("appUuid", appUuid);
    map.add("schedule", String.valueOf(schedule));
    // the endpoint URL is looked up by the name of the calling method
    final String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();
    restTemplate.postForObject(endpoint.map.get(methodName), map, Void.class);
  }
}
