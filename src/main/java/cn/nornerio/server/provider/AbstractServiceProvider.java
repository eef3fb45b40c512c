/*
 * Turns the endpoints a subclass registers in init() into a DbServiceImpl. Only an entry named
 * portal becomes a ServiceEndpoint built from the config's portal address, and that endpoint is
 * wrapped in a RestScheduleUpdater set as appScheduleDao.
 */
package cn.nornerio.server.provider;

import cn.nornerio.common.PomParseConfig;
import cn.nornerio.fileio.OutputUtils;
import cn.nornerio.server.remote.model.ServiceEndpoint;
import cn.nornerio.server.remote.schedule.RestScheduleUpdater;
import cn.nornerio.server.service.DbServiceImpl;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.apache.commons.compress.utils.Lists;

public abstract class AbstractServiceProvider implements ServiceProvider {

  protected final String portalPropertiesPath = "properties/portal.properties";
  protected final String portalName = "portal";
  protected final Map<String, String> endpoints = Maps.newHashMap();
  protected PomParseConfig config;

  public AbstractServiceProvider(PomParseConfig config) {
    this.config = config;
  }

  @Override
  public DbServiceImpl createServices() {
    // Runs on every createServices call, so subclasses must tolerate repeated init calls.
    init();
    List<ServiceEndpoint> serviceEndpoints = null;
    // With no registered endpoints the list stays null, and the method returns a DbServiceImpl
    // with no remote updater assigned here.
    if (endpoints.size() != 0) {
      serviceEndpoints = Lists.newArrayList();
      for (Map.Entry<String, String> item : endpoints.entrySet()) {
        String serviceName = item.getKey();
        String path = item.getValue();
        // The name matches regardless of case, and entries with any other name are skipped.
        if (portalName.equalsIgnoreCase(serviceName)) {
          serviceEndpoints.add(new ServiceEndpoint(config.getPortalIp(), portalName, path));
        }
      }
    }

    final DbServiceImpl dbService = new DbServiceImpl();
    if (OutputUtils.isNotEmpty(serviceEndpoints)) {
      for (ServiceEndpoint serviceEndpoint : serviceEndpoints) {
        if (serviceEndpoint.type.equalsIgnoreCase(portalName)) {
          // If more than one portal endpoint is present, the last one in iteration order is the
          // one kept.
          dbService.appScheduleDao = new RestScheduleUpdater(serviceEndpoint);
        }
      }
    }
    return dbService;
  }

  /**
   * 初始化需要的参数
   */
  protected abstract void init();
}
