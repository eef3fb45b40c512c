/*
 * Turns the "dependencies" object of a JSON manifest into name and version pairs and a one-level
 * GradleNode tree typed "cmake". parse fills a private set of name:version strings.
 * collectDependencies splits each string back into a CmakeDependency in the public list, and
 * buildTree reads that list. Each step therefore depends on the earlier one having run on the same
 * instance. Only IO failures are caught in parse, while tree failures are logged.
 */
package cn.nornerio.codecheck.cmake;

import cn.nornerio.common.data.nexus.GradleNode;
import cn.nornerio.common.dependency.Dependency;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * Reads a JSON manifest's "dependencies" object. Call parse, then collectDependencies, then
 * buildTree: each step reads what the previous one filled.
 */
public class ClibManifestParser
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ClibManifestParser.class);
    
    /**
     * collectDependencies appends here, so calling it twice duplicates every entry.
     */
    public List<CmakeDependency> dependencies = new ArrayList<>();
    
    /**
     * Stays null until buildTree finds the manifest's parent directory; each successful call
     * replaces it.
     */
    public GradleNode rootNode;
    
    /**
     * Holds the "name:version" strings written by parse, which only collectDependencies reads.
     */
    private Set<String> coordinates = new HashSet<>();
    
    private Dependency dependency;
    
    public ClibManifestParser(Dependency dependency)
    {
        this.dependency = dependency;
    }
    
    /**
     * json=com.alibaba.fastjson.JSONObject
     * {"dependencies": {
     *  "libflutter": "*"
     * }
     */
    public final void parse()
    {
        // No charset is given, so the platform default decodes the file; try-with-resources closes
        // the whole reader chain.
        try (BufferedReader br =
            new BufferedReader(new InputStreamReader(new FileInputStream(this.dependency.getActualFile()))))
        {
            String json = IOUtils.toString(br);
            if (StringUtils.isBlank(json))
            {
                // A blank file leaves coordinates empty, and collectDependencies then only logs a
                // warning.
                return;
            }
            // Only IOException is caught in this method, so a top-level array (a
            // ClassCastException here) or a parse error reaches the caller.
            JSONObject jo = (JSONObject)JSON.parse(json);
            if (jo != null)
            {
                JSONObject dependencies = jo.getJSONObject("dependencies");
                if (dependencies != null)
                {
                    for (Map.Entry<String, Object> dependency : dependencies.entrySet())
                    {
                        // Quote characters are stripped from both key and value.
                        String name = dependency.getKey().replaceAll("\"|'", "");
                        // Each value is cast to String, so a non-string value such as a nested
                        // object throws ClassCastException out of parse.
                        String version = ((String)dependency.getValue()).replaceAll("\"|'", "");
                        //最新版本无法断定
                        if (version.equals("*"))
                        {
                            // The "*" value is stored as the literal marker
                            // fillWithDBLatestVersion instead.
                            version = "fillWithDBLatestVersion";
                        }
                        // Stored in a Set, so repeated name:version pairs collapse. Example:
                        // "libflutter": "*" becomes libflutter:fillWithDBLatestVersion.
                        String s_name_version = name.trim() + ":" + version.trim();
                        this.coordinates.add(s_name_version);
                    }
                }
            }
        }
        catch (IOException e)
        {
            LOGGER.error("[Clib]解析失败，文件路径：{},错误原因：{}",
                this.dependency.getActualFilePath(),
                e.getMessage());
        }
    }
    
    /**
     * Each entry in dependencies becomes one direct child with a null first argument, its name and
     * its version. The list is read as it stands, duplicates included.
     */
    public final void buildTree()
    {
        try
        {
            // The root node is named after the manifest's parent directory.
            File rootFile = this.dependency.getActualFile().getParentFile();
            if (!rootFile.exists() || !rootFile.isDirectory())
            {
                LOGGER.error("无法创建Clib依赖树，文件:{}不存在或不是目录", rootFile.getAbsolutePath());
                return;
            }
            String groupId = rootFile.getName();
            //当前文件夹  名字  版本  类型
            this.rootNode = new GradleNode(null, groupId, "unknown", "cmake");
            //依赖包，加入树
            this.dependencies.stream()
                .forEach(e -> this.rootNode.addChildNode(new GradleNode(null, e.name, e.version, "cmake")));
        }
        catch (Exception e)
        {
            LOGGER.error("文件：{}->:clib依赖树构建失败，错误：{}", this.dependency.getActualFilePath(), e.getMessage());
        }
    }
    
    public final void collectDependencies()
    {
        // With no coordinates, the dependencies list is left unchanged.
        if (CollectionUtils.isEmpty(this.coordinates))
        {
            LOGGER.warn("[clib]解析没有提取到第三方库信息........,文件：{}", this.dependency.getActualFilePath());
            return;
        }
        // HashSet order, not manifest order, decides the order in which entries land in
        // dependencies and later in the tree.
        this.coordinates.stream().forEach(coord -> {
            // Split at the first colon only, so a version containing ':' stays whole.
            String name = StringUtils.substringBefore(coord, ":");
            // For example, libflutter:fillWithDBLatestVersion gives the name libflutter and the
            // version fillWithDBLatestVersion.
            String version = StringUtils.substringAfter(coord, ":");
            this.dependencies.add(new CmakeDependency(name, version));
        });
    }
    
}
