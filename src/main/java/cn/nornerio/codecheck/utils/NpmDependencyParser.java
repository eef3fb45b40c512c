/*
 * Turns the JSON of an npm lock file into GradleNode trees with packaging "js". The root node
 * takes the top-level name and version. Each key of a "dependencies" object becomes a child
 * carrying its "version", and nested "dependencies" objects are handled recursively.
 * loadFilteredDependencyTree does the same but keeps only entries whose version matches a given
 * name-to-version map. attachFilteredChildren instead builds a tree from a set of existing top
 * nodes by following the flat "requires" links, then deep-copies the result.
 * collectDependencyScopes separately labels each top-level dependency as dev or prod.
 */
package cn.nornerio.codecheck.utils;

import cn.nornerio.common.data.nexus.GradleNode;
import cn.nornerio.common.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonObject;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.NotNull;

public final class NpmDependencyParser {

    /**
     * Returns null when the file cannot be opened or read; malformed JSON is not an IOException,
     * so it reaches the caller.
     */
    public static GradleNode loadDependencyTree(File file){
        GradleNode parent = null;
        try (InputStream inputStream = FileUtils.openInputStream(file)) {
            parent = loadDependencyTree(Json.createReader(inputStream).readObject());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return parent;
    }

    public static GradleNode loadDependencyTree(JsonObject jsonObject){
        GradleNode parent = NpmDependencyParser.parseRootNode(jsonObject);
        List<GradleNode> children = parseDependencies(jsonObject);
        if (Utils.isNotEmpty(children)) {
            parent.getChildren().addAll(children);
        }
        return parent;
    }

    private static List<GradleNode> parseDependencies(JsonObject packageJson){
        List<GradleNode> gradleNodes = new LinkedList<>();
        if (packageJson.containsKey("dependencies")){
            packageJson.getJsonObject("dependencies").entrySet().stream().forEach(entry -> {
                JsonObject dependency = (JsonObject) entry.getValue();
                String artifactName = entry.getKey();
                // getString throws when "version" is missing or is not a string, so a single such
                // entry stops the whole parse.
                String version =dependency.getString("version");
                GradleNode node = new GradleNode("", artifactName, version, "js");
                List<GradleNode> children = NpmDependencyParser.parseDependencies(dependency);
                if (Utils.isNotEmpty(children)){
                    node.getChildren().addAll(children);
                }
                gradleNodes.add(node);
            });
        }
        return gradleNodes;
    }

    /**
     * Both "name" and "version" must be present as strings at the top level, or getString throws.
     */
    private static GradleNode parseRootNode(JsonObject packageJson){
        String name = packageJson.getString("name");
        String version =packageJson.getString("version");
        return new GradleNode("",name,version,"js");
    }

    /**
     * Like loadDependencyTree(File), this returns null on an IOException; the root itself is never
     * filtered, only the entries below it.
     */
    public static GradleNode loadFilteredDependencyTree(File file, Map<String,String> tops){
        GradleNode parent = null;
        try (InputStream inputStream = FileUtils.openInputStream(file)) {
            JsonObject jsonObject = Json.createReader(inputStream).readObject();
            parent = parseRootNode(jsonObject);
            List<GradleNode> children = parseFilteredDependencies(jsonObject,tops);
            if (Utils.isNotEmpty(children)) {
                parent.getChildren().addAll(children);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return parent;
    }

    private static List<GradleNode> parseFilteredDependencies(JsonObject packageJson,Map<String,String> tops){
        List<GradleNode> gradleNodes = new LinkedList<>();
        if (packageJson.containsKey("dependencies")){
            packageJson.getJsonObject("dependencies").entrySet().stream().forEach(entry -> {
                JsonObject dependency = (JsonObject) entry.getValue();
                String artifactName = entry.getKey();
                String version =dependency.getString("version");
                // A name that is absent from tops gives null and fails the equals, so that entry
                // is dropped together with its whole subtree, even if deeper entries would have
                // matched.
                boolean needThis = isDependencyInScope(artifactName, version, tops);
                if (needThis){
                    GradleNode node = new GradleNode("", artifactName, version, "js");
                    List<GradleNode> children = NpmDependencyParser.parseFilteredDependencies(dependency,tops);
                    if (Utils.isNotEmpty(children)){
                        node.getChildren().addAll(children);
                    }
                    gradleNodes.add(node);
                }
            });
        }
        return gradleNodes;
    }

    /**
     * The comparison is an exact string match, so version 1.2.0 is out of scope against a map
     * value of ^1.2.0.
     */
    private static boolean isDependencyInScope(String artifactName, String version, Map<String,String> tops){
        boolean derived = false;
        if (version.equals(tops.get(artifactName))){
            derived = true;
        }
        return derived;
    }

    /**
     * Takes the children of tops whose artifact id appears in importDependencies and attaches them
     * to parent. For each of them it then links in, recursively, the tops nodes named under its
     * "requires" entry in the flat top-level "dependencies" object. The tops nodes are shared and
     * changed along the way, so the last step replaces parent's children with a fresh copy of the
     * tree just built.
     */
    public static void attachFilteredChildren(List<String> importDependencies, GradleNode tops, GradleNode parent, JsonObject dependencies){
        tops.getChildren().stream().forEach(node -> {
            if (importDependencies.contains(node.getArtifactId())){
                parent.addChildNode(node);
            }
        });
        for (GradleNode importNode : parent.getChildren()) {
            if (dependencies.containsKey("dependencies")){
                // A fresh map is made for each import node and seeded with that node's own id, so
                // a requires chain that leads back to the node is not followed again.
                Map<String, JsonObject> mem = new HashMap<>();
                JsonObject allDependencies = dependencies.getJsonObject("dependencies");
                mem.put(importNode.getArtifactId(),allDependencies.getJsonObject(importNode.getArtifactId()));
                importNode.addChildrenNode(collectRequiredNodes(importNode,tops,allDependencies,mem));
            }
        }
        LinkedList<GradleNode> nodeLinkedList = copyChildrenTree(parent, new HashMap<String, GradleNode>());
        parent.setChildren(nodeLinkedList);
    }

    /**
     * mem holds the names being expanded at the moment. A required name is skipped while it is in
     * mem, put in before recursing and removed afterwards, so A requires B requires A stops at the
     * second A. Only required names that also exist as children of tops produce nodes, and the
     * first such match is used.
     */
    private static List<GradleNode> collectRequiredNodes(GradleNode parent, GradleNode tops,JsonObject allDependencies,Map<String, JsonObject> mem){
        List<GradleNode> gradleNodes = new ArrayList<>();
        if (allDependencies.containsKey(parent.getArtifactId())){
            JsonObject parentDependency = allDependencies.getJsonObject(parent.getArtifactId());
            if (parentDependency.containsKey("requires")) {
                parentDependency.getJsonObject("requires").entrySet().stream().forEach(entry -> {
                    if (!mem.containsKey(entry.getKey())){
                        List<GradleNode> matchedTops = tops.getChildren().stream().filter(a -> a.getArtifactId().equals(entry.getKey())).collect(Collectors.toList());
                        if (Utils.isNotEmpty(matchedTops)) {
                            if (allDependencies.containsKey(entry.getKey())) {
                                JsonObject subDependency = allDependencies.getJsonObject(entry.getKey());
                                mem.put(entry.getKey(), subDependency);
                                // Descendants found for the matched node are attached to that
                                // shared tops node itself, not to a copy, which is why
                                // attachFilteredChildren copies the tree at the end.
                                List<GradleNode> subGradleNodes = collectRequiredNodes(matchedTops.get(0), tops, allDependencies,mem);
                                subGradleNodes.stream().forEach(a -> {
                                    if (!matchedTops.get(0).getChildren().contains(a)) {
                                        matchedTops.get(0).addChildrenNode(subGradleNodes);
                                    }
                                });
                            }
                            if (!gradleNodes.contains(matchedTops.get(0))) {
                                gradleNodes.add(matchedTops.get(0));
                            }
                        }
                        mem.remove(entry.getKey());
                    }
                });
            } else {
                mem.remove(parent.getArtifactId());
            }
        }
        return gradleNodes;
    }

    // mem holds the artifact ids on the current path so cycles are not copied again
    private static LinkedList<GradleNode> copyChildrenTree(GradleNode node, Map<String, GradleNode> mem){
        // A child equal to an earlier sibling is dropped before copying. Example: a child A whose
        // child B has child A copies as A, B, A, where the inner A has no children because A is
        // still in mem.
        LinkedList<GradleNode> gradleNodes = new LinkedList<>();
        if (Utils.isNotEmpty(node.getChildren())){
            LinkedList<GradleNode> children = new LinkedList<>();
            node.getChildren().stream().forEach(a -> {
                if (!children.contains(a)){
                    children.add(a);
                }
            });
            for (GradleNode a : children) {
                // The copy takes only the group, artifact id, version and packaging; its children
                // are added separately below.
                GradleNode copiedNode = new GradleNode(a.getGroupId(), a.getArtifactId(), a.getVersion(), a.getPackaging());
                if (mem.containsKey(a.getArtifactId())){
                    gradleNodes.add(copiedNode);
                } else {
                    mem.put(a.getArtifactId(), copiedNode);
                    copiedNode.addChildrenNode(copyChildrenTree(a, mem));
                    gradleNodes.add(copiedNode);
                    mem.remove(a.getArtifactId());
                }
            }
        }
        return gradleNodes;
    }

    @NotNull
    public static Map<String, String> collectDependencyScopes(JsonObject node) {
        Map<String, String> mem = new HashMap<>();
        if (node.containsKey("dependencies")){
            JsonObject dependency = node.getJsonObject("dependencies");
            dependency.keySet().stream().filter(a -> Utils.isNotEmpty(a)).collect(Collectors.toList()).stream().forEach(k -> {
                if (dependency.getJsonObject(k).containsKey("dev")) {
                    mem.put(k, "dev");
                } else {
                    mem.put(k,"prod");
                }
            });
        }
        return mem;
    }

}
