/*
 * Implements DbService by handing each query to an ArtifactDataSource and each schedule update to
 * a ScheduleUpdater. The query arguments are not passed on, so each lookup returns the data
 * source's whole list of that kind.
 */
package cn.nornerio.server.service;

import cn.nornerio.common.data.nexus.MavenArtifact;
import cn.nornerio.common.data.nexus.MavenArtifactExtend;
import cn.nornerio.common.data.parseJsInfo.JsInfo;
import cn.nornerio.common.repository.DbService;
import cn.nornerio.common.repository.entity.JarInfo;
import cn.nornerio.server.remote.model.ArtifactDataSource;
import cn.nornerio.server.remote.schedule.ScheduleUpdater;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * DB依赖
 */
public final class DbServiceImpl implements DbService {

	/**
	 * Receives the schedule updates made through updateAppSchedule, with appUuid and totalJars
	 * unchanged.
	 */
	public ScheduleUpdater appScheduleDao;
	
	private ArtifactDataSource queryDao;
	 
	/**
	 * Returns listJarInfos() as it is; the sha1 list is not used to filter the result.
	 */
	@Override
	public final List<JarInfo> getJarInfoBySha1(List<String> sha1List) {
	    return this.queryDao.listJarInfos();
	}
	@Override
	public final List<MavenArtifactExtend> getHashesByMavenArtifactSet(Set<MavenArtifact> artifactSet) {
		return this.queryDao.listMavenArtifacts();
	}

	@Override
	public final List<JsInfo> getTJsInfoByNameAndVersion(String groupName, String projectName) {
		return this.queryDao.listJsInfos();
	}
	@Override
	public final List<Map> getPythonLatestVersion(List scans){
		return this.queryDao.listDataMaps();
	}

	@Override
	public final List<Map> getPhpLatestVersion(List scans){
		return this.queryDao.listExtraMaps();
	}
	
	@Override
	public final void updateAppSchedule(String appUuid, int totalJars) {
		this.appScheduleDao.updateAppSchedule(appUuid, totalJars);
	}
	
	@Override
	public final void updateAppScheduleWithoutAdd(String appUuid, int totalJars) {}
}
