/*
 * Abstract base for dependency analyzers: subclasses implement collectArtifacts and parseFile and
 * fill the shared components list, while static fields record whether the host OS is Windows.
 */
package cn.nornerio.codecheck.clojure;

import cn.nornerio.common.data.nexus.GradleNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public abstract class BaseAnalyzer
{
    public List<MavenDependency> components = new ArrayList<>();
    
    Set<String> coordinates;
    
    public static boolean isWindows =
        System.getProperty("os.name").toLowerCase().startsWith("windows");
    
    public static int repositoryOffset = 10;
    
    public GradleNode rootNode;
    
    public abstract void collectArtifacts();
    
    public abstract void parseFile();
    
    
}
