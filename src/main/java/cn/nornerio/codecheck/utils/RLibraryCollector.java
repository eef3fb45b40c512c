/*
 * Extracts package names from library(...) calls in R sources and records them in the engine's R
 * library set and maps. writeRLibraryContent runs the collector for one dependency. It then writes
 * the engine's set and name-to-path map as "rLibrarySet@name" and "rLibraryMap@name::path" lines
 * under an "isSecondProcess" header, stores that as the dependency's content and clears the set
 * and map. loadRLibraryState reads such lines back into the engine.
 */
package cn.nornerio.codecheck.utils;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.utils.Utils;

import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 收集R文件中的library依赖并写入到Dependency
 */
public class RLibraryCollector {

    private static final Logger LOGGER = LoggerFactory.getLogger(RLibraryCollector.class);
    /**
     * Group 1 is greedy up to the last ) on the trimmed line, e.g. library(dplyr) gives "dplyr".
     */
    private static final Pattern libraryPattern = Pattern.compile("^library\\s*\\((.*)\\)");

    /**
     * 作用：保存R库
     * @param rDep
     * @param engine
     */
    public static void writeRLibraryContent(Dependency rDep,Engine engine){
        String fileContent = "isSecondProcess\n";
        // The header length lets the code tell below whether any library lines were appended.
        int originFileContentLength = "isSecondProcess\n".length();
        collectRLibraries(rDep,engine);
        for (String value : engine.getrLibrarySet()){
            fileContent += "rLibrarySet@" + value + "\n";
        }
        for (Map.Entry<String,String> value : engine.getrLibraryMap().entrySet()){
            String data = String.format("%s::%s",value.getKey(),value.getValue());
            fileContent += "rLibraryMap@" + data + "\n";
        }
        // The set and map are cleared after serialising, so the next call starts from whatever is
        // added in between; rLibraryFileMap keeps its entries.
        engine.getrLibrarySet().clear();
        engine.getrLibraryMap().clear();
        // With no library lines the content is left unchanged, and a non-component dependency is
        // removed from the engine.
        if (fileContent.length() > originFileContentLength){
            rDep.setContent(fileContent);
        }else{
            if (!rDep.isComponent()) {   //移除源码文件
                engine.removeDependency(rDep);
            }
        }
    }

    public static void loadRLibraryState(Engine engine,File dataFile){
        try {
            List<String> content = FileUtils.readLines(dataFile, "utf-8");
            List<String> content_single;
            // Set lines are added with the prefix removed. Map lines are split on "::" into
            // trimmed name and path, and putIfAbsent keeps any path already in the engine.
            content_single = content.stream().filter(t -> t.startsWith("rLibrarySet@")).collect(Collectors.toList());
            content_single.stream().forEach(t->{
                String libSetContent = t.replace("rLibrarySet@","");
                engine.getrLibrarySet().add(libSetContent);
            });
            content_single = content.stream().filter(t -> t.startsWith("rLibraryMap@")).collect(Collectors.toList());
            if (!Utils.isEmpty(content_single)){
                content_single.stream().forEach(t ->{
                    String libMapContent = t.replace("rLibraryMap@","");
                    engine.getrLibraryMap().putIfAbsent(libMapContent.split("::")[0].trim(),libMapContent.split("::")[1].trim());
                });

            }
        } catch (IOException e) {
            LOGGER.error("读取文件错误：{}，原因：{}",dataFile.getAbsolutePath(),e.getMessage());
        }
    }

    /**
     * 收集R依赖库信息
     * @param dep
     * @param engine
     */
    public static void collectRLibraries(Dependency dep,Engine engine){

        File sourceFile = dep.getActualFile();
        HashSet<String> libraries = Sets.newHashSet();
        try {
            FileUtils.readLines(sourceFile,"utf-8").stream().forEach(t ->{
                Matcher matcher;
                if ((matcher = libraryPattern.matcher(t.trim())).find()){
                    String packageName = matcher.group(1);
                    //去除引号
                    packageName = packageName.replace("\"","");
                    libraries.add(packageName);
                    engine.getrLibrarySet().add(packageName);
                    // putIfAbsent keeps the first file seen per package: rLibraryMap stores the
                    // actual file's absolute path and rLibraryFileMap the dependency's file path.
                    engine.getrLibraryMap().putIfAbsent(packageName,sourceFile.getAbsolutePath());
                    engine.getrLibraryFileMap().putIfAbsent(packageName,dep.getFilePath());
                }
            });
        } catch (IOException e) {
            LOGGER.error("读取文件错误，文件：{}，原因：{}",sourceFile.getAbsolutePath(),e.getMessage());
        }
    }
}
