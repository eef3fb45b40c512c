/*
 * Returns the portal provider when the config's parse source is PORTAL_PARSE, and the default
 * provider otherwise.
 */
package cn.nornerio.server.provider;

import cn.nornerio.common.PomParseConfig;

public final class ServiceProviderFactory {
  public static ServiceProvider create(PomParseConfig config) {
    if (PomParseConfig.PORTAL_PARSE == config.getParseFrom()) {
      return new PortalServiceProvider(config);
    }
    return new DefaultServiceProvider(config);
  }
}
