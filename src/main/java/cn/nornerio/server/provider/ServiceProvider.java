/*
 * Contract for building a DbServiceImpl wired to a provider's services.
 */
package cn.nornerio.server.provider;

import cn.nornerio.server.service.DbServiceImpl;

public interface ServiceProvider {
  /**
   * 创建业务实现类
   * @return 业务实现类
   */
  DbServiceImpl createServices();
}
