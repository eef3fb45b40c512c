/*
 * Registers the portal endpoint, whose URLs are read from properties/portal.properties.
 */
package cn.nornerio.server.provider;

import cn.nornerio.common.PomParseConfig;

public final class PortalServiceProvider extends AbstractServiceProvider {

  public PortalServiceProvider(PomParseConfig config) {
    super(config);
  }

  @Override
  protected void init() {
    // putIfAbsent leaves an existing entry unchanged when init runs again.
    endpoints.putIfAbsent(portalName, portalPropertiesPath);
  }
}
