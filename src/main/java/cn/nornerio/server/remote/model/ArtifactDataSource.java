package cn.nornerio.server.remote.model;

import cn.nornerio.common.data.nexus.MavenArtifactExtend;
import cn.nornerio.common.data.parseJsInfo.JsInfo;
import cn.nornerio.common.repository.entity.JarInfo;

import java.util.List;
import java.util.Map;

/**
 * @desc: 第三方依赖情况查询器
 */
public interface ArtifactDataSource {
    /**
     * 获取安卓jar包依赖
     *
     * @return jar包依赖列表
     */
    List<JarInfo>listJarInfos();

    /**
     * 获取安卓maven依赖
     *
     * @return maven依赖列表
     */
    List<MavenArtifactExtend>listMavenArtifacts();

    /**
     * 获取js依赖
     *
     * @return js依赖列表
     */
    List<JsInfo>listJsInfos();

    /**
     * 获取go、java、maven依赖
     *
     * @return go、java、maven依赖列表
     */
    List<Map>listDataMaps();

    /**
     * 获取其他依赖
     *
     * @return 其他依赖
     */
    List<Map>listExtraMaps();
}
