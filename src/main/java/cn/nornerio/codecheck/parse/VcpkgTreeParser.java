/*
 * Reads vcpkg output files and collects the installed libraries as "name:version" strings, then
 * builds from them a flat tree that hangs off the declaring directory. parse must run before
 * getRootNode or the dependencies list are read. It fills the shared libraries set from two file
 * kinds: info files are scanned with a regex, and list files are split into columns. Each set
 * entry then becomes a CmakeDependencyBuilder and a child GradleNode under one root. The set drops
 * entries that repeat across files.
 */
package cn.nornerio.codecheck.parse;

import cn.nornerio.codecheck.analyzer.VcpkgAnalyzer;
import cn.nornerio.common.data.nexus.GradleNode;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * vcpkg组件解析器，生成第三方库列表和依赖树结构
 *
 */
public class VcpkgTreeParser {
    private static final Logger LOGGER = LoggerFactory.getLogger(VcpkgTreeParser.class);
    private List<File> files;
    private Dependency dependency;
    // 存储所有分析到的依赖
    public List<CmakeDependencyBuilder> dependencies = new ArrayList<>();
    //组件树
    private GradleNode rootNode;
    //缩进字符串
    public static String INDENT = "  ";
    //安装包列表
    private Set<String> libraries = new HashSet<>();

    /**
     * @param files             待解析目录下的所有文件
     * @param libraryDependency 待解析的依赖对象
     */
    public VcpkgTreeParser(List<File> files, Dependency libraryDependency) {
        this.files = files;
        this.dependency = libraryDependency;
    }


    public final GradleNode getRootNode() {
        return rootNode;
    }

    /**
     * 开始解析文件，生成第三方库列表
     */
    public final void parse() {
        //目录下无文件
        if (Utils.isEmpty(files)) {
            // Returning here skips the tree building too, so getRootNode gives null.
            return;
        }

        //依次处里文件
        files.stream().forEach(file -> {
            String line;
            List<String> keys = new ArrayList<>();
            // InputStreamReader without a charset decodes with the platform default encoding.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
                //info 文件
                if (file.getName().endsWith(VcpkgAnalyzer.VCPKG_INSTALLED_INFO)) {
                    String content = IOUtils.toString(reader);
                    //使用正则提取库的安装信息
                    Pattern pattern = Pattern.compile("\\S*\\[\\S*\\]:\\S*\\s*->\\s*\\S*");
                    Matcher matcher = pattern.matcher(content);
                    while (matcher.find()) {
                        keys.add(matcher.group());
                    }
                    if (Utils.isNotEmpty(keys)) {
                        for (String key : keys) {
                            //兼容 Root of a triplet is reverse#21fc4ca:@0 -> unknown-0.3.3#44358b7:x64-windows-rel 配置项：reverse:unknown
                            String depName = StringUtils.substringBefore(StringUtils.substringBefore(key, ":"), "[");
                            //兼容 libpng[core,simd]:x64-windows@1.6.43#2 -> 1.6.43#2#2     配置项：libppng:1.6.43
                            String depVersion = StringUtils.substringBefore(StringUtils.substringAfter(key, "->"), "#");
                            libraries.add(depName.trim() + ":" + depVersion.trim());
                        }

                    }
                }
                //list文件，前的空格的个数不定
                else if (file.getName().endsWith(VcpkgAnalyzer.VCPKG_INSTALLED_LIST)) {
                    while ((line = reader.readLine()) != null) {
                        //将行字符串中超过2个空格转为2个空格
                        line = line.replaceAll("[\\s]{2,}", INDENT);
                        //兼容 libpng[core,png,simd]:x64-windows@1.6.43#2     配置项：libppng:1.6.43
                        String depName = StringUtils.substringBefore(StringUtils.substringBefore(line, INDENT), ":");
                        // The version is the text between the first and the last separator, cut at
                        // "#". So "pkg:x64  1.2#1  desc" gives "1.2". A line with fewer than two
                        // separators yields an empty version.
                        String depVersion = StringUtils.substringBefore(StringUtils.substringAfter(StringUtils.substringBeforeLast(line, INDENT), INDENT), "#");
                        libraries.add(depName.trim() + ":" + depVersion.trim());
                    }
                }
                // The count is the size of the shared set so far, not the number of libraries
                // found in this file.
                LOGGER.info("[vcpkg命令行解析],解析文件:{},第三方库信息提取完成，共{}个", file.getName(), libraries.size());
            } catch (IOException e) {
                // A read failure is logged, and the other files are still processed.
                LOGGER.error(e.getMessage());
            }
        });
        //根据依赖信息构造依赖树
        if (CollectionUtils.isEmpty(libraries)) {
            LOGGER.warn("[vcpkg]命令解析没有提取到第三方库信息........");
        } else {
            this.libraries.stream().forEach(library -> {
                // The entry is split at its first ":", so the name holds no colon and the rest
                // becomes the version.
                String depName = StringUtils.substringBefore(library, ":");
                String version = StringUtils.substringAfter(library, ":");
                dependencies.add(new CmakeDependencyBuilder(depName, version));
            });
        }
        try {
            // The tree's root is the directory that contains the dependency's actual file, and it
            // is named after that directory.
            File dir = this.dependency.getActualFile().getParentFile();
            if (!dir.exists() || !dir.isDirectory()) {
                LOGGER.error("无法创建vcpkg依赖树，文件:{}不存在或不是目录", dir.getAbsolutePath());
                return;
            }
            String name = dir.getName();
            this.rootNode = new GradleNode(null, name, "unknown", "cmake");
            this.dependencies.stream().forEach(dependencyBuilder -> {
                // Every component becomes a direct child of the root, so the tree is only one
                // level deep.
                this.rootNode.addChildNode(new GradleNode(null, dependencyBuilder.name, dependencyBuilder.version, "cmake"));
            });
        } catch (Exception e) {
            // Any exception while building the tree is logged. The root node may then be left
            // unset or only partly filled.
            LOGGER.error("文件：{}->:vcpkg依赖树构建失败，错误：{}", this.dependency.getActualFilePath(), e.getMessage());
        }

    }

}
