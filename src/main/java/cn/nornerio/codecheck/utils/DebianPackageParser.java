/*
 * Builds Debian package dependency data in two ways. parseDebianControlFile splits a status or
 * control file into blank-line-separated blocks. Each block with Package, Version and Architecture
 * fields becomes a direct dependency and a tree node, with its Depends and Pre-Depends entries
 * hung below it as indirect dependencies. scanInstalledPackages instead runs dpkg -l and apt list
 * --installed into files under the given path and records each listed package through
 * DependencyFactory.addVirtualDependency. It then replaces the engine's dependency list with a
 * copy deduplicated by name and adds a flat tree for the distro:project ecosystem.
 */
package cn.nornerio.codecheck.utils;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.codecheck.command.ShellCommand;
import cn.nornerio.common.data.nexus.GradleNode;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.utils.Utils;

import com.github.packageurl.MalformedPackageURLException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebianPackageParser {
    private static final Logger LOGGER = LoggerFactory.getLogger(DebianPackageParser.class);
    /**
     * Holds the distro passed to the latest scanInstalledPackages call, and every call overwrites
     * it; that method itself reads its parameter of the same name.
     */
    private static String distro = "debian";

    /**
     * 解析debian包的控制文件（可能是status、control）
     */
    public static void parseDebianControlFile(Dependency dependency,Engine engine,String projectName){
        File controlFile = new File(dependency.getActualFilePath());
        try {
            List<String> statusFileLines = FileUtils.readLines(controlFile,"utf-8");
            // An empty separator splits blocks on blank lines, matching the stanza layout of dpkg
            // status and control files.
            List<List<String>> packagesLines = splitControlBlocks(statusFileLines,"");
            // The parent node is a placeholder, and every kept package block becomes a child of
            // it.
            GradleNode projectNode = new GradleNode("unknown","unknown","unknown",dependency.getEcosystem());
            for (List<String> packageLines:packagesLines){
                try {
                    List<String> nameLines = packageLines.stream().filter(line->{
                        if (Utils.isNotEmpty(line.trim()) && line.startsWith("Package:")) return true;
                        return false;
                    }).collect(Collectors.toList());
                    // Blocks without a Package line, such as a lone trailing blank line, are
                    // skipped.
                    if (Utils.isEmpty(nameLines)) continue;
                    // Splitting "Package: curl" on the field name gives an empty first part and "
                    // curl", which is trimmed to curl.
                    String dependencyName = nameLines.get(0).split("Package:")[1].trim();
                    List<String> versionLines = packageLines.stream().filter(line->{
                        if (Utils.isNotEmpty(line.trim()) && line.startsWith("Version:")) return true;
                        return false;
                    }).collect(Collectors.toList());
                    // A block missing Version or Architecture makes get(0) throw
                    // IndexOutOfBoundsException, which the catch below turns into skipping that
                    // block.
                    String dependencyVersion = versionLines.get(0).split("Version:")[1].trim();
                    List<String> archLines = packageLines.stream().filter(line->{
                        if (Utils.isNotEmpty(line.trim()) && line.startsWith("Architecture:")) return true;
                        return false;
                    }).collect(Collectors.toList());
                    // Architecture must be present for the block to be kept, but its value is not
                    // stored.
                    String dependencyArch = archLines.get(0).split("Architecture:")[1].trim();
                    Dependency finalDependency = new Dependency(dependency.getEcosystem(), dependency.getActualFilePath(), dependency.getFilePath(), dependency.getFileName(), dependencyName, dependencyVersion, true);
                    finalDependency.setDepth(dependency.getDepth());
                    DependencyFactory.applyIdentifiers(finalDependency);
                    GradleNode finalDependencyNode = new GradleNode("", dependencyName, dependencyVersion, dependency.getEcosystem());
                    // Only lines that start with the field name are taken, so indented
                    // continuation lines of a folded Depends field are not read.
                    List<String> dependsLines = packageLines.stream().filter(line->{
                        if (line.startsWith("Depends:") || line.startsWith("Pre-Depends:")) return true;
                        else return false;
                    }).collect(Collectors.toList());
                    dependsLines.stream().forEach(line->{
                        // Splitting on "Depends:" also works for Pre-Depends lines, since
                        // "Pre-Depends:" ends with that text and the part after it is taken.
                        String dependsString = line.split("Depends:")[1].trim();
                        try {
                            buildDependsDependencies(finalDependencyNode,engine,dependsString,finalDependency);
                        }catch (MalformedPackageURLException e){
                            // A package URL failure in one Depends line is logged and does not
                            // stop the package.
                            LOGGER.error("为{}构建PackageUrl错误，原因：{}",dependsString,e.getMessage());
                        }
                    });
                    projectNode.addChildNode(finalDependencyNode);
                    String dependencyLine = String.format("Package: %s",dependencyName);
                    // The whole file is read again for each block and stored as the detail
                    // content, with "Package: name" as the line that locates it.
                    String fileContent = Utils.getFileContent(dependency.getActualFile());
                    finalDependency.setDepExtDetail("直接依赖",dependency.getDepth(),"compile","file",dependency.getFilePath(),dependency.getFilePath(),fileContent,dependencyLine,"available",false);
                    // A MalformedPackageURLException from applyIdentifiers is not caught per
                    // block, so it ends the loop and the project node is then not added.
                    engine.addDependency(finalDependency);
                }catch (IndexOutOfBoundsException e){
                    //字段不完整的包块直接跳过
                }
            }
            // The project node is added even when no package block was kept.
            engine.getGradleDependencyTrees().add(projectNode);
        }catch (IOException e){
            LOGGER.error("读取{}文件错误，原因：{}",controlFile.getName(),e.getMessage());
        }catch (MalformedPackageURLException e){
            LOGGER.error("构建PackageUrl错误，原因：{}",e.getMessage());
        }
    }

    /**
     * 解析Depends字段中的依赖，挂到包节点下并写入引擎
     */
    private static Set<Dependency> buildDependsDependencies(GradleNode packageNode, Engine engine, String dependsString, Dependency parentDependency) throws MalformedPackageURLException {
        // Each comma-separated item becomes one or two indirect dependencies, which are added to
        // the engine, hung under packageNode and collected in the returned set.
        Set<Dependency> dependsDependencies = new HashSet<>();
        String[] dependsItems = dependsString.split(",");
        //匹配带版本约束的依赖，如 name (>= version)
        Pattern versionPattern = Pattern.compile("\\S*\\s*(\\([^\\)]*\\))");
        for (String dependsItem : dependsItems) {
            Dependency dependsDependency = new Dependency(new File(parentDependency.getActualFilePath()));
            dependsDependency.setEcosystem(parentDependency.getEcosystem());
            dependsDependency.setDepExtDetail("间接依赖", parentDependency.getDepth(), "compile", "file", parentDependency.getFilePath(), parentDependency.getFilePath(), "", "", "available", false);
            Matcher matcher = versionPattern.matcher(dependsItem);
            if (matcher.find()) {
                // For that example the name is libc6; in "a | b (>= 1)" only b is taken, because
                // it is the run before the parentheses.
                dependsDependency.setName(matcher.group(0).split("\\(")[0].trim());
                // Regex alternation tries ">" before ">=", so "(>= 2.34)" splits into "(", "" and
                // " 2.34)". The last part, with ")" removed and trimmed, is 2.34, and the operator
                // is not kept.
                String[] versionParts = matcher.group(1).split(">|>=|=|<|<=");
                dependsDependency.setVersion(versionParts[versionParts.length - 1].replace(")", "").trim());
                DependencyFactory.applyIdentifiers(dependsDependency);
                packageNode.addChildNode(new GradleNode("", dependsDependency.getName(), dependsDependency.getVersion(), dependsDependency.getEcosystem()));
                engine.addDependency(dependsDependency);
                dependsDependencies.add(dependsDependency);
            } else {
                //无版本约束，可能是 a | b 形式的可选依赖
                String[] alternatives = dependsItem.split("\\|");
                // For "a | b | c" the first name gets the placeholder version, the second is added
                // below, and any further alternative is ignored.
                dependsDependency.setName(alternatives[0].trim());
                dependsDependency.setVersion("fillWithDBLatestVersion");
                DependencyFactory.applyIdentifiers(dependsDependency);
                packageNode.addChildNode(new GradleNode("", dependsDependency.getName(), dependsDependency.getVersion(), dependsDependency.getEcosystem()));
                engine.addDependency(dependsDependency);
                dependsDependencies.add(dependsDependency);
                // The second alternative is recorded the same way, also as an indirect dependency
                // of the parent.
                if (alternatives.length > 1) {
                    Dependency alternativeDependency = new Dependency(new File(parentDependency.getActualFilePath()));
                    alternativeDependency.setName(alternatives[1].trim());
                    alternativeDependency.setVersion("fillWithDBLatestVersion");
                    alternativeDependency.setEcosystem(parentDependency.getEcosystem());
                    DependencyFactory.applyIdentifiers(alternativeDependency);
                    packageNode.addChildNode(new GradleNode("", alternativeDependency.getName(), alternativeDependency.getVersion(), alternativeDependency.getEcosystem()));
                    alternativeDependency.setDepExtDetail("间接依赖", parentDependency.getDepth(), "compile", "file", parentDependency.getFilePath(), parentDependency.getFilePath(), "", "", "available", false);
                    engine.addDependency(alternativeDependency);
                    dependsDependencies.add(alternativeDependency);
                }
            }
        }
        return dependsDependencies;
    }

    /**
     * 按分隔行把控制文件切分为一个个包块
     */
    private static List<List<String>> splitControlBlocks(List<String> linesList, String separator) {
        // Collects the indexes of blank lines. Every block after the first starts at its
        // separator, so those blocks begin with a blank line.
        List<Integer> separatorIndexes = new ArrayList<>();
        for (int i=0;i<linesList.size();i++){
            if (linesList.get(i).trim().equals(separator)) separatorIndexes.add(i);
        }
        List<List<String>> blocks = new ArrayList<>();
        //没有分隔行时整个文件就是一个包块
        if (Utils.isEmpty(separatorIndexes)) {
            blocks.add(linesList);
            return blocks;
        }
        // With lines [P1, V1, "", P2, V2] the only separator is at 2, so this loop yields [P1, V1]
        // and the tail step below yields ["", P2, V2].
        for (int i = 0; i < separatorIndexes.size(); i++) {
            if (i == 0) {
                List<String> linesBlock = linesList.subList(i, separatorIndexes.get(i));
                if (Utils.isNotEmpty(linesBlock)) {
                    blocks.add(linesBlock);
                }
            } else {
                List<String> linesBlock = linesList.subList(separatorIndexes.get(i - 1), separatorIndexes.get(i));
                if (Utils.isNotEmpty(linesBlock)) {
                    blocks.add(linesBlock);
                }
            }
        }
        // The tail after the last separator is always added, so a trailing blank line gives a
        // one-line blank block.
        List<String> linesBlock = linesList.subList(separatorIndexes.get(separatorIndexes.size() - 1), linesList.size());
        if (Utils.isNotEmpty(linesBlock)) {
            blocks.add(linesBlock);
        }
        return blocks;
    }

    /**
     * 通过dpkg -l 与 apt list --installed 扫描系统已安装的包
     */
    @SneakyThrows
    public static void scanInstalledPackages(Engine engine,String filePath,String projectName,String distro) {
        DebianPackageParser.distro = distro;
        //保存dpkg -l命令执行的结果
        String fileName = filePath+ File.separator+"dpkgInstalled.txt";
        String dpkgFolderPath = filePath + File.separator;
        // The listing reaches the file through the shell redirection in the command text; the
        // existence check below skips parsing when no file was written.
        String apmCommand = String.format("dpkg -l > %s",fileName);
        ShellCommand shellCommand = new ShellCommand(apmCommand,apmCommand);
        CommandExecutor.execute(shellCommand);
        if (new File(dpkgFolderPath+"dpkgInstalled.txt").exists()){
            List<String> lines = FileUtils.readLines(new File(dpkgFolderPath+"dpkgInstalled.txt"),"utf-8");
            lines.stream().filter(line->{
                // dpkg -l lines beginning with ii are packages wanted and installed, so headers
                // and packages in other states are skipped.
                return line.startsWith("ii");
            }).collect(Collectors.toList()).stream().forEach(line->{
                // extractFieldToken takes the first whitespace-bounded token, so "ii  libc6:amd64
                // 2.36-9  amd64 ..." gives " libc6:amd64  " with one leading space removed.
                String packageName = extractFieldToken(line);
                // Removing that text leaves "ii 2.36-9  amd64 ...", so the next call yields
                // "2.36-9  ", which is trimmed when stored.
                line = line.replace(packageName,"");
                String packageVersion = extractFieldToken(line);
                line = line.replace(packageName,"").replace(packageVersion,"");
                String packageInfo = extractFieldToken(line);
                try {
                    //写入依赖到引擎实例中，包名去掉 :amd64 之类的架构后缀
                    DependencyFactory.addVirtualDependency(distro+":"+projectName,engine,"",packageName.trim().split(":")[0],packageVersion.trim(),true);
                }catch (MalformedPackageURLException e){
                    e.printStackTrace();
                }
            });
        }
        //保存apt list --installed命令执行结果
        fileName = filePath+ File.separator+"aptInstalled.txt";
        apmCommand = String.format("apt list --installed > %s",fileName);
        shellCommand = new ShellCommand(apmCommand,apmCommand);
        CommandExecutor.execute(shellCommand);
        String aptFolderPath = filePath + File.separator;
        if (new File(aptFolderPath+"aptInstalled.txt").exists()){
            List<String> lines = FileUtils.readLines(new File(aptFolderPath+"aptInstalled.txt"),"utf-8");
            // Lines such as "adduser/oldstable,now 3.118 all [installed]" are read by position, so
            // each line after the header needs at least three space-separated fields.
            lines.stream().forEach(line->{
                if (line.equalsIgnoreCase("Listing...")) return ;
                String[] splits = line.split(" ");
                //如 adduser/oldstable,now，取 / 之前的包名
                String packageName = splits[0].split("/")[0].trim();
                String packageVersion = splits[1].trim();
                String packageInfo = splits[2].trim();
                try {
                    //写入依赖到引擎实例中
                    DependencyFactory.addVirtualDependency(distro+":"+projectName,engine,"",packageName,packageVersion,true);
                }catch (MalformedPackageURLException e){
                    e.printStackTrace();
                }
            });
        }
        //构建新的简单依赖树（按包名去重）
        GradleNode newProjectRoot = new GradleNode("unknown","unknown","unknown",distro+":"+projectName);
        // The engine now holds every dependency added so far. The TreeSet keeps the first one per
        // name, or per actual path when the name is null, across all ecosystems, so a package
        // listed by both dpkg and apt appears once. The result is sorted by that key.
        List<Dependency> oldDependencies = Arrays.asList(engine.getDependencies());
        //没有包名的文件依赖（如扫描到的 debian_version）按文件路径区分，全部保留
        List<Dependency> finalDependencies = oldDependencies.stream().collect(Collectors.collectingAndThen(
                Collectors.toCollection(()-> new TreeSet<>(Comparator.comparing((Dependency dependency) ->
                        dependency.getName() == null ? dependency.getActualFilePath() : dependency.getName()))),ArrayList::new));
        // All entries of this distro:project ecosystem are removed from the engine before the
        // deduplicated list replaces the whole list below.
        Arrays.asList(engine.getDependencies()).stream().filter(dependency -> {
            return (distro+":"+projectName).equalsIgnoreCase(dependency.getEcosystem());
        }).forEach(dependency -> {
            engine.removeDependency(dependency);
        });
        // The tree is flat: one child per deduplicated package of this ecosystem, with no depends
        // relations.
        finalDependencies.stream().filter(dependency -> {
            return (distro+":"+projectName).equalsIgnoreCase(dependency.getEcosystem());
        }).forEach(dependency -> {
            newProjectRoot.addChildNode(new GradleNode("",dependency.getName(),dependency.getVersion(),dependency.getEcosystem()));
        });
        engine.getGradleDependencyTrees().add(newProjectRoot);
        // Replaces the engine's whole list, so same-named dependencies from other ecosystems are
        // reduced to one as well.
        engine.setDependencies(finalDependencies);
    }

    /**
     * Returns the file's text trimmed, or an empty string when the file is empty or cannot be
     * read; read failures are only logged as warnings.
     */
    public static String readTrimmedFile(String systemInfoPath){
        String systemInfo = "";
        try {
            systemInfo = FileUtils.readFileToString(new File(systemInfoPath), "utf-8");
            if (Utils.isNotEmpty(systemInfo)) systemInfo = systemInfo.trim();
            else systemInfo = "";
        }catch (Exception e){
            LOGGER.warn("文件读取失败，原因：{}",e.getMessage());
        }
        return systemInfo;
    }

    private static String extractFieldToken(String line) {
        String fieldToken = line;
        // The pattern needs whitespace before the token, so a leading word such as ii is never
        // returned; when nothing matches, the whole line is returned unchanged.
        Matcher matcher = Pattern.compile("\\s+[^\\s]+\\s+").matcher(line);
        if (matcher.find()){
            String heading = matcher.group(0);
            // replaceFirst removes only one leading space and keeps the trailing whitespace, so
            // callers trim the result.
            fieldToken = heading.replaceFirst(" ","");
        }
        return fieldToken;
    }
}
