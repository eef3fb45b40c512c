/*
 * Turns the Python import names, Pipfile lock entries and requirements entries gathered on the
 * engine into pip Dependency records. It then reconciles those records with a dependency tree that
 * pipdeptree produces inside a temporary virtualenv. A record with an unknown version carries the
 * marker "fillWithDBLatestVersion". checkAndOptimizePythonDependencies prunes pip records against
 * the tree, replaces the marker with tree versions and adds tree packages that have no record;
 * mergeDuplicatePipDependencies collapses records that share a name, and setPipDependencyDetails
 * attaches direct or indirect file details. All state lives on the Engine, and the tree passes do
 * nothing until resolvePythonDependencyTree has stored a tree there.
 */
package cn.nornerio.codecheck.dependency;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.codecheck.command.ShellCommand;
import cn.nornerio.codecheck.utils.CommandExecutor;
import cn.nornerio.codecheck.utils.CommandRunner;
import cn.nornerio.codecheck.utils.PipDependencyUtils;
import cn.nornerio.codecheck.utils.ZipUtils;
import cn.nornerio.common.PomParseConfig;
import cn.nornerio.common.data.nexus.GradleNode;
import cn.nornerio.common.data.nexus.MavenArtifact;
import cn.nornerio.common.dependency.Confidence;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.dependency.naming.Identifier;
import cn.nornerio.common.dependency.naming.PackageURL;
import cn.nornerio.common.dependency.naming.PackageURLBuilder;
import cn.nornerio.common.dependency.naming.PurlIdentifier;
import cn.nornerio.common.nornerio.model.ErrLog;
import cn.nornerio.common.utils.Utils;

import com.github.packageurl.MalformedPackageURLException;
import com.alibaba.fastjson.JSON;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.compress.utils.Lists;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Python依赖分析工具类
 *
 */
public class PythonDependencyHandler {
    public static final Logger LOGGER = LoggerFactory.getLogger(PythonDependencyHandler.class);
    /**
     * Every method shares this engine. It supplies the import sets, the lock and requirements
     * maps, the tree and the dependency list, and it receives added dependencies and error logs.
     */
    public Engine engine;

    public PythonDependencyHandler(Engine engine) {
        this.engine = engine;
    }
    /**
     * 查找Python依赖-基础信息加工
     */
    private void addPipDependency(String file, String name, String version, boolean... flag) throws MalformedPackageURLException {
        // flag[0] is required and becomes the component flag, and a true second flag sets similar
        // to 1. The record gets a single pypi purl at HIGHEST confidence, a one-item artifact list
        // with an empty group, the constant sha1sum "1" and the virtual flag.
        Set<Identifier> identifierSet = new HashSet<>();
        PackageURLBuilder purlBuilder = PackageURLBuilder.aPackageURL()
                .withType("pypi")
                .withName(name)
                .withVersion(version);
        Identifier identifier = new PurlIdentifier(purlBuilder.build(), Confidence.HIGHEST);
        identifierSet.add(identifier);
        Dependency dependency = new Dependency();
        //名称含下划线时使用purl中的名称
        if (name.contains("_")) {
            MavenArtifact mavenArtifact = new MavenArtifact("", ((PurlIdentifier) identifier).getPurl().getName(), version);
            dependency.setMavenArtifactList(Arrays.asList(mavenArtifact));
            dependency.setName(((PurlIdentifier) identifier).getPurl().getName());
        } else {
            MavenArtifact mavenArtifact = new MavenArtifact("", name, version);
            dependency.setMavenArtifactList(Arrays.asList(mavenArtifact));
            dependency.setName(name);
        }
        dependency.setEcosystem("pip");
        dependency.setSha1sum("1");
        dependency.setVirtual(true);
        dependency.setFilePath(file);
        // A null or empty file becomes an empty actual path, while filePath keeps the argument
        // exactly as given.
        dependency.setActualFilePath(Utils.isNotEmpty(file) ? file : "");
        dependency.setSoftwareIdentifiers(identifierSet);
        dependency.setComponent(flag[0]);
        dependency.setVersion(version);
        if (flag.length == 2 && flag[1]) {
            dependency.setSimilar(1);
        }
        engine.addDependency(dependency);
    }

    /**
     * 查找Python依赖-基础信息加工
     */
    private void addPipDependencyWithIds(String real_file, String actual_file, String name, String version, Set<Identifier> ids, boolean... flag) {
        // Works like addPipDependency, but the caller supplies both paths and the identifier set,
        // which may be empty. flag[0] goes to the constructor as the component value, and at least
        // one flag must be passed.
        Dependency dependency = new Dependency(
                "pip",
                real_file,
                actual_file,
                null,
                name,
                version,
                flag[0]
        );
        dependency.setSha1sum("1");
        dependency.setVirtual(true);
        dependency.setSoftwareIdentifiers(ids);
        if (flag.length == 2 && flag[1]) {
            dependency.setSimilar(1);
        }
        engine.addDependency(dependency);

    }

    /**
     * Every pass tests the whole alias, not a piece of it. So for an alias that splits into at
     * least one part, the result is simply whether the class-path contents contain importAlias;
     * "a-b" runs the same test twice.
     */
    private boolean isInPythonClassPath(String importAlias) {
        int splitLength = importAlias.split("-").length;
        for (int i = 0; i < splitLength; i++) {
            if (!engine.getPythonClassPathContents().contains(importAlias)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 对pythonImport做访问，查找对应的依赖包
     */
    public final void resolvePythonImports() throws MalformedPackageURLException {
        // Each alias is resolved by the first rule that applies: it is in the class-path contents,
        // it is in the Pipfile lock, it is in requirements, or the mapping resource leads to a
        // package that is in the lock or requirements. A hit adds one record, and continue moves
        // on so that later rules cannot add a second record for the same alias. Unresolved names
        // go into unknownPythonImport, and pythonImportMap remembers which alias a mapped name
        // came from.
        List<String> unknownPythonImport = Lists.newArrayList();
        Map<String, String> pythonImportMap = new HashMap<>();
        for (String importAlias : engine.getPythonImportSet()) {
            Set<Identifier> identifierList = new HashSet<>();
            // Starts as the import's own file path. When it is empty, the lock and requirements
            // branches replace both paths from their path maps.
            String real_file = engine.getPythonImportFilePath().get(importAlias);
            String actual = real_file;
            if (isInPythonClassPath(importAlias)) {
                // A class-path hit gets the version marker, an empty identifier set, component
                // false and similar set to 1. At this point actual and real_file still hold the
                // same value.
                addPipDependencyWithIds(actual, real_file, importAlias, "fillWithDBLatestVersion", identifierList, false, true);
                continue;
            }
            PackageURLBuilder purlBuilder = PackageURLBuilder.aPackageURL()
                    .withType("pypi")
                    .withName(importAlias);
            //pythonPipFileLock
            if (engine.getPythonPipFileLock().size() != 0
                    && engine.getPythonPipFileLock().get(importAlias) != null) {
                //直接使用锁文件的包

                String pythonPipFileLockItemVersion = engine.getPythonPipFileLock().get(importAlias);
                // The path map is keyed by a one-entry map of alias to version, so a lookup
                // succeeds only when the stored entry had the same version. The stored value joins
                // two paths with a two-space separator; for example "p  actualFilePath: q" yields
                // real_file p and actual q.
                if (Utils.isEmpty(real_file)) {
                    HashMap<String, String> pathMap = new HashMap<>();
                    pathMap.put(importAlias, pythonPipFileLockItemVersion);
                    String path = engine.getPythonPipFileLockPathMap().get(pathMap);
                    real_file = path.split("  actualFilePath: ")[0];
                    actual = path.split("  actualFilePath: ")[1];
                }
                // An empty lock version becomes the marker before it goes into both the purl and
                // the record, so a lock entry without a version still yields a pypi identifier.
                pythonPipFileLockItemVersion = Utils.isEmpty(pythonPipFileLockItemVersion) ? "fillWithDBLatestVersion" : pythonPipFileLockItemVersion;
                purlBuilder.withVersion(pythonPipFileLockItemVersion);
                Identifier identifier = new PurlIdentifier(purlBuilder.build(), Confidence.HIGHEST);
                identifierList.add(identifier);
                // Lock hits are added as components without the similar flag, and they take
                // precedence over a requirements entry for the same alias.
                addPipDependencyWithIds(actual, real_file, importAlias, pythonPipFileLockItemVersion, identifierList, true);
                continue;
            }
            if (engine.getPythonRequirements().size() != 0
                    && engine.getPythonRequirements().get(importAlias) != null) {
                //直接使用requirements中的包

                String pythonRequirementsItemVersion = engine.getPythonRequirements().get(importAlias);
                // Recovers the paths the same way as the lock branch, but uses the requirements
                // path map and the requirements version in the one-entry key.
                if (Utils.isEmpty(real_file)) {
                    HashMap<String, String> pathMap = new HashMap<>();
                    pathMap.put(importAlias, pythonRequirementsItemVersion);
                    String path = engine.getPythonRequirementsPathMap().get(pathMap);
                    real_file = path.split("  actualFilePath: ")[0];
                    actual = path.split("  actualFilePath: ")[1];
                }
                pythonRequirementsItemVersion = Utils.isEmpty(pythonRequirementsItemVersion) ? "fillWithDBLatestVersion" : pythonRequirementsItemVersion;
                purlBuilder.withVersion(pythonRequirementsItemVersion);
                Identifier identifier = new PurlIdentifier(purlBuilder.build(), Confidence.HIGHEST);
                identifierList.add(identifier);
                //import那边依赖文件使用requirements锁文件的版本直接给
                addPipDependencyWithIds(actual, real_file, importAlias, pythonRequirementsItemVersion, identifierList, true);
                continue;
            }
            // 读取python别名
            List<String> pythonMapping = readPythonMapping(importAlias);
            boolean unfindPythonMapping = true;
            // Candidates arrive in the order they appear in the resource file. Only the first
            // candidate found in the lock or requirements is added, and then the loop stops.
            for (String mapping : pythonMapping) {
                if (engine.getPythonPipFileLock().containsKey(mapping) ||
                        engine.getPythonRequirements().containsKey(mapping)) {
                    unfindPythonMapping = false;
                    // 映射后的包名在锁文件或requirements中时使用其中的版本
                    String mappingVersion = engine.getPythonPipFileLock().getOrDefault(mapping, engine.getPythonRequirements().get(mapping));
                    mappingVersion = Utils.isEmpty(mappingVersion) ? "fillWithDBLatestVersion" : mappingVersion;
                    identifierList.add(new PurlIdentifier(PackageURLBuilder.aPackageURL().withType("pypi").withName(mapping).withVersion(mappingVersion).build(), Confidence.HIGHEST));
                    // The record is added under the mapped package name, not the import alias, but
                    // it keeps the import's own paths.
                    addPipDependencyWithIds(actual, real_file, mapping, mappingVersion, identifierList, true);
                    break;
                }
            }
            // With several candidates, the last one in file order stands in for the unknown
            // import, and pythonImportMap records its alias; with no candidates the alias itself
            // is kept. Example: alias a maps to b and c, neither of which is in the lock or
            // requirements, so c is recorded with c→a.
            if (unfindPythonMapping) {
                if (pythonMapping.size() > 0) {
                    unknownPythonImport.add(pythonMapping.get(pythonMapping.size() - 1));
                    pythonImportMap.put(pythonMapping.get(pythonMapping.size() - 1), importAlias);

                } else {
                    unknownPythonImport.add(importAlias);
                }
            }
        }
        //未在锁文件中找到的import
        if (unknownPythonImport.size() > 0) {
            addUnresolvedPythonImports(unknownPythonImport, pythonImportMap);
        }
    }

    /**
     * 添加未在锁文件中找到的import依赖
     */
    private void addUnresolvedPythonImports(List<String> unknownImports, Map<String, String> pythonImportMap) throws MalformedPackageURLException {
        //未知包没有版本，使用默认的，最新的包
        //1.查找import的包的对应版本
        Map<String, String> pythonImportVersion = engine.getPythonImportVersionMap();
        // The version is looked up under the collected name, which may be a mapped package name.
        // The file path and the class-path test use the original alias recovered from
        // pythonImportMap; for example, c collected for alias a takes its version under c and its
        // file under a. Without a version entry, or when the version map is null, the marker is
        // kept.
        for (String unknownImport : unknownImports) {
            String version = "fillWithDBLatestVersion";
            String unknownImportNew = unknownImport;
            if (pythonImportMap.containsKey(unknownImport)) {
                unknownImportNew = pythonImportMap.get(unknownImport);
            }
            if (pythonImportVersion != null && pythonImportVersion.containsKey(unknownImport)) {
                version = pythonImportVersion.get(unknownImport);
            }
            String file = engine.getPythonImportFilePath().get(unknownImportNew);
            // Names whose alias is not in the class-path contents are added as components. The
            // other names are added with component false and similar set to 1.
            if (!isInPythonClassPath(unknownImportNew)) {
                addPipDependency(file, unknownImport, version, true);
            } else {
                addPipDependency(file, unknownImport, version, false, true);
            }
        }
    }

    /**
     * 读取映射文件获取包名
     * @param packageName 包名
     */
    private List<String> readPythonMapping(String packageName) {
        // Loads the classpath resource named by the settings and reads it as alias:package lines.
        // For every line whose text before the first colon equals packageName, it collects the
        // field after that colon, so "a:b:c" yields b. Any exception while reading, including a
        // matching line that has no colon, is printed and ends the scan, and the packages gathered
        // so far are returned.
        InputStream inputStream = PythonDependencyHandler.class.getClassLoader()
                .getResourceAsStream(engine.getSettings().getPythonMapping());
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader buff = new BufferedReader(inputStreamReader);
        List<String> list = Lists.newArrayList();
        try {
            String line;
            while (null != (line = buff.readLine())) {
                if (packageName.equals(line.split(":")[0])) {
                    list.add(line.split(":")[1]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * 获取镜像配置
     */
    @NotNull
    public static List<String> getPythonMirrors(PomParseConfig config) {
        // Returns the configured mirror list. Only when that list is empty is a single built-in
        // index URL appended to it.
        List<String> urls = config.getPythonMirroring();
        if (Utils.isEmpty(urls)) {
            urls.add("http://mirrors.aliyun.com/pypi/simple/");
        }
        return urls;
    }

    /**
     * 移除不在requirementsFile和pipfileLock中依赖包
     */
    public final void checkAndOptimizePythonDependencies() {
        // Returns unchanged when there is no tree, no node whose packaging ends in pip, or no
        // import names. Otherwise it flattens the nested pip nodes, removes pip records the tree
        // does not support, stores the pruned list and only then applies tree versions. That last
        // step adds records through the engine, so those additions come after the stored list. Any
        // exception is printed and swallowed, which can leave the list pruned with versions not
        // yet applied.
        List<GradleNode> gradleDependencyTrees = engine.getGradleDependencyTrees();
        if (gradleDependencyTrees == null) {
            return;
        }
        List<GradleNode> nodes = gradleDependencyTrees.stream().filter(t -> t.getPackaging().endsWith("pip")).collect(Collectors.toList());
        if (Utils.isEmpty(nodes) || engine.getPythonImportSet().size() == 0) {
            return;
        }
        try {
            LOGGER.debug("checkAndHandlePythonDependency---检测优化开始--");
            // Works on a copy of the engine's array, so removals do not reach the engine until
            // setDependencies is called.
            List<Dependency> dependencies = new ArrayList<>(Arrays.asList(engine.getDependencies()));
            List<GradleNode> gradleNodeArrayList = new ArrayList<>();
            PipDependencyUtils.flattenDependencies(nodes, gradleNodeArrayList);

            removeUnmatchedPipDependencies(dependencies, gradleNodeArrayList);
            engine.setDependencies(dependencies);
            applyGradleNodeVersions(dependencies, gradleNodeArrayList);
            LOGGER.debug("checkAndHandlePythonDependency---检测优化结束--");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For each flattened node, the first dependency holding a pypi purl named after the node's
     * artifactId has its identifiers replaced by one purl at the node's version. Its own version
     * and artifact versions change only while they still hold the marker, so a version taken from
     * a lock or requirements file is kept. break leaves only the identifier loop, and isExist
     * stops later dependencies from matching the same node. Example: node requests 2.31.0 turns a
     * record of requests at the marker into requests 2.31.0.
     */
    private void applyGradleNodeVersions(List<Dependency> dependencyList, List<GradleNode> gradleNodeArrayList) throws MalformedPackageURLException {
        for (GradleNode t : gradleNodeArrayList) {
            boolean isExist = false;
            for (Dependency pythonDependency : dependencyList) {
                Set<Identifier> identifiers = pythonDependency.getSoftwareIdentifiers();
                if (identifiers.size() > 0) {
                    for (Identifier identifier : identifiers) {
                        PurlIdentifier purl = (PurlIdentifier) identifier;
                        if (!isExist && (purl.getPurl().getName().equals(t.getArtifactId()))
                                && purl.getPurl().canonicalize().startsWith("pkg:pypi")) {
                            PackageURLBuilder purlBuilder = PackageURLBuilder.aPackageURL()
                                    .withType("pypi")
                                    .withName(t.getArtifactId())
                                    .withVersion(t.getVersion());
                            Set<Identifier> identifierSet = new HashSet<>();
                            identifierSet.add(new PurlIdentifier(purlBuilder.build(), Confidence.HIGHEST));
                            pythonDependency.setSoftwareIdentifiers(identifierSet);
                            if ("fillWithDBLatestVersion".equals(pythonDependency.getVersion())) {
                                pythonDependency.setVersion(t.getVersion());
                                if (Utils.isNotEmpty(pythonDependency.getMavenArtifactList())) {
                                    pythonDependency.getMavenArtifactList().forEach(m -> m.setVersion(t.getVersion()));
                                }
                            }
                            isExist = true;
                            break;
                        }
                    }
                }
            }
            // No dependency matched this node, so it is added as a new pip component with null
            // paths and the node's version.
            if (!isExist) {
                Set<Identifier> identifiers = new HashSet<>();
                PackageURLBuilder purlBuilder = PackageURLBuilder.aPackageURL()
                        .withType("pypi")
                        .withName(t.getArtifactId())
                        .withVersion(t.getVersion());
                identifiers.add(new PurlIdentifier(purlBuilder.build(), Confidence.HIGHEST));
                addPipDependencyWithIds(null, null, t.getArtifactId(), t.getVersion(), identifiers, true);
            }
        }
    }

    /**
     * Iterates over a filtered copy of the pip records (ecosystem pip in any case) and removes
     * from dependencyList, so the iterator is not disturbed. A record is kept when, against a
     * non-empty node list, any identifier has a concrete version, or when a versionless identifier
     * (the marker or an empty version) names a node's artifactId. Example: with nodes idna and
     * urllib3, requests at the marker is removed and requests 2.31.0 is kept. With no nodes, or
     * when a record has no identifiers, it is removed.
     */
    private static void removeUnmatchedPipDependencies(List<Dependency> dependencyList, List<GradleNode> gradleNodeArrayList) {
        List<Dependency> pipDependencies = dependencyList.stream().filter(dependency -> {
            if (Utils.isNotEmpty(dependency.getEcosystem()) && dependency.getEcosystem().equalsIgnoreCase("pip")) {
                return true;
            }
            return false;
        }).collect(Collectors.toList());
        Iterator<Dependency> iterator = pipDependencies.iterator();
        while (iterator.hasNext()) {
            boolean isExist = false;
            Dependency dependency = iterator.next();
            for (GradleNode t : gradleNodeArrayList) {
                // 无版本号时按名称判存
                Set<Identifier> identifiers = dependency.getSoftwareIdentifiers();
                if (identifiers.size() > 0) {
                    for (Identifier identifier : identifiers) {
                        PurlIdentifier purlIdentifier = (PurlIdentifier) identifier;
                        if (purlIdentifier.getPurl().getVersion().equals("fillWithDBLatestVersion") || Utils.isEmpty(purlIdentifier.getPurl().getVersion())) {
                            if (purlIdentifier.getPurl().getName().equals(t.getArtifactId())) {
                                isExist = true;
                            }
                        } else {
                            isExist = true;
                        }
                    }
                }
            }
            if (!isExist) {
                dependencyList.remove(dependency);
            }
        }
    }

    /**
     * 探测Python版本
     */
    public static String detectPythonCommand() {
        // Runs "python3 -V" and returns python3 if no exception is thrown. Any exception yields
        // python2, which is not itself checked.
        String version = "python3";
        try {
            String cmd = String.format("%s -V", version);
            CommandExecutor.execute(new ShellCommand(cmd, cmd));
        } catch (Exception e) {
            return "python2";
        }
        return version;
    }

    /**
     * 合并重复的Python依赖项
     *
     */
    public final void mergeDuplicatePipDependencies() {
        // Groups pip records (ecosystem exactly "pip", case-sensitive, with a non-empty name) by
        // name. A group of one is kept as is. In a larger group every record with a concrete
        // version is kept, so two different versions both survive; only when all hold the marker
        // is the first record kept. Example: requests at the marker, 2.31.0 and 2.28.0 keeps the
        // last two.
        List<Dependency> dependencyArrayList = new ArrayList<>(Arrays.asList(engine.getDependencies()));

        List<Dependency> pipDependencyListKeep = new ArrayList<>();
        //先把所有pip的依赖项筛选出来
        List<Dependency> pipDependencyList = dependencyArrayList.stream().filter(t -> {
            if (Utils.isNotEmpty(t.getEcosystem()) && t.getEcosystem().equals("pip") && Utils.isNotEmpty(t.getName())) {
                return true;
            }
            return false;
        }).collect(Collectors.toList());

        // Repeats the filter above, so the records removed later are exactly the ones grouped
        // here.
        Map<String, List<Dependency>> collectMap = dependencyArrayList.stream().filter(t -> {
            if ((Utils.isNotEmpty(t.getEcosystem()) && t.getEcosystem().equals("pip") && Utils.isNotEmpty(t.getName()))) {
                return true;
            }
            return false;
        }).collect(Collectors.groupingBy(Dependency::getName));

        for (Map.Entry<String, List<Dependency>> entry : collectMap.entrySet()) {
            if (Utils.isNotEmpty(entry.getValue())) {
                //版本不想等,优先选version不是fillWithDBLatestVersion的,
                if (entry.getValue().size() > 1) {
                    List<Dependency> versionedDependencies = entry.getValue().stream().filter(t -> {
                        if (!t.getVersion().equals("fillWithDBLatestVersion")) {
                            return true;
                        }
                        return false;
                    }).collect(Collectors.toList());
                    if (Utils.isNotEmpty(versionedDependencies)) {
                        pipDependencyListKeep.addAll(versionedDependencies);
                    } else {
                        Optional<Dependency> first = entry.getValue().stream().findFirst();
                        pipDependencyListKeep.add(first.get());
                    }
                } else {
                    pipDependencyListKeep.addAll(entry.getValue());
                }
            }
        }
        // When nothing is kept, the engine is left untouched. Otherwise all grouped records are
        // removed first and the kept ones are re-added, so each kept record appears once.
        if (Utils.isNotEmpty(pipDependencyListKeep)) {
            pipDependencyList.forEach(t -> engine.removeDependency(t));
            pipDependencyListKeep.forEach(t -> engine.addDependency(t));
        }

    }

    /**
     * 解析Python依赖树
     */
    public final void resolvePythonDependencyTree() {
        // Needs both requirements entries and import names. The steps run in a fixed order: create
        // the virtualenv, install pipdeptree, install each requirements file against the mirror
        // index options, write the JSON tree, and parse it onto the engine. Failures in the first
        // three steps are only logged, so later steps still run. Failures writing or parsing the
        // tree are rethrown to the outer catch, which logs them at info level.
        if (engine.getPythonRequirements().size() == 0) {
            return;
        }
        if (engine.getPythonImportSet().size() == 0) {
            return;
        }
        LOGGER.info("解析python依赖树-------开始");
        PomParseConfig config = engine.getPomParseConfig();
        String pythonVersion = "python3";
        List<String> urlList = getPythonMirrors(config);
        List<String> requirementsFileList = collectRequirementsFiles(config.getFilePath());
        Random random = new Random();
        LOGGER.info("python版本：{}", pythonVersion);
        // nextInt(1000) gives 0 to 999, so names range from v0_python3 to v999_python3.
        String virEvnName = "v" + random.nextInt(1000) + "_" + pythonVersion;
        String homeDir = "D:\\pipenv\\";
        String path = homeDir + virEvnName + File.separator;
        File rootPath = null;

        try {
            String url = PipDependencyUtils.buildIndexUrlOptions(urlList);
            if (Utils.isNotEmpty(pythonVersion)) {
                try {
                    CommandRunner.executeOrThrow(String.format("mkvirtualenv -p %s %s", pythonVersion, virEvnName));
                } catch (Exception e) {
                    LOGGER.error("创建虚拟环境失败，原因：{}", e.getMessage());
                }
                try {
                    CommandRunner.executeOrThrow(String.format("workon %s && pip install pipdeptree -i %s", virEvnName, url));
                } catch (Exception e) {
                    LOGGER.error("下载依赖工具失败，原因：{}", e.getMessage());
                }
                for (String s : requirementsFileList) {
                    try {
                        // The file path is single-quoted for the shell. If pip fails,
                        // PipDependencyUtils.installRequirements gets a second attempt for that
                        // file.
                        CommandRunner.executeOrThrow(String.format("workon %s && pip --default-timeout=100 install -r %s -i %s ", virEvnName, quoteShellArg(s), url));
                    } catch (Exception e) {
                        try {
                            PipDependencyUtils.installRequirements(s, virEvnName, url);
                        } catch (Exception ex) {
                            LOGGER.error("下载依赖包失败，原因：{}", ex.getMessage());
                        }

                    }
                }
                try {
                    rootPath = new File(path);
                    if (!rootPath.exists()) {
                        rootPath.mkdirs();
                    }
                    // pipdeptree runs in the activated environment, and its JSON tree is
                    // redirected into requirements.txt in the per-run directory, which the next
                    // step parses.
                    CommandRunner.executeOrThrow(String.format("workon %s && pipdeptree --json-tree> %srequirements.txt && deactivate", virEvnName, path));
                } catch (Exception e) {
                    LOGGER.error("生成依赖文件失败，原因：{}", e.getMessage());
                    throw e;
                }
                try {
                    LOGGER.info("解析依赖对象=====开始");
                    List<GradleNode> nodes = PipDependencyUtils.parsePipTree(new File(path + "requirements.txt"));
                    // An empty parse leaves any tree already on the engine in place.
                    if (nodes.size() > 0) {
                        engine.setGradleDependencyTrees(nodes);
                    }
                    LOGGER.info("解析依赖对象=====结束");
                } catch (Exception e) {
                    LOGGER.error("解析依赖对象失败，原因：{}", e.getMessage());
                    throw e;
                }
            }
        } catch (Exception e) {
            LOGGER.info(e.getMessage());
        } finally {
            try {
                // Runs even after a failure, so the environment is removed whether or not the tree
                // was built; a removal failure is only a warning. The output directory is merely
                // scheduled for deletion at JVM exit.
                CommandRunner.executeOrThrow(String.format("rmvirtualenv %s", virEvnName));
            } catch (Exception e) {
                LOGGER.warn("删除虚拟环境失败，原因：{}", e.getMessage());
            }
            if (rootPath != null) {
                rootPath.deleteOnExit();
            }

        }
        LOGGER.info("解析python依赖树-------结束");
    }

    /**
     * 获取requirements.txt全路径
     *
     */
    public final List<String> collectRequirementsFiles(String filePath) {
        // Collects the actual path of every dependency whose actual file name starts with
        // "requirements" and ends with ".txt", so requirements-dev.txt counts too. With no match
        // it logs an error, adds a low-severity ErrLog and returns null rather than an empty list.
        // filePath is used only in that message. Exceptions are logged and rethrown, and duplicate
        // paths are dropped in first-seen order.
        List<String> requirementsFileList = new ArrayList<>();
        try {
            Arrays.stream(engine.getDependencies()).forEach(t -> {
                if (t.getActualFile().getName().startsWith("requirements") && t.getActualFile().getName().endsWith(".txt")) {
                    requirementsFileList.add(t.getActualFilePath());
                }
            });
            if (Utils.isEmpty(requirementsFileList)) {
                String err = String.format("应用:%s中无requirements.txt文件，无法生成依赖树",
                        new File(filePath).getName());
                LOGGER.error(err);
                engine.addErrLog(new ErrLog("PythonEngine", filePath, "other", "low", err));
                return null;
            }
        } catch (Exception e) {
            LOGGER.error("处理文件失败：{},无requirements.txt文件", e.getMessage());
            throw e;
        }
        LOGGER.debug("requirements文件路径:{}", JSON.toJSONString(requirementsFileList));
        return requirementsFileList.stream().distinct().collect(Collectors.toList());
    }

    /**
     * 批量安装requirements.txt文件全路径
     *
     */
    public final void installRequirements(List<String> requirementsFileList, String virEvnName, String url) {
        // Installs each file in the named virtualenv after sourcing ~/.bashrc, with a timeout of
        // 1800000 ms (30 minutes) per file. A failure falls back to
        // PipDependencyUtils.installRequirements. Only if that also fails is a high-severity
        // ErrLog added, carrying the first failure's message. One failing file does not stop the
        // rest.
        for (String s : requirementsFileList) {
            try {
                CommandRunner.executeWithTimeout(String.format("source ~/.bashrc && workon %s && pip --default-timeout=100 install -r %s -i %s ", virEvnName, quoteShellArg(s), url), 1800000L);
            } catch (Exception e) {
                try {
                    PipDependencyUtils.installRequirements(s, virEvnName, url);
                } catch (Exception ex) {
                    String err = String.format("下载依赖包失败，原因：%s", e.getMessage());
                    LOGGER.error(err);
                    engine.addErrLog(new ErrLog("PythonEngine", s, "analyzer_command_parse", "high", err));
                }
            }
        }
    }

    /**
     * Wraps the argument in single quotes and turns each embedded quote into '\'' (close, escaped
     * quote, reopen). For example, it's becomes 'it'\''s', which the shell reads as one word.
     */
    private static String quoteShellArg(String arg) {
        return "'" + arg.replace("'", "'\\''") + "'";
    }

    /**
     * 移除虚拟环境
     *
     */
    public final void removeVirtualEnv(String virEvnName, String filePath) {
        // Only when removal fails does it log a warning, add a high-severity ErrLog and delete the
        // directory at filePath. On success filePath is left alone.
        try {
            CommandRunner.executeOrThrow(String.format("source ~/.bashrc && rmvirtualenv %s", virEvnName));
        } catch (Exception e) {
            String err = String.format("删除虚拟环境失败，原因：%s", e.getMessage());
            LOGGER.warn(err);
            engine.addErrLog(new ErrLog("PythonEngine", filePath, "analyzer_command_parse", "high", err));
            ZipUtils.deleteDirectory(filePath);
        }
    }

    /**
     * 添加pip包到依赖树中
     *
     */
    public final void addPipNodesToGradleTrees(Engine engine) {
        // The parameter hides the engine field, and its tree list must be non-null. Nodes at every
        // depth are indexed by name:version, for example requests:2.31.0. A pip record qualifies
        // when all of its identifiers are purls and its key, built from the last identifier
        // iterated, is missing from the index. One new top-level pip node is appended per
        // qualifying record, so a package already anywhere in the tree at that version is not
        // repeated.
        Map<String, GradleNode> nodesMap = new HashMap<>();
        collectGradleNodes(engine.getGradleDependencyTrees(), nodesMap);
        List<Dependency> dependencies = Arrays.stream(engine.getDependencies()).filter(t -> {
            Set<Identifier> ids = t.getSoftwareIdentifiers();
            if (Utils.isEmpty(ids)) {
                return false;
            }
            String keyName = "";
            for (Identifier id : ids) {
                if (id instanceof PurlIdentifier) {
                    PackageURL purl = ((PurlIdentifier) id).getPurl();
                    keyName = String.format("%s:%s", purl.getName(), purl.getVersion());
                } else {
                    return false;
                }
            }
            if ("pip".equals(t.getEcosystem()) && !nodesMap.containsKey(keyName)) {
                return true;
            }
            return false;
        }).collect(Collectors.toList());
        List<GradleNode> extraNodes = dependencies.stream().map(t -> {
            Set<Identifier> ids = t.getSoftwareIdentifiers();
            if (Utils.isNotEmpty(ids)) {
                GradleNode node = new GradleNode();
                for (Identifier id : ids) {
                    if (id instanceof PurlIdentifier) {
                        PackageURL purl = ((PurlIdentifier) id).getPurl();
                        node.setArtifactId(purl.getName());
                        node.setVersion(purl.getVersion());
                        node.setPackaging("pip");
                    }
                }
                return node;
            }
            // Not reached, because the filter above has already dropped records without
            // identifiers.
            return null;
        }).collect(Collectors.toList());
        engine.getGradleDependencyTrees().addAll(extraNodes);
    }

    /**
     * Within one list the first node with a given key wins. Deeper levels are merged afterwards
     * with putAll, so an equal key found deeper replaces the stored node.
     */
    private void collectGradleNodes(List<GradleNode> nodes, Map<String, GradleNode> nodesMap) {
        nodesMap.putAll(nodes.stream().collect(Collectors.toMap(t -> String.format("%s:%s", t.getArtifactId(), t.getVersion()), t -> t, (k1, k2) -> k1)));
        nodes.stream().forEach(t -> {
            if (Utils.isNotEmpty(t.getChildren())) {
                collectGradleNodes(t.getChildren(), nodesMap);
            }
        });
    }

    /**
     * 处理pip扫描依赖文件依赖信息
     *
     */
    public final void setPipDependencyDetails() {
        // Handles only records whose ecosystem is pip in any case. Requires paths that exist on
        // disk are read into filePathMaps, keyed with the tmpDir prefix removed. Each record gets
        // a default depth and is then classified. If it is named in requirements, or ignoring case
        // in the requires list, it is direct with linked files. If it is in the Pipfile lock or
        // import set, it is direct from its own paths. Otherwise it is indirect through the tree.
        List<Dependency> pipDependencyList = new ArrayList<>(Arrays.asList(engine.getDependencies())).stream().filter(t -> {
            if (Utils.isNotEmpty(t.getEcosystem()) && t.getEcosystem().equalsIgnoreCase("pip")) {
                return true;
            }
            return false;
        }).collect(Collectors.toList());

        if (Utils.isEmpty(pipDependencyList)) {
            return;
        }
        Set<String> pythonDependencyFiles = engine.getPythonRequiresPaths();
        Map<String, String> filePathMaps = new HashMap<>();
        String tmpDir = engine.getTmpDepInfo().get("tmpDir").toString();
        pythonDependencyFiles.stream().forEach(t -> {
            if (new File(t).exists()) {
                String fileContents = Utils.getFileContent(new File(t));
                filePathMaps.put(t.replace(tmpDir, ""), fileContents);
            }
        });
        pipDependencyList.stream().forEach(t -> {
            // A missing depth defaults to scanDepth minus one, with 0 raised to 1 and an empty
            // scanDepth read as 1. So scanDepth 3 gives 2 and scanDepth 1 gives 1.
            if (Utils.isEmpty(t.getDepth())) {
                String maxDepth = engine.getPomParseConfig().getScanDepth();
                if (Utils.isEmpty(maxDepth)) {
                    maxDepth = "1";
                }
                int depth = Integer.valueOf(maxDepth) - 1;
                t.setDepth(String.valueOf(depth == 0 ? 1 : depth));
            }
            String depend = t.getName();
            if (Utils.isNotEmpty(depend)) {
                // The result of escapeBrackets is what gets matched against file contents and
                // stored in the details; depend keeps the raw name for the map lookups.
                String finalDepend = PipDependencyUtils.escapeBrackets(depend);
                List<String> requiresMatches = engine.getPythonRequires().stream().filter(s -> s.equalsIgnoreCase(depend)).collect(Collectors.toList());
                if (engine.getPythonRequirements().containsKey(depend) || Utils.isNotEmpty(requiresMatches)) {
                    LOGGER.debug("requirements文件解析数据==============");

                    for (Map.Entry<String, String> entry : filePathMaps.entrySet()) {
                        String key = entry.getKey();
                        LOGGER.debug("path:{}", entry.getKey());
                        // A file is linked when its lowercased contents contain the lowercased
                        // name anywhere, so a name inside a longer package name also links that
                        // file. Paths join filePath as a comma-separated list, and a key already
                        // present as a substring is not added again.
                        if (entry.getValue().toLowerCase().contains(finalDepend.toLowerCase())) {
                            if (Utils.isNotEmpty(t.getFilePath())) {
                                if (!t.getFilePath().contains(key)) {
                                    t.setFilePath(t.getFilePath() + "," + key);
                                }
                            } else {
                                t.setFilePath(key);
                            }
                        }
                    }
                    if (Utils.isNotEmpty(t.getFilePath())) {
                        // Each path adds its own direct detail entry. A .txt path also passes
                        // along the contents found by findMatchingPath, while other paths pass an
                        // empty string.
                        for (String filePath : t.getFilePath().split(",")) {
                            if (filePath.endsWith(".txt")) {
                                String path = findMatchingPath(filePath, filePathMaps);
                                t.setDepExtDetail("直接依赖", t.getDepth(), null, "file", filePath, filePath, path, finalDepend, "", false);
                            } else {
                                t.setDepExtDetail("直接依赖", t.getDepth(), null, "file", filePath, filePath, "", finalDepend, "", false);
                            }
                        }
                    }
                } else if (engine.getPythonPipFileLock().containsKey(depend) || engine.getPythonImportSet().contains(depend)) {
                    LOGGER.debug("py文件解析数据==============");
                    setDirectDependencyDetail(t, finalDepend);
                } else {
                    LOGGER.debug("间接依赖==============");
                    setIndirectDependencyDetail(pipDependencyList, t, depend, filePathMaps);
                }
            }
        });

    }

    /**
     * Returns the contents, not the path, of the first entry whose key contains filePath or is
     * contained in it, or an empty string if none matches. HashMap iteration order decides which
     * entry wins when several match.
     */
    private static String findMatchingPath(String filePath, Map<String, String> filePathMaps) {
        return filePathMaps.entrySet().stream()
                .filter(entry -> entry.getKey().contains(filePath) || filePath.contains(entry.getKey()))
                .map(Map.Entry::getValue)
                .findFirst()
                .orElse("");
    }

    /**
     * A record found through the lock or import set gets details only when it already carries a
     * file path, and every path is labelled direct.
     */
    private static void setDirectDependencyDetail(Dependency t, String depend) {
        if (Utils.isNotEmpty(t.getFilePath())) {
            setFileDependencyDetails(t, depend, "直接依赖");
        }
    }

    /**
     * Looks up the owner of name:version, for example urllib3:1.26.0, in the top-level pip trees
     * and finds the owner's record by name ignoring case. For each read file that mentions the
     * owner, the owner's path is reset to that file when it is empty or lies under tmpDir, the
     * file is appended when absent, and t copies the owner's path list. The owner's escaped name
     * is stored as the detail's dependency.
     */
    private void setIndirectDependencyDetail(List<Dependency> pipDependencyList, Dependency t, String depend, Map<String, String> filePathMap) {
        List<GradleNode> dependencyTrees = engine.getGradleDependencyTrees();
        if (Utils.isNotEmpty(dependencyTrees)) {
            List<GradleNode> pipDependencyTree = dependencyTrees.stream().filter(n -> n.getPackaging().endsWith("pip")).collect(Collectors.toList());
            if (Utils.isNotEmpty(pipDependencyTree)) {
                // The owning package is looked up with a "name:version" key. An owner that is not
                // among the pip dependencies leaves the file paths to the dependency itself.
                String parentName = PipDependencyUtils.resolveOwningPackage(pipDependencyTree, depend + ":" + t.getVersion());
                Dependency parentDependency = pipDependencyList.stream().filter(t1 -> {
                    if (Utils.isNotEmpty(t1.getName()) && t1.getName().equalsIgnoreCase(parentName)) {
                        return true;
                    }
                    return false;
                }).findFirst().orElse(t);
                String tmpDir = engine.getTmpDepInfo().get("tmpDir").toString();
                for (Map.Entry<String, String> entry : filePathMap.entrySet()) {
                    String values = entry.getValue();
                    String key = entry.getKey();
                    if (values.toLowerCase().contains(parentName.toLowerCase())) {
                        if (Utils.isEmpty(parentDependency.getFilePath()) || parentDependency.getFilePath().contains(tmpDir)) {
                            parentDependency.setFilePath(key);
                        }
                        if (!parentDependency.getFilePath().contains(key)) {
                            parentDependency.setFilePath(parentDependency.getFilePath() + "," + key);
                        }
                        t.setFilePath(parentDependency.getFilePath());
                    }

                }
                String escapedParentName = PipDependencyUtils.escapeBrackets(parentName);
                if (Utils.isEmpty(t.getFilePath())) {
                    // Files are sorted by key length, so for a/requirements.txt and
                    // a/b/requirements.txt the first is chosen. With no files read, the path stays
                    // empty and no details are written.
                    List<Map.Entry<String, String>> entries = filePathMap.entrySet().stream().sorted((s1, s2) -> s1.getKey().length() - s2.getKey().length()).collect(Collectors.toList());
                    String path = "";
                    if (Utils.isNotEmpty(entries)) {
                        path = entries.get(0).getKey();
                    } else {
                        path = path.replace(tmpDir, "");
                    }
                    t.setFilePath(path);
                }
                if (Utils.isNotEmpty(t.getFilePath())) {
                    setFileDependencyDetails(t, escapedParentName, "间接依赖");
                }
            }
        }
    }

    /**
     * Writes one detail entry per comma-separated path; a .py path is always labelled direct and
     * any other path gets the given type. Example: type indirect with x/requirements.txt,x/app.py
     * gives an indirect entry followed by a direct one.
     */
    private static void setFileDependencyDetails(Dependency t, String depend, String type) {
        for (String filePath : t.getFilePath().split(",")) {
            if (filePath.endsWith(".py")) {
                t.setDepExtDetail("直接依赖", t.getDepth(), null, "file", filePath, filePath, "", depend, "", false);
            } else {
                t.setDepExtDetail(type, t.getDepth(), null, "file", filePath, filePath, "", depend, "", false);
            }
        }
    }
}
