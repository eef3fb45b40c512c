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

    public String getArtifactId() {
        return artifactId;
    }

    public String getPackaging() {
        return packaging;
    }

    public String getClassifier() {
        return classifier;
    }

    public String getVersion() {
        return version;
    }

    public String getScope() {
        return scope;
    }

    public String getDescription() {
        return description;
    }

    public boolean isOmitted() {
        return omitted;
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
}
