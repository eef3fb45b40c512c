/*
 * Collects per-unit feature results and merges them into one JSON result. Each addFeature call
 * appends a non-null feature to a synchronized list and counts up current, even for null. isEnd
 * reports true once current equals the total set by setTotal, so setTotal and resetCurrent belong
 * before a round of addFeature calls. mergeFeatures picks a merge by module name, stamps
 * sysVersion, clears the list and serializes through Utils.Object2Json. getFeatureJson instead
 * emits the raw features together with a flat directory listing of a path.
 */
package cn.nornerio.model.cli;

import cn.nornerio.common.data.nexus.GradleNode;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.nornerio.model.ErrLog;
import cn.nornerio.model.DependencyCheckInfo;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 这个类负责接受特征, 并且合成结果信息
 */
public class FeatureHolder<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger(FeatureHolder.class);

    // 这里是比较子数量, 如果子数量等于当前数量了, 就返回不在等待, 由于需要更新current, 所以需要原子操作
    private final AtomicInteger current = new AtomicInteger();
    /**
     * Expected number of addFeature calls for a round; isEnd compares it with current.
     */
    private final AtomicInteger total = new AtomicInteger();

    /**
     * Copied into every merged DependencyCheckInfo.
     */
    private String sysVersion;

    public void addFeature(T feature) {
        // A null feature adds nothing but is still counted below, so a unit that produced no
        // result does not keep isEnd false.
        if (null != feature) {
            features.add(feature);
        }
        current.incrementAndGet();
    }

    /**
     * Wrapped as a synchronized list so several threads can call addFeature.
     */
    private List<T> features = Collections.synchronizedList(new ArrayList<>());

    /**
     * The module names are matched case-sensitively; any other name logs an error and returns null
     * instead of throwing.
     */
    public String mergeFeatures(String moduleName) throws Exception {
        if ("Phase_1".equals(moduleName)) {
            return mergePhase1Features();
        } else if ("Phase_12".equals(moduleName)) {
            return mergePhase12Features();
        } else {
            // 打印错误日志, 并且返回null
            LOGGER.error("合并功能阶段无效{}", moduleName);
            return null;
        }
    }

    private String mergePhase1Features() throws Exception {

        List<Dependency> mergeDeps = new ArrayList<>();

        for (T feature : features) {
            // 合并数据
            List<Dependency> dependencyList = JSON.parseArray(feature.toString(), Dependency.class);
            if (Utils.isNotEmpty(dependencyList)) {
                mergeDeps.addAll(dependencyList);
            }
        }

        // All features' dependencies end up in one flat array, e.g. features holding 2, 0 and 5
        // dependencies give an array of 7.
        DependencyCheckInfo dependencyCheckInfo = new DependencyCheckInfo(DependencyCheckInfo.FEATURE_TYPE_OFFLINE, mergeDeps.toArray(new Dependency[mergeDeps.size()]));
        dependencyCheckInfo.setSysVersion(getSysVersion());

        // Clearing after the merge keeps the next round from including these features again;
        // current is not reset here, only by resetCurrent.
        features.clear();
        LOGGER.info("检测组件数量总计： {} 个", mergeDeps.size());
        return Utils.Object2Json(dependencyCheckInfo);
    }

    private String mergePhase12Features() throws Exception {

        List<Dependency> mergeDeps = new ArrayList<>();
        List<GradleNode> dependencyTrees = new ArrayList<>();
        List<ErrLog> errLogs = new ArrayList<>();

        for (T feature : features) {
            // In Phase_12 each feature's toString must be a JSON object in the shape read by
            // Utils.getDependencyCheckInfo, which gives null for a feature without dependencies
            // or trees; such a feature adds nothing.
            DependencyCheckInfo dependencyCheckInfo1 = Utils.getDependencyCheckInfo(feature.toString());
            if (dependencyCheckInfo1 == null) {
                continue;
            }
            if (Utils.isNotEmpty(dependencyCheckInfo1.getDependencies())) {
                mergeDeps.addAll(dependencyCheckInfo1.getDependencies());

            }
            if (Utils.isNotEmpty(dependencyCheckInfo1.getDependencyTrees())) {
                dependencyTrees.addAll(dependencyCheckInfo1.getDependencyTrees());
            }
            if (Utils.isNotEmpty(dependencyCheckInfo1.getErrLogs())) {
                errLogs.addAll(dependencyCheckInfo1.getErrLogs());
            }
        }
        // Same flattening as Phase_1, but trees and error logs are concatenated too and the result
        // is typed as online.
        DependencyCheckInfo dependencyCheckInfo = new DependencyCheckInfo(DependencyCheckInfo.FEATURE_TYPE_ONLINE, mergeDeps.toArray(new Dependency[mergeDeps.size()]), dependencyTrees, errLogs);
        dependencyCheckInfo.setSysVersion(getSysVersion());
        features.clear();
        LOGGER.info("检测组件数量总计： {} 个", mergeDeps.size());
        return Utils.Object2Json(dependencyCheckInfo);
    }

    public boolean isEnd() {
        // Equality, not greater-or-equal: if more features arrive than total, this stays false.
        return total.get() == current.get();
    }

    public void setTotal(int size) {
        total.set(size);
    }

    public void resetCurrent() {
        current.set(0);
    }


/**
 * Unlike the merges, this leaves features in place; the JSON has the keys sourceRlt and dirTree.
 */
public String getFeatureJson(String filePath) {

    Map<String, Object> map = Maps.newHashMap();
    map.put("sourceRlt", features);
    map.put("dirTree", getDirTree(filePath));

    return JSON.toJSONString(map);
}

    /**
     * 获取目录树
     */
    private List<FileVo> getDirTree(String filePath){
        // The root node's random id becomes the parent id of the top-level entries, and the root's
        // own parent id is "0"; type 0 marks a directory.
        String uuid = UUID.randomUUID().toString();
        FileVo fileVo = new FileVo(uuid, 0, filePath, new File(filePath).getName(),"0",null,null);
        // An empty filter map is passed, so no directory, format or file is filtered out.
        List<FileVo> fileVoList = Utils.getAllFilePaths(uuid, new File(filePath),new ArrayList<FileVo>(),new HashMap<String,Object>());

        // The root is appended after all its descendants, so it is the last element, not the
        // first.
        fileVoList.add(fileVo);

        return fileVoList;
    }
    public String getSysVersion() {
        return sysVersion;
    }

    public void setSysVersion(String sysVersion) {
        this.sysVersion = sysVersion;
    }
}
