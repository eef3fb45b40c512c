/*
 * Carries the result of one dependency check: the components found, dependency trees, error logs,
 * repository list, and feature-type and system-version tags. Each constructor that takes a
 * Dependency array passes it through deduplicationDependencies. That step fills in a missing
 * ecosystem and sha1 on the caller's objects and groups the components by sha1, then by ecosystem.
 * For JAVA and JS it keeps only the best-scoring component in each group, scored by
 * EvaluateDependency. The winner takes on the merged rank, rank detail and DepExtDetail lists of
 * its whole group. Setters skip all of this and store lists as given.
 */
package cn.nornerio.model;

import cn.nornerio.common.data.nexus.GradleNode;
import cn.nornerio.common.dependency.DepExtDetail;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.dependency.naming.Identifier;
import cn.nornerio.common.nornerio.model.ErrLog;
import cn.nornerio.common.utils.Utils;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class DependencyCheckInfo implements Serializable {

    private static final long serialVersionUID = -432908543160176349L;

    /**
     * Values for featureType; no code here checks featureType against them.
     */
    public static String FEATURE_TYPE_ONLINE = "online";

    public static String FEATURE_TYPE_OFFLINE = "offline";

    public static final String VERSION_ATTR_NAME = "sysVersion";

    /** 代码特征类型 */
    private String featureType;
    /** 系统版本 */
    private String sysVersion;
    /** 组件列表 */
    private List<Dependency> dependencies;
    /** 依赖关系树 */
    private List<GradleNode> dependencyTrees;
    /** 错误列表 */
    private List<ErrLog> errLogs;
    /** nexus仓库地址 */
    private List<String> nexusRepositories;

    /**
     * Only the array goes through deduplication; the tree list is stored as given.
     */
    public DependencyCheckInfo(Dependency[] dependencies, List<GradleNode> dependencyTrees){
        this.dependencies = deduplicationDependencies(dependencies);
        this.dependencyTrees = dependencyTrees;
    }

    /**
     * @param featureType
     * @param dependencies
     */
    public DependencyCheckInfo(String featureType, Dependency[] dependencies){
        this.featureType = featureType;
        this.dependencies = deduplicationDependencies(dependencies);
    }

    public DependencyCheckInfo(Dependency[] dependencies, List<GradleNode> dependencyTrees, List<ErrLog> errLogs){
        this.dependencies = deduplicationDependencies(dependencies);
        this.dependencyTrees = dependencyTrees;
        this.errLogs = errLogs;
    }

    public DependencyCheckInfo(String featureType, Dependency[] dependencies, List<GradleNode> dependencyTrees, List<ErrLog> errLogs) {
        this.dependencies = deduplicationDependencies(dependencies);
        this.dependencyTrees = dependencyTrees;
        this.errLogs = errLogs;
        this.featureType = featureType;
    }

    public DependencyCheckInfo(Dependency[] dependencies, List<GradleNode> dependencyTrees, List<ErrLog> errLogs, List<String> nexusRepositories){
        this.dependencies = deduplicationDependencies(dependencies);
        this.dependencyTrees = dependencyTrees;
        this.errLogs = errLogs;
        this.nexusRepositories = nexusRepositories;
    }

    /**
     * Leaves every list null, whereas the array constructors always give a non-null dependency
     * list.
     */
    public DependencyCheckInfo() {
    }

    /***
     * 1. 为组件来源赋值
     *    1）为空时，设置组件来源为other
     *    2）sha1为空时，设置为"2"
     * 2. 删除重复组件
     *    按sha1分组后，再按组件来源选择组件
     */
    private List<Dependency> deduplicationDependencies(Dependency[] dependencies){
        // When Utils.isEmpty reports the array empty, an empty list is returned, not null.
        List<Dependency> rvData = Lists.newArrayList();
        if (Utils.isEmpty(dependencies)) {
            return rvData;
        }
        //step 1. 设置组件来源
        Arrays.stream(dependencies).forEach(item -> {
             String ecosystem = item.getEcosystem();
             if (Utils.isEmpty(ecosystem)) {
                 item.setEcosystem("other");
             }
            String sha1 = Utils.isNotEmpty(item.getSha1sum()) ? item.getSha1sum() : "2";
             item.setSha1sum(sha1);
        });
        // groupingBy builds a HashMap, so the result follows hash order of sha1 values, not input
        // order; for example sha1s a, a, b give groups {a:[x, y], b:[z]}.
        Map<String, List<Dependency>> dependenciesBySha1 = Arrays.stream(dependencies)
                .collect(Collectors.groupingBy(Dependency::getSha1sum));
        //step 2. 选择组件
        Iterator<String> keys = dependenciesBySha1.keySet().iterator();
        while(keys.hasNext()) {
            String sha1 = keys.next();
            List<Dependency> dependencyList = dependenciesBySha1.get(sha1);
            List<Dependency> selectDependencies = selectDependenciesByEcosystom(dependencyList, sha1);
            if (Utils.isNotEmpty(selectDependencies)) {
                rvData.addAll(selectDependencies);
            }
        }
        return rvData;
    }

    /**
     * 同一sha1下按组件来源分组选择，java和js需要筛选，其它来源全部保留
     * @param dependencyList
     * @return
     */
    private List<Dependency> selectDependenciesByEcosystom(List<Dependency> dependencyList, String sha1) {
        //每个sha1选出的组件列表
        List<Dependency> results = Lists.newArrayList();
        // Grouping is case-sensitive but the switch upper-cases the key. "java" and "Java"
        // therefore form two groups, each narrowed on its own, and both winners are kept.
        Map<String, List<Dependency>> dependenciesByEcoSystem = dependencyList.stream()
                .collect(Collectors.groupingBy(Dependency::getEcosystem));
        Iterator<String> keys = dependenciesByEcoSystem.keySet().iterator();
        while(keys.hasNext()) {
            String ecosystem = keys.next();
            List<Dependency> dependenciesDatas = dependenciesByEcoSystem.get(ecosystem);
            // Java and JS groups are cut down to one winner (or one per file name); every other
            // ecosystem keeps all its components, duplicates included.
            switch (ecosystem.toUpperCase()) {
                case "JAVA":
                    filterJavaAndJs(sha1, results, dependenciesDatas);
                    break;
                case "JS":
                    filterJavaAndJs(sha1, results, dependenciesDatas);
                    break;
                default:
                    results.addAll(dependenciesDatas);
            }
        }
        return results;
    }

    /**
     * java和js的组件筛选，sha1为"1"时视为虚拟hash
     * @param sha1
     * @param results
     * @param dependenciesDatas1
     */
    private void filterJavaAndJs(String sha1, List<Dependency> results, List<Dependency> dependenciesDatas1) {
        // Only "1" is treated as a virtual hash and regrouped by file name. The "2" default for a
        // missing sha1 takes the else branch, so all sha1-less Java components of one ecosystem
        // key collapse to a single winner.
        if (sha1.equalsIgnoreCase("1")) {
            //当sha1是虚拟的时候，java和js的特殊处理
            if (Utils.isNotEmpty(dependenciesDatas1)) {
                List<Dependency> selectedJsDependenciesList = selectedJavaHashIsVirtualDependencies(dependenciesDatas1);
                results.addAll(selectedJsDependenciesList);
            }
        } else {
            if (Utils.isNotEmpty(dependenciesDatas1)) {
                List<Dependency> selectedJavaDependencies = selectedJavaDependencies(dependenciesDatas1);
                if (Utils.isNotEmpty(selectedJavaDependencies)) {
                    results.addAll(selectedJavaDependencies);
                }
            }
        }
    }

    /**
     * sha1为虚拟的Hash值，java和js使用filename进行筛选，选择规则和sha1 选组件规则一样
     * @param dependenciesDatas1
     * @return
     */
    private List<Dependency> selectedJavaHashIsVirtualDependencies(List<Dependency> dependenciesDatas1) {
        List<Dependency> rvData = Lists.newArrayList();
        Map<String, List<Dependency>> dependenciesByFileName1 = dependenciesDatas1.stream()
                .collect(Collectors.groupingBy(Dependency::getFileName));
        Iterator<String> keys1 = dependenciesByFileName1.keySet().iterator();
        while (keys1.hasNext()) {
            String fileName = keys1.next();
            List<Dependency> dependenciesDatas = dependenciesByFileName1.get(fileName);
            // A lone file keeps its component as is, and setRank is skipped.
            if (dependenciesDatas.size() == 1) {
                rvData.addAll(dependenciesDatas);
                continue;
            }
            List<Dependency> selectedJavaDependenciesList = selectedJavaDependencies(dependenciesDatas);
            rvData.addAll(selectedJavaDependenciesList);
        }
        return rvData;
    }

    /**
     * 处理java和npm的选择组件
     * @param dependenciesDatas1
     * @return
     */
    private List<Dependency> selectedJavaDependencies(List<Dependency> dependenciesDatas1) {
        // EvaluateDependency does not override equals or hashCode, so each key is a distinct
        // object and toMap never sees a duplicate key, even when scores are equal.
        Map<EvaluateDependency, Dependency> map = dependenciesDatas1.stream()
                .collect(Collectors.toMap(dependency -> evaluateDependencyByDependency(dependency), dependency -> dependency));
        // The keys are identity-hashed, so iteration order is not list order; among tied scores,
        // which component wins depends on this order.
        Iterator<EvaluateDependency> keys = map.keySet().iterator();
        EvaluateDependency matchedEvaluateDependency = null;
        while (keys.hasNext()) {
            EvaluateDependency evaluateDependency = keys.next();
            if (matchedEvaluateDependency == null){
                matchedEvaluateDependency = evaluateDependency;
                continue;
            }
            // Running maximum of the scores; on a tie the one already held is kept.
            matchedEvaluateDependency = compareEvaluateDependency(matchedEvaluateDependency, evaluateDependency);
        }
        if (matchedEvaluateDependency != null){
            Dependency selectedDependency = map.get(matchedEvaluateDependency);
            //需要设置深度属性等值
            setRank(selectedDependency, dependenciesDatas1);
            // Arrays.asList returns a fixed-size list; callers here only copy from it with addAll.
            return Arrays.asList(selectedDependency);
        }
        // Reached only for an empty input list.
        return null;
    }

    /**
     * 合并同组所有组件的深度信息，赋值给选中的组件
     * @param dependency
     * @param dependenciesDatas1
     */
    private void setRank(Dependency dependency, List<Dependency> dependenciesDatas1) {
        // Keeps distinct non-empty depRank strings in list order and joins them with commas: ranks
        // "1", "2", "1" give "1,2". depRankDetail is merged the same way.
        List<String> rank = Lists.newArrayList();
        List<String> rankDetail = Lists.newArrayList();
        List<DepExtDetail> depExtDetails = Lists.newArrayList();
        for (Dependency dependency1 : dependenciesDatas1){
            if (Utils.isNotEmpty(dependency1.getDepRank()) && !rank.contains(dependency1.getDepRank())){
                rank.add(dependency1.getDepRank());
            }
            if (Utils.isNotEmpty(dependency1.getDepRankDetail()) && !rankDetail.contains(dependency1.getDepRankDetail()) ){
                rankDetail.add(dependency1.getDepRankDetail());
            }
            // DepExtDetail entries are appended without removing duplicates, so the winner's own
            // entries appear once in the merged list.
            depExtDetails.addAll(dependency1.getDepAll());
        }
        dependency.setDepRank(StringUtils.join(rank, ","));
        dependency.setDepRankDetail(StringUtils.join(rankDetail, ","));
        dependency.setDepAll(depExtDetails);
    }

    /**
     * 组装分数，根据软件标识符个数计算得分
     * @param dependency
     * @return
     */
    private EvaluateDependency evaluateDependencyByDependency(Dependency dependency){
        // Any identifier sets hasGav. One identifier scores 100 - 10 = 90 and three score 70, so
        // fewer identifiers win. Ten identifiers score 0, which ties with having none, and eleven
        // score -10, which loses to none.
        Set<Identifier> identifiers = dependency.getSoftwareIdentifiers();
        int softwareNum = 0;
        boolean hasGav = false;
        if (identifiers != null && identifiers.size() > 0){
            hasGav = true;
            softwareNum = identifiers.size();
        }
        return new EvaluateDependency(hasGav, softwareNum);
    }

    /**
     * currMatchedEvaluateDependency表示之前得分， nextMatchedEvaluateDependency表示当前得分
     * @param currMatchedEvaluateDependency
     * @param nextMatchedEvaluateDependency
     * @return
     */
    private EvaluateDependency compareEvaluateDependency(EvaluateDependency currMatchedEvaluateDependency, EvaluateDependency nextMatchedEvaluateDependency){
        // Uses >=, so a later candidate must score strictly higher to replace the current one.
        if (currMatchedEvaluateDependency.score() >= nextMatchedEvaluateDependency.score()) {
            //返回之前的
            return currMatchedEvaluateDependency;
        }
        //否则返回现在更高的
        return nextMatchedEvaluateDependency;
    }

    public String getFeatureType() {
        return featureType;
    }

    public void setFeatureType(String featureType) {
        this.featureType = featureType;
    }

    public List<Dependency> getDependencies() {
        return dependencies;
    }

    public void setDependencies(List<Dependency> dependencies) {
        this.dependencies = dependencies;
    }

    public List<GradleNode> getDependencyTrees() {
        return dependencyTrees;
    }

    public void setDependencyTrees(List<GradleNode> dependencyTrees) {
        this.dependencyTrees = dependencyTrees;
    }

    public List<ErrLog> getErrLogs() {
        return errLogs;
    }

    public void setErrLogs(List<ErrLog> errLogs) {
        this.errLogs = errLogs;
    }

    public List<String> getNexusRepositories() {
        return nexusRepositories;
    }

    public void setNexusRepositories(List<String> nexusRepositories) {
        this.nexusRepositories = nexusRepositories;
    }

    public String getSysVersion() {
        return sysVersion;
    }

    public void setSysVersion(String sysVersion) {
        this.sysVersion = sysVersion;
    }
}
