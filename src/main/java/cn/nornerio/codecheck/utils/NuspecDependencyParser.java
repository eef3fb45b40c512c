/*
 * Reads a NuGet .nuspec XML file into one node for the package id and version, with a child per
 * dependency element, whether those elements sit directly under dependencies or inside group
 * elements.
 */
package cn.nornerio.codecheck.utils;

import cn.nornerio.common.data.nexus.GradleNode;
import cn.nornerio.common.utils.Utils;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * <p>
 *      nuspec依赖文件解析器
 * </p>
 *
 */
public final class NuspecDependencyParser {

    public static GradleNode parseNuspecFile(File nuspecFile){
        GradleNode gradleNode = null;
        try{
            SAXReader saxReader = new SAXReader();
            // External general and parameter entities and external DTD loading are switched off,
            // so parsing reads only the file itself.
            saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document document = saxReader.read(nuspecFile);
            Element root = document.getRootElement();
            Element metadataElement = root.element("metadata");
            // A missing metadata or id element throws here, and the method then returns null.
            String projectName = metadataElement.element("id").getText();
            // Ids still holding a replacement token such as $id$ fall back to the file name, so
            // Foo.Bar.nuspec gives Foo.Bar; a version with a token becomes "unknown".
            if (projectName.contains("$")) projectName = nuspecFile.getName().replace(".nuspec","");
            String projectVersion = metadataElement.element("version").getText();
            if (projectVersion.contains("$")) projectVersion = "unknown";
            gradleNode = new GradleNode("",projectName,projectVersion,"nuget");
            // Children are gathered in a HashSet, so their order in the result does not follow the
            // file.
            HashSet<GradleNode> dependentNodes = new HashSet<>();
            List<GradleNode> dependentNodeList = null;
            if (metadataElement.element("dependencies") != null) {
                metadataElement.element("dependencies").elements().stream().forEach(dependenciesElement->{
                    // An empty group is skipped. A direct dependency element is wrapped as a
                    // one-item list, and any other child contributes its dependency children.
                    if (dependenciesElement.hasContent() || "dependency".equals(dependenciesElement.getName())) {
                        // 未分组时 dependency 直接写在 dependencies 下
                        List<Element> dependencies = "dependency".equals(dependenciesElement.getName())
                                ? Collections.singletonList(dependenciesElement) : dependenciesElement.elements("dependency");
                        dependencies.stream().forEach(dependencyElement->{
                            List<Attribute> attributes = dependencyElement.attributes();
                            HashMap<String,String> attributeMap = new HashMap<>();
                            attributes.stream().forEach(attribute -> {
                                // Attribute names match case-insensitively, and a dependency
                                // without id or version gets a null name or version.
                                if (attribute.getName().equalsIgnoreCase("id")) {
                                    attributeMap.put("name",attribute.getValue());
                                }
                                if (attribute.getName().equalsIgnoreCase("version")) {
                                    attributeMap.put("version",attribute.getValue());
                                }
                            });
                            String dependencyName = getMapValue("name",attributeMap);
                            String dependencyVersion = getMapValue("version",attributeMap);
                            GradleNode dependencyNode = new GradleNode("",dependencyName,dependencyVersion,"nuget");
                            dependentNodes.add(dependencyNode);
                        });
                    }
                });
                dependentNodeList = new LinkedList<>(dependentNodes);
            }
            // Children are added only when a dependencies element exists and yields at least one
            // dependency.
            if (Utils.isNotEmpty(dependentNodeList)) gradleNode.getChildren().addAll(dependentNodeList);
        }catch (Exception e){
            // Errors are printed and swallowed, so the node is returned if it was created before
            // the failure, and null otherwise.
            e.printStackTrace();
        }
        return gradleNode;
    }

    /**
     * Returns null when the key is absent.
     */
    private static String getMapValue(String key, Map<String,String> map){
        if (map.containsKey(key)) return map.get(key);
        else return null;
    }
}
