/*
 * Extracts dependency entries from the `dependencies: [ ... ]` array of a manifest text and adds
 * them as nodes with packaging "cocoapods" under a root supplied by the caller.
 * parseCocoapodsDependencies cuts the array out with matchFirstGroup and splits it on ".package".
 * For each piece it reads a name, or the url when there is no name, and a version, each by another
 * regex match. The root is changed in place and also returned. Any exception is printed and leaves
 * the root as it was, because children are attached only after the whole list has been parsed.
 */
package cn.nornerio.codecheck.utils;

import cn.nornerio.common.data.nexus.GradleNode;
import cn.nornerio.common.utils.Utils;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CocoapodsDependencyParser {

    public static GradleNode parseCocoapodsDependencies(String packageSwiftFileContent, GradleNode root){
        try {
            String packageDependencies = matchFirstGroup("dependencies\\s*:\\s*\\[\\s*([^]]*)\\s*\\]", packageSwiftFileContent);
            if (Utils.isNotEmpty(packageDependencies)) {
                // Any text before the first ".package" also becomes an element; the blank check
                // below skips it when only whitespace comes before the first entry.
                String[] subDependencies = packageDependencies.split("\\.package");
                Set<GradleNode> gradleNodeSet = new HashSet<>();
                // a dependency without name or url discards the whole list
                boolean complete = true;
                for (String subDependency : subDependencies) {
                    if (subDependency.trim().length() > 0){
                        String name = matchFirstGroup("name\\s*:\\s*([^,]*)\\s*,", subDependency.trim());
                        if (Utils.isEmpty(name)){
                            name = matchFirstGroup("url\\s*:\\s*([^,]*)\\s*,", subDependency.trim());
                        }
                        if (Utils.isEmpty(name)){
                            complete = false;
                            break;
                        }
                        // Example: `.package(name: "Foo", url: "u", .exact("1.2.0"))` gives name
                        // Foo and version 1.2.0. .exact is tried before .branch, and any other
                        // entry takes the text between `from:` and the next closing parenthesis.
                        String version;
                        if (subDependency.contains(".exact")){
                            version = matchFirstGroup(".exact\\s*\\(\\s*([^)]*)\\s*\\)", subDependency.trim());
                        } else if (subDependency.contains(".branch")){
                            version = matchFirstGroup(".branch\\s*\\(\\s*([^)]*)\\s*\\)", subDependency.trim());
                        } else {
                            version = matchFirstGroup("from\\s*:\\s*([^)]*)\\s*\\)", subDependency.trim());
                        }
                        if (Utils.isEmpty(version)) {
                            version = "fillWithDBLatestVersion";
                        }
                        gradleNodeSet.add(new GradleNode("", name, version, "cocoapods"));
                    }
                }
                // A HashSet keeps no order, so the children are appended in no fixed order.
                LinkedList<GradleNode> gradleNodes = !complete || Utils.isEmpty(gradleNodeSet) ? null : new LinkedList<GradleNode>(gradleNodeSet);
                if (Utils.isNotEmpty(gradleNodes)) {
                    root.getChildren().addAll(gradleNodes);
                }
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
        return root;
    }

    /**
     * Returns group 1 of the first match with every double quote removed, or null when nothing
     * matches or the group is empty; the pattern is compiled again on every call.
     */
    private static String matchFirstGroup(String regex, String content){
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(content);
        if(matcher.find()) {
            String group = matcher.group(1);
            if( group.isEmpty() )
                return null;
            else
                return group.replace("\"", "");
        }
        return null;
    }

}
