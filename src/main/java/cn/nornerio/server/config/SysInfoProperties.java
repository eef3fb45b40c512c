package cn.nornerio.server.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

/**
 * Binds sys.version and sys.name from config/sys-info.properties on the classpath.
 */
@Configuration
@PropertySource("classpath:config/sys-info.properties")
@ConfigurationProperties(prefix = "sys")
public final class SysInfoProperties {

  /**
   * 系统版本号
   */
  public String version;

  /**
   * 系统名称
   */
  public String name;
}
