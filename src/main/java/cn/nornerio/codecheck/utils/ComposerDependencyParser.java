/*
 * Turns Composer manifests into dependency records and a one-level tree under a root named after
 * the manifest's directory, and later reassigns which manifest each dependency is attributed to.
 * parseComposerProject chooses a reader by file name. composer.json yields require entries with a
 * placeholder version, while installed.json, or any other file with a packages array, yields
 * pinned name/version pairs. Each entry goes through DependencyFactory.processDependency and
 * becomes a child node, and the tree reaches the Engine only when at least one child was built.
 * The assign methods call parseComposerProject in collect-only mode to learn the require names,
 * then set a direct or indirect rank on dependencies that already exist. runComposerInstall runs
 * composer install in a given directory.
 */
package cn.nornerio.codecheck.utils;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.codecheck.command.ShellCommand;
import cn.nornerio.common.data.nexus.GradleNode;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.utils.Utils;

import com.github.packageurl.MalformedPackageURLException;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonValue;

import lombok.SneakyThrows;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 *     composer.json ,installed.json 依赖解析处理类
 * </p>
 *
 */
public class ComposerDependencyParser {

    private static final Logger LOGGER = LoggerFactory.getLogger(ComposerDependencyParser.class);

    /**
     * 解析composer.json,installed.json
     */
    public static GradleNode parseComposerProject(String fileName, String filePath, File file, Engine engine, List<String> directDependencies, boolean... optional) {
        // rootNode stays null only if an exception occurs before it is created; after that the
        // caller gets the root even when no children were found.
        GradleNode rootNode = null;
        try {
            List<GradleNode> dependentNodes = new LinkedList<GradleNode>();
            JsonReader jsonReader = Json.createReader(FileUtils.openInputStream(file));
            // The root is named after the directory holding the manifest, so
            // /work/shop/composer.json gives "shop"; group and version are left empty.
            String phpProjectName = new File(file.getParent()).getName();
            rootNode = new GradleNode("",phpProjectName,"","php");
            if (file.getName().endsWith("composer.json")){
                JsonObject rootObject = jsonReader.readObject();
                // At least one optional flag must be passed, since optional[0] is read here. When
                // it is true, the require names are handed back through directDependencies and
                // addRequiredPackages returns before adding any node, so no tree is added to the
                // engine. When it is false, the names are discarded and only the nodes matter.
                if (optional[0]) directDependencies.addAll(collectRequires(engine,dependentNodes,rootObject,file,filePath,optional[0]));
                else collectRequires(engine,dependentNodes,rootObject,file,filePath,false);
            }else if (file.getName().endsWith("installed.json")){
                // installed.json is read as a top-level array of package objects.
                addInstalledPackages(engine,dependentNodes,jsonReader.readArray(),fileName,filePath);
            }else{
                JsonObject jsonObject = jsonReader.readObject();
                // Any other file name is read as an object and only its packages array is used; an
                // object without that array yields no nodes.
                if (jsonObject.containsKey("packages")){
                    addInstalledPackages(engine,dependentNodes,jsonObject.getJsonArray("packages"),fileName,filePath);
                }
            }
            // The tree is attached and handed to the engine only when at least one node was built,
            // so the collect-only call made by the assign methods never adds a tree.
            if (Utils.isNotEmpty(dependentNodes)){
                rootNode.getChildren().addAll(dependentNodes);
                GradleTreeUtils.propagatePackaging(rootNode,"composer");
                engine.addDependencyTree(rootNode);
            }
        }catch (Exception e){
            // Any failure, including a package without a name or version field, is printed and
            // swallowed; the nodes collected so far are then not attached, and the root is still
            // returned.
            e.printStackTrace();
        }
        return rootNode;
    }

    /**
     * Each package carries a pinned version, so the dependency is created with that version and
     * marked direct; a package lacking a string name or version makes getString throw, which ends
     * the loop.
     */
    private static void addInstalledPackages(Engine engine, List<GradleNode> dependentNodes, JsonArray dependencyPackages, String fileName, String filePath) throws MalformedPackageURLException {
        for (int i=0;i<dependencyPackages.size();i++){
            JsonObject dependencyPackage = dependencyPackages.getJsonObject(i);
            String dependencyName = dependencyPackage.getString("name");
            String dependencyVersion = dependencyPackage.getString("version");
            Dependency dependency = new Dependency("php",filePath,filePath,fileName,dependencyName,dependencyVersion,true);
            DependencyFactory.processDependency(dependency,engine);
            // The key is the JSON property form of the name, for example "\"monolog/monolog\":",
            // and is stored as the text that locates the entry in the file.
            String dependencyKey = String.format("\"%s\":",dependencyName);
            // Depth and actual path are read after processDependency has run on the dependency.
            dependency.setDepExtDetail("直接依赖",dependency.getDepth(),null,"file",dependency.getActualFilePath(),dependency.getActualFilePath(),null,dependencyKey,"require",false);
            dependentNodes.add(new GradleNode("",dependencyName,dependencyVersion,"php"));
        }
    }

    /**
     * 收集composer.json中require声明的依赖名（忽略php本身）
     * @return require中的依赖名
     */
    private static List<String> collectRequires(Engine engine,List<GradleNode>dependentNodes,JsonObject jsonObject, File file, String filePath, boolean... optional) {
        List<String> dependenceNames = new ArrayList<String>();
        JsonObject requires = null;
        // Without a require object the list is empty and nothing is processed.
        if ((requires = jsonObject.getJsonObject("require")) == null){
            return dependenceNames;
        }
        for (Map.Entry<String, JsonValue> entry:requires.entrySet()){
            // The php platform requirement is skipped; other platform entries, such as extensions,
            // are kept.
            if(entry.getKey().equals("php")) continue;
            String dependencyName = entry.getKey();
            JsonValue value = entry.getValue();
            // toString of a JSON string keeps its quotes, so "^2.0" becomes ^2.0 after stripping;
            // non-string values keep their JSON text.
            String dependencyVersion = value.toString().replace("\"","");
            //过滤版本号无的依赖
            if (!dependencyVersion.equals("*")) dependenceNames.add(dependencyName);
        }
        try{
            // Processing errors are printed, but the collected names are still returned, so the
            // caller's direct-dependency list does not depend on processing succeeding.
            if (dependenceNames.size()>0) addRequiredPackages(engine,dependentNodes,dependenceNames,file,filePath,optional[0]);
        }catch (Exception e){
            e.printStackTrace();
        }
        return dependenceNames;
    }

    /**
     * 添加依赖信息
     */
    private static void addRequiredPackages(Engine engine, List<GradleNode> dependentNodes, List<String> dependenceNames,File file, String filePath, boolean... optional) throws MalformedPackageURLException {
        for (String dependencyName:dependenceNames){
            // composer.json gives no resolved version, so the placeholder
            // "fillWithDBLatestVersion" is stored in both the dependency and its node.
            Dependency dependency = new Dependency("php",file.getAbsolutePath(),filePath,file.getName(),dependencyName,"fillWithDBLatestVersion",false);
            // With the flag set, the method returns on the first name before any processing, so
            // collect-only callers add neither dependencies nor nodes.
            if (optional[0]) return;
            DependencyFactory.processDependency(dependency,engine);
            dependentNodes.add(new GradleNode("",dependencyName,"fillWithDBLatestVersion","php"));
        }
    }

    /**
     * 执行composer install命令
     */
    @SneakyThrows
    public static void runComposerInstall(String phpName,String dir)  {
        //目录作为命令执行目录传入，不拼进命令行
        String composerInstall = "composer install";
        LOGGER.debug("phpName:{}，开始执行命令：{}",phpName,"composer install");
        ShellCommand shellCommand = new ShellCommand(composerInstall,composerInstall,new File(dir));
        try{
            //执行composer install命令
            int status = CommandExecutor.runCommand(shellCommand).exitCode;
            // A non-zero exit becomes an exception that the catch below wraps again, so the
            // message reads, for example, "composer install 命令执行错误：composer install
            // 命令执行失败，返回状态status=1".
            if (status != 0){
                throw new Exception("composer install 命令执行失败，返回状态status="+status);
            }
        }catch (Exception e){
            // An interrupt is reported as a timeout, and all other failures are logged and
            // rethrown with their message; @SneakyThrows lets this checked Exception leave a
            // method that declares none.
            if (e instanceof InterruptedException){
                throw new Exception("composer install 命令执行错误，超时");
            }else {
                LOGGER.error(e.getMessage());
                throw new Exception("composer install 命令执行错误："+e.getMessage());
            }
        }
    }

    /**
     * 标记依赖为直接依赖
     */
    public static void markDirectDependencies(List<Dependency> dependencies) {
        // Rank is set before setDepExtDetail because that call reads getDepRank; the locator key
        // uses the dependency's own file path.
        dependencies.stream().forEach(dependency -> {
            dependency.setDepRank("直接依赖");
            dependency.getDepAll().clear();
            String dependencyKey = String.format("\"%s\":",dependency.getName());
            dependency.setDepExtDetail(dependency.getDepRank(),dependency.getDepth(),null,"file",dependency.getFilePath(),dependency.getFilePath(),null,dependencyKey,"require",false);
        });
    }

    /**
     * 给依赖指定引入的文件（取路径最短的声明文件），并区分直接/间接依赖
     */
    public static void assignDependencyFiles(Engine engine, List<Dependency> dependencies, List<Dependency> unactualDependencies) {
        // Picks the declaration with the shortest actual path, so /app/composer.json wins over
        // /app/vendor/a/b/composer.json. The list must be non-empty or get(0) throws, and equal
        // lengths keep input order because the sort is stable.
        Dependency targetUnactualDependency = unactualDependencies.stream().sorted((d1,d2)->{
            return d1.getActualFilePath().length()-d2.getActualFilePath().length();
        }).collect(Collectors.toList()).get(0);
        List<String> requireDenpendencies = new ArrayList<>();
        // Called in collect-only mode: it fills requireDenpendencies with the require names of the
        // chosen file and builds no tree.
        parseComposerProject(targetUnactualDependency.getFileName(),targetUnactualDependency.getFilePath(),new File(targetUnactualDependency.getActualFilePath()),engine,requireDenpendencies,true);
        String requireContent = Utils.getFileContent(new File(targetUnactualDependency.getActualFilePath()));
        // Every dependency is moved to the chosen file, and its rank depends only on whether its
        // name is in that file's require list.
        dependencies.stream().forEach(dependency -> {
            dependency.getDepAll().clear();
            String requireKey = String.format("\"%s\":",dependency.getName());
            dependency.setFileName(targetUnactualDependency.getFileName());
            dependency.setFilePath(targetUnactualDependency.getFilePath());
            dependency.setActualFilePath(targetUnactualDependency.getActualFilePath());
            if (requireDenpendencies.contains(dependency.getName())) dependency.setDepRank("直接依赖");
            else dependency.setDepRank("间接依赖");
            // Unlike markDirectDependencies, this also passes the chosen file's content along with
            // the key.
            dependency.setDepExtDetail(dependency.getDepRank(),dependency.getDepth(),null,"file",dependency.getFilePath(),dependency.getFilePath(),requireContent,requireKey,"require",false);
        });
    }

    /**
     * 只把直接依赖指定到声明文件，并区分直接/间接依赖
     */
    public static void assignDependencyFilesByRank(Engine engine, List<Dependency> dependencies, List<Dependency> unactualDependencies) {
        Dependency targetUnactualDependency = unactualDependencies.stream().sorted((d1,d2)->{
            return d1.getActualFilePath().length()-d2.getActualFilePath().length();
        }).collect(Collectors.toList()).get(0);
        List<String> requireDenpendencies = new ArrayList<>();
        parseComposerProject(targetUnactualDependency.getFileName(),targetUnactualDependency.getFilePath(),new File(targetUnactualDependency.getActualFilePath()),engine,requireDenpendencies,true);
        String requireContent = Utils.getFileContent(new File(targetUnactualDependency.getActualFilePath()));
        dependencies.stream().forEach(dependency -> {
            dependency.getDepAll().clear();
            String requireKey = String.format("\"%s\":",dependency.getName());
            // Only names required by the chosen file are moved to it and given its content. The
            // others keep their own file and path, get the chosen path only as the sixth argument,
            // and receive no content.
            if (requireDenpendencies.contains(dependency.getName())){
                dependency.setDepRank("直接依赖");
                dependency.setFileName(targetUnactualDependency.getFileName());
                dependency.setFilePath(targetUnactualDependency.getFilePath());
                dependency.setActualFilePath(targetUnactualDependency.getActualFilePath());
                dependency.setDepExtDetail(dependency.getDepRank(),dependency.getDepth(),null,"file",dependency.getFilePath(),dependency.getFilePath(),requireContent,requireKey,"require",false);
            }else{
                dependency.setDepRank("间接依赖");
                dependency.setDepExtDetail(dependency.getDepRank(),dependency.getDepth(),null,"file",dependency.getFilePath(),targetUnactualDependency.getFilePath(),null,requireKey,"require",false);
            }
        });
    }
}
