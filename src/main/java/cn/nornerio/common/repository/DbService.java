/*
 * Data-access contract for dependency lookups: jar records by a list of SHA-1 values, hashes for a
 * set of Maven artifacts, JS library records by name and version, and latest PHP and Python
 * versions from untyped lists.
 */
package cn.nornerio.common.repository;

import cn.nornerio.common.data.nexus.MavenArtifact;
import cn.nornerio.common.data.nexus.MavenArtifactExtend;
import cn.nornerio.common.data.parseJsInfo.JsInfo;
import cn.nornerio.common.repository.entity.JarInfo;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface DbService {
    /**
     * 根据依赖包的sha1获取jar包信息
     * @param sha1List 依赖包的hash值列表
     * @return 返回依赖包信息
     */
    List<JarInfo> getJarInfoBySha1(List<String> sha1List);

    List<MavenArtifactExtend> getHashesByMavenArtifactSet(Set<MavenArtifact> mavenArtifactSet);

    List<JsInfo> getTJsInfoByNameAndVersion(String name, String version);

    List<Map> getPhpLatestVersion(List phpArtifactList);

    List<Map> getPythonLatestVersion(List pythonArtifactList);

    /**
     * Both schedule updates key on the app number.
     */
    void updateAppSchedule(String appNo, int newScheduleState);

    void updateAppScheduleWithoutAdd(String appNo, int oldScheduleState);
}
