/*
 * Binds the list under system.versions from the classpath YAML file config/sys-version-all.yml
 * into the versions field.
 */
package cn.nornerio.server.config;

import cn.nornerio.server.provider.YamlPropertySourceFactory;

import java.util.List;

import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.PropertySource;
import org.springframework.stereotype.Component;

@Component
@PropertySource(value = "classpath:config/sys-version-all.yml", factory = YamlPropertySourceFactory.class)
@ConfigurationProperties(prefix = "system")
@Setter
public final class SystemVersionProperties {
  /**
   * 系统的所有版本号列表
   */
  public List<String> versions;
}
