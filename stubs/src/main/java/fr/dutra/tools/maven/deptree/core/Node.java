// Small stand-in written for this project for the library fr.dutra.tools.maven.deptree.core, which is not served here.
package fr.dutra.tools.maven.deptree.core;

import java.util.LinkedList;
import java.util.List;

/**
 * One artifact of a dependency tree, with its children in file order.
 */
public class Node {

    private String groupId;

    private String artifactId;

    private String packaging;

    private String classifier;

    private String version;

    private String scope;

    private String description;

    private boolean omitted;

    private final List<Node> childNodes = new LinkedList<>();

    public Node(String groupId, String artifactId, String packaging, String classifier, String version,
            String scope, String description, boolean omitted) {
        this.groupId = groupId;
        this.artifactId = artifactId;
        this.packaging = packaging;
        this.classifier = classifier;
        this.version = version;
        this.scope = scope;
        this.description = description;
        this.omitted = omitted;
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

    public String getPackaging() {
        return packaging;
    }

    public void setPackaging(String packaging) {
        this.packaging = packaging;
    }

    public String getClassifier() {
        return classifier;
    }

    public void setClassifier(String classifier) {
        this.classifier = classifier;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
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

    /**
     * @return the children, never null; the list is live
     */
    public List<Node> getChildNodes() {
        return childNodes;
    }

    public void addChildNode(Node child) {
        childNodes.add(child);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(groupId).append(':').append(artifactId).append(':').append(packaging);
        if (classifier != null) {
            sb.append(':').append(classifier);
        }
        sb.append(':').append(version);
        if (scope != null) {
            sb.append(':').append(scope);
        }
        return sb.toString();
    }
}
