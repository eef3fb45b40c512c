/*
 * Gathers Clojure library coordinates into the inherited components list, then hangs each one as a
 * direct child of a single root GradleNode named after the parent directory of dependency's file.
 * collectArtifacts starts from a separator-joined list of jar paths read from the file at
 * depsFile. It recovers group, artifact and version from the Maven directory layout found under
 * "repository". parseFile starts from dependency's own file and keeps only :mvn/version lines in
 * the inherited coordinates set. Both routes add entries through addArtifact, and both call
 * buildTree whether or not parsing succeeded, so a partial list still yields a tree.
 */
package cn.nornerio.codecheck.clojure;

import cn.nornerio.codecheck.exception.AnalysisException;
import cn.nornerio.common.data.nexus.GradleNode;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Set;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * collectArtifacts reads a classpath listing from depsFile. parseFile reads deps.edn lines. Both
 * end by building a flat tree.
 */
public class DepsEdnParser extends BaseAnalyzer
{
    private static final Logger LOGGER = LoggerFactory.getLogger(DepsEdnParser.class);
    
    /**
     * Path of the classpath listing that collectArtifacts reads; parseFile never looks at it.
     */
    private String depsFile;
    
    /**
     * Supplies the file parseFile reads and the parent directory that buildTree names the root
     * after; both constructors set it.
     */
    private Dependency dependency;
    
    public DepsEdnParser(String depsFile, Dependency dependency)
    {
        this.depsFile = depsFile;
        this.dependency = dependency;
    }
    
    /**
     * With this constructor depsFile stays null, so only parseFile can be used.
     */
    public DepsEdnParser(Dependency dependency)
    {
        this.dependency = dependency;
    }
    
    /**
     * SneakyThrows lets the AnalysisException for empty content escape undeclared.
     */
    @SneakyThrows
    @Override public final void collectArtifacts()
    {
        //获取deps.edn.log 文件
        //提取依赖
        String content = readFileContent(this.depsFile);
        // readFileContent returns null when reading fails, so an unreadable listing reaches this
        // check just as an empty one does.
        if (Utils.isEmpty(content))
        {
            throw new AnalysisException("错误，deps.edn.log 文件内容为空");
        }
        String[] arts = null;
        // Entries are split on ';' on Windows and ':' elsewhere, since Windows paths contain "C:".
        if (BaseAnalyzer.isWindows)
        {
            arts = content.split(";");
        }
        else
        {
            arts = content.split(":");
        }
        
        try
        {
            if (Utils.isEmpty(arts))
            {
                LOGGER.warn("错误，deps.edn.log 文件内容为空");
            }
            else
            {
                for (String path : arts)
                {
                    // The trim lets a last entry with a trailing newline pass. The untrimmed text
                    // does not matter afterwards, because the jar file name, the final part, is
                    // never read.
                    if (path.trim().endsWith("jar"))
                    {
                        String[] repository;
                        String artifactId, version, groupId;
                        String groupPath;
                        StringBuilder sb;
                        // Example: ".../repository/org/clojure/clojure/1.10.3/clojure-1.10.3.jar"
                        // leaves "/org/clojure/clojure/1.10.3/clojure-1.10.3.jar". Splitting that
                        // gives a leading empty part, then org, clojure, clojure, 1.10.3 and the
                        // jar.
                        int index = path.indexOf("repository");
                        if (BaseAnalyzer.isWindows)
                        {
                            // The cut starts BaseAnalyzer.repositoryOffset characters after where
                            // "repository" begins, so everything up to that directory is dropped.
                            String relativePath = path.substring(index + BaseAnalyzer.repositoryOffset);
                            // The Java literal "\\\\" is the regex \\, which matches one
                            // backslash, the Windows path separator.
                            repository = relativePath.split("\\\\");
                            
                        }
                        else
                        {
                            String relativePath = path.substring(index + BaseAnalyzer.repositoryOffset);
                            repository = relativePath.split("/");
                        }
                        // Counting from the end, the third-last part is the artifactId (clojure)
                        // and the second-last is the version (1.10.3). Any exception ends the
                        // whole loop, keeping artifacts added so far.
                        artifactId = repository[repository.length - 3];
                        version = repository[repository.length - 2];
                        sb = new StringBuilder();
                        // Collects every part before the artifactId, including the empty leading
                        // part, and follows each with a dot.
                        for (int i = 0; i < repository.length - 3; i++)
                        {
                            sb.append(repository[i]).append(".");
                        }
                        groupPath = sb.toString();
                        // The parts before the artifact join to ".org.clojure.". Cutting from the
                        // first dot to the last dot gives org.clojure.
                        groupId =
                            groupPath
                                .substring(groupPath.indexOf(".") + 1, groupPath.lastIndexOf("."));
                        // addArtifact does no duplicate check of its own, so a jar listed twice is
                        // added twice.
                        this.addArtifact(groupId, artifactId, version);
                    }
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.warn("构建clojure依赖失败，原因：{}", e.getMessage());
        }
        // The tree is built even after a failure, from whatever was collected.
        buildTree(this.dependency);
    }
    
    @Override public final void parseFile()
    {
        // parseFile reads the dependency's own file, not depsFile, so it works with either
        // constructor.
        File file = this.dependency.getActualFile();
        
        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        try
        {
            fis = new FileInputStream(file);
            // The deps.edn is decoded as UTF-8, whatever the platform default is.
            isr = new InputStreamReader(fis, "UTF-8");
            br = new BufferedReader(isr);
            // If reading fails, coordinates stays as before, and the forEach below throws into its
            // catch.
            this.coordinates = readCoordinates(br);
        }
        
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Each stream is closed in its own try, so one failing close does not skip the others.
            // Closing br already closes the wrapped reader and stream; the later closes only
            // repeat that.
            if (br != null)
            {
                try
                {
                    br.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            if (isr != null)
            {
                try
                {
                    isr.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            if (fis != null)
            {
                try
                {
                    fis.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        
        try
        {
            // coordinates is the inherited field just filled by readCoordinates, and each entry
            // looks like "group/artifact : version".
            this.coordinates.forEach(s -> {
                // Only entries with exactly one colon are kept. Example:
                // "metastore/metastore-common : 0.0.1-SNAPSHOT".
                String[] nameAndVerison = s.split(":");
                if (Utils.isNotEmpty(nameAndVerison) && nameAndVerison.length == 2)
                {
                    String version = nameAndVerison[1].trim();
                    String groupId = null, artifactId = null;
                    String[] names = nameAndVerison[0].split("/");
                    if (Utils.isNotEmpty(names) && names.length > 0)
                    {
                        // A name without '/' uses the same text as groupId and artifactId.
                        if (names.length == 1)
                        {
                            groupId = artifactId = names[0].trim();
                        }
                        else
                        {
                            // With more than one '/', only the first two pieces are used and the
                            // rest are ignored.
                            groupId = names[0].trim();
                            artifactId = names[1].trim();
                        }
                    }
                    // If the name part splits into no pieces, as with a name made only of '/',
                    // both ids stay null and the entry is still added.
                    addArtifact(groupId, artifactId, version);
                }
            });
        }
        catch (Exception e)
        {
            LOGGER.error("硬解失败，文件：{},原因：{}",
                this.dependency.getActualFilePath(),
                e.getMessage());
        }
        // Runs even when the forEach failed, so the tree holds whatever entries were added before
        // the failure.
        buildTree(this.dependency);
    }
    
    /**
     * dependencies = { metastore/metastore = {
     * :git/sha "bbe26d4c21d8d43d0afee5b6e3b1941e5a28ea7f"}
     * metastore/metastore-common = {
     * :mvn/version "0.0.1-SNAPSHOT"}}
     */
    @SneakyThrows
    private static Set<String> readCoordinates(BufferedReader br)
    {
        // A HashSet drops identical lines. Its iteration order, not file order, decides the order
        // in which parseFile adds artifacts.
        Set<String> coordinates = new HashSet<>();
        String line;
        String coordinate;
        // An IOException from readLine is rethrown through SneakyThrows and lands in parseFile's
        // IOException catch.
        while ((line = br.readLine()) != null)
        {
            // Only lines carrying ":mvn/version" count; git-only entries are skipped. A line that
            // also mentions :extra-deps is skipped too.
            if (!line.contains(":mvn/version") || line.contains(":extra-deps"))
            {
                continue;
            }
            // "{:mvn/version" must be replaced before '{' is stripped, or the marker would remain.
            // Example: {:deps {foo/bar {:mvn/version "1.0"}} becomes foo/bar : 1.0. The marker
            // must be written without a space after '{'.
            coordinate = line.replaceAll("\\{:mvn/version", ":").replaceAll("\\}", "")
                .replaceAll(":deps", "").replaceAll("\\{", "").replaceAll("\"", "")
                .trim();
            // One line gives one entry, so a line holding two dependencies, like a/b {:mvn/version
            // "1"} c/d {:mvn/version "2"}, becomes a/b : 1 c/d : 2. That entry has two colons, so
            // parseFile later drops it.
            coordinates.add(coordinate);
        }
        return coordinates;
    }
    
    /**
     * Replaces rootNode on every call and adds one child for each element of components as it
     * stands, with no filtering or ordering of its own.
     */
    private void buildTree(Dependency dependency)
    {
        try
        {
            // A file with no parent path makes getParentFile return null. The exception that
            // follows is logged by the catch below, and rootNode keeps its previous value.
            File rootFile = dependency.getActualFile().getParentFile();
            if (!rootFile.exists() || !rootFile.isDirectory())
            {
                LOGGER.error("无法创建clujore依赖树，文件:{}不存在或不是目录", rootFile.getAbsolutePath());
                return;
            }
            String groupId = rootFile.getName();
            //当前文件夹  名字  版本  类型
            this.rootNode = new GradleNode(null, groupId, "unknown", "MAVEN");
            //依赖包，加入树
            super.components.forEach(e -> super.rootNode
                .addChildNode(new GradleNode(e.groupId, e.artifactId, e.version, "MAVEN")));
        }
        catch (Exception e)
        {
            LOGGER.error("文件：{}->:clujore依赖树构建失败，错误：{}", dependency.getActualFilePath(), e.getMessage());
        }
    }
    
    /**
     * Both parse routes add entries only through this method.
     */
    private void addArtifact(String groupId, String artifactId, String version)
    {
        super.components.add(new MavenDependency(groupId, artifactId, version));
    }
    
    /**
     * Reads the whole file with one read call into a buffer sized by file length. Returns null on
     * an IOException.
     */
    private static String readFileContent(String filePath)
    {
        // filePath must not be null, because new File throws NullPointerException for a null path,
        // as happens when collectArtifacts runs after the one-argument constructor.
        File file = new File(filePath);
        String charsetName = "UTF-8";
        // A missing file reports length 0, so the buffer is empty; opening it then throws
        // FileNotFoundException, which is printed, and null is returned.
        byte[] bytes = new byte[Long.valueOf(file.length()).intValue()];
        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(file);
            fis.read(bytes);
            return new String(bytes, charsetName);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (fis != null)
                {
                    fis.close();
                }
            }
            catch (IOException e)
            {
                // A failure while closing is only logged; a successful read has already fixed the
                // return value.
                LOGGER.warn("格式化deps.edn.log 文件过程出错，{}", e.getMessage());
            }
            
        }
        return null;
    }
}
