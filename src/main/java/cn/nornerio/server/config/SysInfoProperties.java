/*
 * Binds the keys under the sys prefix in classpath config/sys-info.properties into these public
 * fields, using the setters that Lombok generates.
 */
package cn.nornerio.server.config;

import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

@Configuration
@PropertySource("classpath:config/sys-info.properties")
@ConfigurationProperties(prefix = "sys")
@Setter
public class SysInfoProperties {

  /**
   * 系统版本号
   */
  public String version;

  /**
   * 支持的Scanner 最低版本（sys.name 取 sys.lowestScannerVersion）
   */
  public String name;
}
