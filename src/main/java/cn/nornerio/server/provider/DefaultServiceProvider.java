/*
 * Registers no endpoints, so its DbServiceImpl gets no remote schedule updater.
 */
package cn.nornerio.server.provider;

import cn.nornerio.common.PomParseConfig;

public final class DefaultServiceProvider extends AbstractServiceProvider {
  public DefaultServiceProvider(PomParseConfig config) {
    super(config);
  }

  @Override
  protected void init() {
    // do nothing
  }
}
