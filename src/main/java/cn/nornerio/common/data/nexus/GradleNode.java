/*
 * Holds one node of a dependency tree: a component's coordinates plus display fields such as key,
 * title and isLeaf. Children are kept in a LinkedList that is never null, because both the field
 * initializer and setChildren replace null with an empty list. equals and hashCode use only six
 * coordinate fields. Two nodes with the same coordinates but different children, rank or key are
 * therefore equal, and a HashSet keeps just one of them.
 */
package cn.nornerio.common.data.nexus;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * 依赖树节点：maven/gradle 等构建工具解析出的依赖关系树，也用作前端展示的树（key、title、isLeaf、children）。
 * 相等性只看坐标（groupId、artifactId、version、packaging、classifier、scope），不看子节点。
 */
public class GradleNode implements Serializable {

    private static final long serialVersionUID = -7781626014916931856L;

    private String groupId;

    private String artifactId;

    private String version;

    /**
     * 打包类型；非 maven 的树里存放生态名称，如 pip、npm、Golang
     */
    private String packaging;

    private String scope;

    private String classifier;

    private String description;

    /**
     * 是否为被 maven 省略的节点
     */
    private boolean omitted;

    /**
     * 节点所在层级，根节点为0
     */
    private Integer rank;

    /**
     * 树节点唯一键
     */
    private String key;

    /**
     * 树节点标题，如 artifact-1.0.jar
     */
    private String title;

    /**
     * 是否为叶子节点
     */
    private boolean isLeaf;

    /**
     * 直接依赖版本是否解析失败
     */
    private boolean isfailed;

    /**
     * 子节点，不为 null
     */
    private LinkedList<GradleNode> children = new LinkedList<>();

    public GradleNode() {
    }

    /**
     * packaging, scope and classifier stay null. These fields still take part in equals, so such a
     * node equals only nodes whose other coordinates are null too.
     */
    public GradleNode(String groupId, String artifactId, String version) {
        this.groupId = groupId;
        this.artifactId = artifactId;
        this.version = version;
    }

    public GradleNode(String groupId, String artifactId, String version, String packaging) {
        this(groupId, artifactId, version);
        this.packaging = packaging;
    }

    /**
     * This constructor puts version fifth, after packaging and classifier, unlike the shorter
     * constructors. It delegates to the four-argument form and then sets the remaining fields.
     */
    public GradleNode(String groupId, String artifactId, String packaging, String classifier, String version,
                      String scope, String description, boolean omitted) {
        this(groupId, artifactId, version, packaging);
        this.classifier = classifier;
        this.scope = scope;
        this.description = description;
        this.omitted = omitted;
    }

    /**
     * 添加一个子节点
     *
     * @param child 子节点
     */
    public void addChildNode(GradleNode child) {
        // Appends at the end without a duplicate check, so the same child can appear twice.
        children.add(child);
    }

    /**
     * 添加多个子节点
     *
     * @param nodes 子节点列表，为 null 时不做处理
     */
    public void addChildrenNode(List<GradleNode> nodes) {
        if (nodes != null) {
            // Copies the references into this node's list, so later adds or removes on nodes do
            // not change the children.
            children.addAll(nodes);
        }
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getArtifactId() {
        return artifactId;
    }

    public void setArtifactId(String artifactId) {
        this.artifactId = artifactId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getPackaging() {
        return packaging;
    }

    public void setPackaging(String packaging) {
        this.packaging = packaging;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getClassifier() {
        return classifier;
    }

    public void setClassifier(String classifier) {
        this.classifier = classifier;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isOmitted() {
        return omitted;
    }

    public void setOmitted(boolean omitted) {
        this.omitted = omitted;
    }

    public Integer getRank() {
        return rank;
    }

    public void setRank(Integer rank) {
        this.rank = rank;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean getIsLeaf() {
        return isLeaf;
    }

    public void setIsLeaf(boolean isLeaf) {
        this.isLeaf = isLeaf;
    }

    public boolean getIsfailed() {
        return isfailed;
    }

    public void setIsfailed(boolean isfailed) {
        this.isfailed = isfailed;
    }

    /**
     * Returns the live list, so callers can change the children directly.
     */
    public LinkedList<GradleNode> getChildren() {
        return children;
    }

    /**
     * @param children 子节点，为 null 时置为空列表
     */
    public void setChildren(LinkedList<GradleNode> children) {
        // Keeps the non-null rule. A non-null list is stored as is and later changes by the caller
        // show up here.
        this.children = children == null ? new LinkedList<>() : children;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GradleNode)) {
            return false;
        }
        GradleNode that = (GradleNode) o;
        // instanceof lets a subclass instance equal a GradleNode. Objects.equals treats two null
        // fields as equal.
        return Objects.equals(groupId, that.groupId)
                && Objects.equals(artifactId, that.artifactId)
                && Objects.equals(version, that.version)
                && Objects.equals(packaging, that.packaging)
                && Objects.equals(classifier, that.classifier)
                && Objects.equals(scope, that.scope);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, so equal nodes always hash alike.
        return Objects.hash(groupId, artifactId, version, packaging, classifier, scope);
    }

    @Override
    public String toString() {
        // Leaves out classifier and scope, so nodes that differ only in those fields print
        // identically, e.g. g:a:jar:1.0.
        return groupId + ":" + artifactId + ":" + packaging + ":" + version;
    }
}
