/*
 * Holds a remote service's base address and maps each key of a properties file to a full URL made
 * from that address and the key's value.
 */
package cn.nornerio.server.remote.model;

import cn.nornerio.fileio.PropertiesLoader;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Properties;
import java.util.Set;

public final class ServiceEndpoint {
  public String type;

  public Map<String, String> map = Maps.newHashMap();

  private String host;
  private String port;

  public ServiceEndpoint() {
  }

  public ServiceEndpoint(String endpoint, String type, String path) {
    this(endpoint);
    this.type = type;
    try {
      final Properties properties = PropertiesLoader.getProperties(path);
      final Set<Object> keySet = properties.keySet();
      for (Object name : keySet) {
        map.put((String) name, host + ":" + port + "/" + properties.getProperty((String) name));
      }
    } catch (Exception e) {
      // A load failure is only printed, which leaves the map empty or partly filled.
      e.printStackTrace();
    }
  }

  private ServiceEndpoint(String endpoint) {
    if (endpoint.startsWith("http")) {
      final int lastIndexOf = endpoint.lastIndexOf(":");
      host = endpoint.substring(0, lastIndexOf);
      port = endpoint.substring(lastIndexOf + 1);
    } else {
      host = "http://" + endpoint.split(":")[0];
      port = endpoint.split(":")[1];
    }
  }
}
