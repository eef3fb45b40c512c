/*
 * Drives a dependency scan: files under the given paths become Dependency records, then analyzers
 * grouped by AnalysisPhase run over the engine in the phase order of the chosen ScanMode.
 * Construction loads and initializes the analyzers for the mode's phases and keeps those that can
 * filter files; accept asks them, and scan uses accept before creating each dependency and merging
 * it with others by SHA1. analyzeDependenciesPhases runs, for each analyzer in turn, a registry
 * hook, the analyzer's prepare, its execution and a second hook, records failures as ErrLog
 * entries and reports progress according to the PomParseConfig. The engine also builds ranked,
 * deduplicated dependency trees, which getGradleDependencyTrees labels with keys and titles, and
 * it holds several collections exposed through getters and setters. setPomParseConfig has to run
 * before portal progress can be reported, since it creates the handler and the AppHolder.
 */
package cn.nornerio.codecheck;

import cn.nornerio.codecheck.analysis.AnalysisRunner;
import cn.nornerio.codecheck.analysis.AnalyzerExecution;
import cn.nornerio.codecheck.analysis.AnalyzerRegistry;
import cn.nornerio.codecheck.analyzer.AnalysisPhase;
import cn.nornerio.codecheck.analyzer.Analyzer;
import cn.nornerio.codecheck.analyzer.AnalyzerService;
import cn.nornerio.codecheck.analyzer.ArchiveAnalyzer;
import cn.nornerio.codecheck.analyzer.FilterableAnalyzer;
import cn.nornerio.codecheck.dependency.DependencyHandlerRegistry;
import cn.nornerio.codecheck.dependency.NodeDependencyHandler;
import cn.nornerio.codecheck.exception.AnalyzerInterruptedException;
import cn.nornerio.codecheck.exception.InitException;
import cn.nornerio.codecheck.exception.UpdateException;
import cn.nornerio.codecheck.update.DatabaseUpdater;
import cn.nornerio.codecheck.utils.AppHolder;
import cn.nornerio.common.PomParseConfig;
import cn.nornerio.common.data.nexus.GradleNode;
import cn.nornerio.common.data.nexus.MavenArtifact;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.exception.InsufficientMemoryException;
import cn.nornerio.common.repository.DbService;
import cn.nornerio.common.nornerio.model.ErrLog;
import cn.nornerio.common.utils.Utils;
import cn.nornerio.common.vo.Settings;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import fr.dutra.tools.maven.deptree.core.Node;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.concurrent.NotThreadSafe;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;

/**
 * Holds mutable scan state: the dependency list, its cached array and the per-phase analyzer lists
 * are shared by the scan, analysis and tree methods. Only some methods are synchronized, and plain
 * collections such as the python and groovy sets have no guard, so one engine should only be
 * shared across threads through the synchronized methods. FileFilter lets the engine itself judge
 * files, and close releases nothing; analyzers are closed by delResourceFiles.
 */
@NotThreadSafe
public class Engine implements FileFilter, AutoCloseable {
    /**
     * Stays null until setPomParseConfig creates it; portal progress reporting skips the update
     * while it is null.
     */
    private AppHolder appSchedule = null;
    private DbService dbService;
    /**
     * Trees added by the addDependencyTree overloads, in insertion order; a tree's index in this
     * list later becomes the start of its keys in getGradleDependencyTrees.
     */
    private List<GradleNode> gradleNodes = Lists.newArrayList();

    /**
     * the root directory (if a directory is scanned)
     */
    private File rootFile;

    /**
     * the list of dependencies
     */
    private final List<Dependency> dependencies = Collections.synchronizedList(new ArrayList<Dependency>());

    /**
     * used to track the current list of dependencies
     */
    private Dependency[] dependencyArray = null;

    /**
     * A map of analyzers grouped by Analysis Phase.
     */
    private final Map<AnalysisPhase, List<Analyzer>> analyzersByPhase = new EnumMap<>(AnalysisPhase.class);

    /**
     * Analyzers that decide which files are scanned.
     */
    private final Set<FilterableAnalyzer> fileTypeAnalyzers = new HashSet<>();

    /**
     * The scan mode.
     */
    private final ScanMode mode;
    /**
     * The ClassLoader used to load the update classes.
     */
    private final ClassLoader classLoader;
    /**
     * The logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(Engine.class);

    /**
     * Handed to every analyzer's initialize during construction and returned unchanged by
     * getSettings.
     */
    private final Settings settings;
    /**
     * Wrapped with Collections.synchronizedList, so single add calls are atomic; getErrLogs
     * returns this same list, and iterating it needs a lock on the list.
     */
    private List<ErrLog> errLogs = Collections.synchronizedList(new ArrayList<ErrLog>());

    /**
     * Only read and written through isCurrentIsNpmCompent and setCurrentIsNpmCompent; the engine
     * does not consult it itself.
     */
    private boolean currentIsNpmComponent = false;

    /**
     * The engine never reads the python collections itself; each setter replaces the whole
     * collection, so a reference taken earlier from a getter no longer sees additions made to the
     * replacement.
     */
    private Set<String> pythonImportSet = Sets.newHashSet();
    private Set<String> pythonClassPathContents = Sets.newHashSet();
    private Map<String, String> pythonRequirements = new HashMap<String, String>();
    /**
     * Keyed by whole maps: a key map changed after insertion gets a different hashCode and can no
     * longer be found, so key maps must not be altered once stored.
     */
    private Map<Map<String, String>, String> pythonRequirementsPathMap = new HashMap<Map<String, String>, String>();
    private Set<String> pythonRequires = Sets.newHashSet();
    private Set<String> pythonRequiresPaths = Sets.newHashSet();
    private Map<String, String> pythonPipFileLock = new HashMap<String, String>();
    /**
     * The same rule as for the requirements path map holds here: key maps must not change after
     * they are stored.
     */
    private Map<Map<String, String>, String> pythonPipFileLockPathMap = new HashMap<Map<String, String>, String>();
    private Map<String, String> pythonImportFilePath = new HashMap<String, String>();
    private Set<String> pythonVersionSet = Sets.newHashSet();
    private Map<String, String> pythonImportVersionMap = new HashMap<String, String>();

    /**
     * Picked in setPomParseConfig from a DependencyHandlerRegistry by the config's parse source;
     * null before that call or when the registry has no entry for that source.
     */
    private NodeDependencyHandler specialHandler;

    /**
     * Resolved by the two Settings-taking constructors from M2_HOME, then MAVEN_HOME, then the
     * maven.home setting; setMavenHome can overwrite it later.
     */
    private String mavenHome;

    /**
     * Stays here until setDepTmpPath copies it into every current dependency; getTmpPath reads the
     * first dependency, not this field.
     */
    private String tmpPath;
    /**
     * A default config means getPomParseConfig never returns null, but this default creates
     * neither specialHandler nor appSchedule; only setPomParseConfig does.
     */
    private PomParseConfig pomParseConfig = new PomParseConfig();

    private Set<MavenArtifact> groovyImportSet = Sets.newHashSet();
    private Map<String, String> groovyImportMap = new HashMap<String, String>();

    private Set<String> rLibrarySet = Sets.newHashSet();
    private Map<String, String> rLibraryMap = new HashMap<String, String>();
    private Map<String, String> rLibraryFileMap = new HashMap<String, String>();

    private List<File> goElfFiles = Lists.newArrayList();
    private Map<String, Object> tmpDepInfo = new HashMap<String, Object>();

    /**
     * Guava's Maps.newConcurrentMap gives a ConcurrentHashMap, which rejects null keys and values;
     * setFileContentMap can swap in a map without that rule.
     */
    private Map<String, String> fileContentMap = Maps.newConcurrentMap();

    public AppHolder getAppSchedule() {
        return this.appSchedule;
    }

    public DbService getDbService() {
        return dbService;
    }

    public void setDbService(DbService dbService) {
        this.dbService = dbService;
    }

    public File getRootFile() {
        return rootFile;
    }

    public void setRootFile(File rootFile) {
        this.rootFile = rootFile;
    }

    public NodeDependencyHandler getSpecialHandler() {
        return specialHandler;
    }

    public Map<String, String> getPythonImportFilePath() {
        return pythonImportFilePath;
    }

    public Set<String> getPythonClassPathContents() {
        return pythonClassPathContents;
    }

    public Map<String, String> getPythonPipFileLock() {
        return pythonPipFileLock;
    }

    public Map<String, String> getrLibraryMap() {
        return rLibraryMap;
    }

    public Map<String, String> getrLibraryFileMap() {
        return rLibraryFileMap;
    }

    public void setrLibraryFileMap(Map<String, String> rLibraryFileMap) {
        this.rLibraryFileMap = rLibraryFileMap;
    }

    public void setrLibraryMap(Map<String, String> rLibraryMap) {
        this.rLibraryMap = rLibraryMap;
    }

    public Set<String> getrLibrarySet() {
        return rLibrarySet;
    }

    public void setrLibrarySet(Set<String> rLibrarySet) {
        this.rLibrarySet = rLibrarySet;
    }

    public Map<String, String> getGroovyImportMap() {
        return groovyImportMap;
    }

    public void setGroovyImportMap(Map<String, String> groovyImportMap) {
        this.groovyImportMap = groovyImportMap;
    }

    public Set<String> getPythonVersionSet() {
        return pythonVersionSet;
    }

    public void setPythonVersionSet(Set<String> pythonVersionSet) {
        this.pythonVersionSet = pythonVersionSet;
    }

    public void setPythonPipFileLock(Map<String, String> pythonPipFileLock) {
        this.pythonPipFileLock = pythonPipFileLock;
    }

    public void setPythonClassPathContents(Set<String> pythonClassPathContents) {
        this.pythonClassPathContents = pythonClassPathContents;
    }

    public void setPythonImportFilePath(Map<String, String> pythonImportFilePath) {
        this.pythonImportFilePath = pythonImportFilePath;
    }

    public Map<String, String> getPythonRequirements() {
        return pythonRequirements;
    }

    public void setPythonRequirements(Map<String, String> pythonRequirements) {
        this.pythonRequirements = pythonRequirements;
    }

    public Set<String> getPythonImportSet() {
        return pythonImportSet;
    }

    public void setPythonImportSet(Set<String> pythonImportSet) {
        this.pythonImportSet = pythonImportSet;
    }

    public boolean isCurrentIsNpmCompent() {
        return currentIsNpmComponent;
    }

    public void setCurrentIsNpmCompent(boolean currentIsNpmCompent) {
        this.currentIsNpmComponent = currentIsNpmCompent;
    }

    public PomParseConfig getPomParseConfig() {
        return pomParseConfig;
    }

    public void setPomParseConfig(PomParseConfig pomParseConfig) {
        this.pomParseConfig = pomParseConfig;
        // Order matters: the handler is looked up first because the AppHolder built next receives
        // it. A new DependencyHandlerRegistry, given this engine, is built on every call.
        this.specialHandler = new DependencyHandlerRegistry(this).map.get(pomParseConfig.getParseFrom());
        // A new AppHolder replaces any earlier one on each call, so progress state does not carry
        // over between configs.
        this.appSchedule = new AppHolder(pomParseConfig.getAppUuid(),this.specialHandler);
    }

    public String getMavenHome() {
        return mavenHome;
    }

    public void setMavenHome(String mavenHome) {
        this.mavenHome = mavenHome;
    }

    public String getTmpPath() {
        // The value is read from the first dependency, not from the tmpPath field, and is null
        // without dependencies. setTmpPath only shows here after setDepTmpPath has pushed it into
        // the dependencies.
        return this.dependencies.isEmpty() ? null : this.dependencies.get(0).getTmpPath();
    }

    public void setTmpPath(String tmpPath) {
        this.tmpPath = tmpPath;
    }

    public Map<String, String> getPythonImportVersionMap() {
        return pythonImportVersionMap;
    }

    public void setPythonImportVersionMap(Map<String, String> pythonImportVersionMap) {
        this.pythonImportVersionMap = pythonImportVersionMap;
    }

    public List<File> getGoElfFiles() {
        return goElfFiles;
    }

    public void setGoElfFiles(List<File> goElfFiles) {
        this.goElfFiles = goElfFiles;
    }

    public Map<String, Object> getTmpDepInfo() {
        return tmpDepInfo;
    }

    public void setTmpDepInfo(Map<String, Object> tmpDepInfo) {
        this.tmpDepInfo = tmpDepInfo;
    }

    public Map<String, String> getFileContentMap() {
        return fileContentMap;
    }

    public void setFileContentMap(Map<String, String> fileContentMap) {
        this.fileContentMap = fileContentMap;
    }

    public Map<Map<String, String>, String> getPythonRequirementsPathMap() {
        return pythonRequirementsPathMap;
    }

    public void setPythonRequirementsPathMap(Map<Map<String, String>, String> pythonRequirementsPathMap) {
        this.pythonRequirementsPathMap = pythonRequirementsPathMap;
    }

    public Map<Map<String, String>, String> getPythonPipFileLockPathMap() {
        return pythonPipFileLockPathMap;
    }

    public void setPythonPipFileLockPathMap(Map<Map<String, String>, String> pythonPipFileLockPathMap) {
        this.pythonPipFileLockPathMap = pythonPipFileLockPathMap;
    }

    public Set<String> getPythonRequires() {
        return pythonRequires;
    }

    public void setPythonRequires(Set<String> pythonRequires) {
        this.pythonRequires = pythonRequires;
    }

    public Set<String> getPythonRequiresPaths() {
        return pythonRequiresPaths;
    }

    public void setPythonRequiresPaths(Set<String> pythonRequiresPaths) {
        this.pythonRequiresPaths = pythonRequiresPaths;
    }

    public void addPythonRequiresPaths(String s) {
        this.pythonRequiresPaths.add(s);
    }

    /**
     * 初始化分析-构造函数
     *
     * @param settings 引擎设置
     */
    public Engine(@NotNull final Settings settings) {
        // The delegated constructor has already loaded the analyzers, and mavenHome has not been
        // assigned yet at this point.
        this(ScanMode.STANDALONE, settings);
        //查找 maven 安装目录
        if(Utils.isEmpty(mavenHome)) {
            Map<String, String> sysenv = System.getenv();
            String m2 = sysenv.get("M2_HOME");
            if (null == m2) {
                m2 = sysenv.get("MAVEN_HOME");
            }
            // Only a null environment value falls through: M2_HOME set to an empty string is still
            // taken, and the maven.home setting is used only when both variables are absent.
            mavenHome = null == m2 ? settings.getString("maven.home") : m2;
        }
    }

    /**
     * 初始化分析-构造函数
     *
     * @param dbService  数据库服务
     * @param settings 引擎设置
     */
    public Engine(DbService dbService, final Settings settings) {
        // Stores the database service, then resolves mavenHome the same way as the Settings-only
        // constructor.
        this(ScanMode.STANDALONE, settings);
        this.dbService = dbService;
        //查找 maven 安装目录
        if(Utils.isEmpty(mavenHome)) {
            Map<String, String> sysenv = System.getenv();
            String m2 = sysenv.get("M2_HOME");
            if (null == m2) {
                m2 = sysenv.get("MAVEN_HOME");
            }
            mavenHome = null == m2 ? settings.getString("maven.home") : m2;
        }

    }

    /**
     * Creates a new Engine. The context class loader will be used.
     *
     * @param mode     扫描模式
     * @param settings 引擎设置
     */
    public Engine(@NotNull final ScanMode mode, @NotNull final Settings settings) {
        // Uses the calling thread's context class loader for the update classes.
        this(Thread.currentThread().getContextClassLoader(), mode, settings);
    }

    /**
     * Creates a new Engine. The specified class loader will be used. The default scan mode will be used.
     *
     * @param classLoader the ClassLoader to use when loading the update classes
     * @param settings    引擎设置
     */
    public Engine(@NotNull final ClassLoader classLoader, @NotNull final Settings settings) {
        this(classLoader, ScanMode.STANDALONE, settings);
    }

    /**
     * Creates a new Engine.
     *
     * @param classLoader the ClassLoader to use when loading the update classes
     * @param mode        the scan mode to use.
     * @param settings    引擎设置
     */
    public Engine(@NotNull final ClassLoader classLoader, @NotNull final ScanMode mode,
                  @NotNull final Settings settings) {
        // Fields are assigned before analyzers are loaded, because each analyzer's initialize
        // receives this.settings.
        this.settings = settings;
        this.classLoader = classLoader;
        this.mode = mode;
        if (analyzersByPhase.isEmpty()) {
            //mode.getPhases() 获取的是 AnalysisPhase 的枚举值
            mode.getPhases().forEach(it -> analyzersByPhase.put(it, new ArrayList<>()));
            // Analyzers are discovered through the class loader that loaded Engine, not the
            // classLoader field, which is used only for DatabaseUpdater.
            AnalyzerService service = new AnalyzerService(Engine.class.getClassLoader(), settings);
            service.getAnalyzers(mode.getPhases()).forEach(analyzer -> {
                analyzer.initialize(this.settings);
                // Each analyzer's phase must be one of the mode's phases, since only those have a
                // list in the map.
                analyzersByPhase.get(analyzer.getAnalysisPhase()).add(analyzer);
                if (analyzer instanceof FilterableAnalyzer) {
                    // A file-filtering analyzer also gets a vote in accept, besides running in its
                    // phase.
                    fileTypeAnalyzers.add((FilterableAnalyzer) analyzer);
                }
            });
        }
    }

    @Override
    public void close() {
    }

    /**
     * 按不同扫描阶段（AnalysisPhase）获取分析器列表。
     *
     * @param phase 当前阶段
     * @return 当前阶段的分析器列表
     */
    public List<Analyzer> getAnalyzers(AnalysisPhase phase) {
        // Returns the live list, so a caller's changes alter what analyzeDependenciesPhases runs;
        // null for a phase outside the scan mode.
        return analyzersByPhase.get(phase);
    }

    /**
     * @param dependency the dependency to add
     */
    public synchronized void addDependency(Dependency dependency) {
        // Clearing the cached array makes the next getDependencies rebuild it from the list.
        dependencies.add(dependency);
        dependencyArray = null;
    }

    public synchronized void sortDependencies() {
    }

    /**
     * @param dependency the dependent to remove
     */
    public synchronized void removeDependency(
            @NotNull Dependency dependency) {
        // Removes the first element equal to the argument and clears the cached array.
        dependencies.remove(dependency);
        dependencyArray = null;
    }

    /**
     * @param errLog the error log to add
     */
    public void addErrLog(ErrLog errLog) {
        errLogs.add(errLog);
    }

    public List<ErrLog> getErrLogs() {
        return errLogs;
    }

    public void addGroovyImportSet(MavenArtifact groovyImportInfo) {
        groovyImportSet.add(groovyImportInfo);
    }

    public Set<MavenArtifact> getGroovyImportSet() {
        return groovyImportSet;
    }

    public void setGroovyImportSet(Set<MavenArtifact> groovyImportSet) {
        this.groovyImportSet = groovyImportSet;
    }


    /**
     * 获取依赖项列表。
     *
     * @return the list of dependencies
     */
    @SuppressFBWarnings(justification
            = "This is the intended external view of the dependencies", value
            = {"EI_EXPOSE_REP"})
    public synchronized Dependency[] getDependencies() {
        // A non-empty list gives a new array on every call, so callers can change it without
        // touching the engine's list; the cached array is only used for an empty list, where it
        // holds a zero-length array until the next change resets it.
        if (Utils.isNotEmpty(dependencies)) {
            return dependencies.toArray(new Dependency[0]);
        }
        if (dependencyArray == null) {
            dependencyArray = dependencies.toArray(new Dependency[0]);
        }
        return dependencyArray;
    }

    public void setDepTmpPath() {
        // Dependencies added after this call keep their own tmpPath, so getTmpPath reflects the
        // field only once this has run after scanning.
        dependencies.forEach(dependency -> dependency.setTmpPath(tmpPath));
    }

    /**
     * Merges rank data across copies of one file: each dependency collects the depRank and
     * depRankDetail of every dependency with the same SHA1 and file name, itself included.
     */
    public void setRepeatDepRank() {
        try {
            for (Dependency dependency : dependencies) {
                //获取 dependencies 集合中所有和当前 dependency 有相同的sha1、fileName
                List<Dependency> duplicates = dependencies.stream().filter(duplicate -> {
                    // Objects.equals makes two null checksums match, so files without a SHA1 are
                    // grouped by file name alone.
                    if (Objects.equals(duplicate.getSha1sum(), dependency.getSha1sum())) {
                        if (duplicate.getFileName().equals(dependency.getFileName())) {
                            return true;
                        }
                    }
                    return false;
                }).collect(Collectors.toList());
                for (Dependency duplicate : duplicates) {
                    String depRank = duplicate.getDepRank();
                    String depRankDetail = duplicate.getDepRankDetail();
                    //rankDetail去重相加
                    if (!dependency.getDepRankDetail().contains(depRankDetail)) {
                        if (Utils.isNotEmpty(dependency.getDepRankDetail())) {
                            dependency.setDepRankDetail(dependency.getDepRankDetail() + ";" + depRankDetail);
                        } else {
                            dependency.setDepRankDetail(depRankDetail);
                        }
                    }
                    //Rank去重相加
                    if (!dependency.getDepRank().contains(depRank) && !depRank.contains(dependency.getDepRank())) {
                        dependency.setDepRank(dependency.getDepRank() + "," + depRank);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, for example from a null file name, rank or detail, ends the whole
            // merge and is only logged, so dependencies handled before it keep their merged
            // values.
            LOGGER.error("setRepeatDepRank 失败，原因：{}", e.getMessage());
        }

    }

    /**
     * Sets the collection of dependencies. If the List is not empty it clears all dependencies.
     *
     * @param dependencies a list of dependencies
     */
    public synchronized void setDependencies(@NotNull final List<Dependency> dependencies) {
        // The list is cleared even when the argument is empty, leaving the engine with no
        // dependencies; the final list object itself stays the same.
        this.dependencies.clear();
        this.dependencies.addAll(dependencies);
        dependencyArray = null;
    }

    /**
     * 扫描指定路径，将扫描到的并且支持的文件添加到依赖项列表中。
     *
     * @param path the path to scan as a string
     * @return a list of dependencies scanned
     */
    public List<Dependency> scan(@NotNull String[] path) {
        // Delegates with no project reference.
        return scan(path, null);
    }

    /**
     * 扫描指定路径，将扫描到的并且支持的文件添加到依赖项列表中。
     *
     * @param paths         the paths to scan - these should be resolved paths
     * @param projectRef    a reference name (e.g. a maven GAV)
     * @return a list of dependencies scanned
     */
    public List<Dependency> scan(@NotNull String[] paths, @Nullable String projectRef) {
        List<Dependency> list = new ArrayList<>();
        for (String path : paths) {
            List<Dependency> scan = scan(path, projectRef);
            // A path that is missing or is a rejected file yields null and is skipped, so the
            // result holds only accepted files.
            if (scan != null) {
                list.addAll(scan);
            }
        }
        return list;
    }

    /**
     * 扫描指定路径，将扫描到的并且支持的文件添加到依赖项列表中。
     *
     * @param path the path to scan as a string
     * @return a list of dependencies that were scanned
     */
    public List<Dependency> scan(@NotNull String path) {
        return scan(path, null);
    }

    /**
     * 扫描指定路径，将扫描到的并且支持的文件添加到依赖项列表中。
     *
     * @param path a path to scan as a string
     * @param projectReference 项目的参照(如 maven GAV)
     * @return a list of dependencies that were scanned
     */
    public List<Dependency> scan(@NotNull String path, String projectReference) {
        // A relative path is resolved by File against the process working directory.
        return scan(new File(path), projectReference);
    }

    /**
     * 扫描指定路径，将扫描到的并且支持的文件添加到依赖项列表中。
     *
     * @param path the path to scan
     * @return 扫描的依赖关系列表
     */
    public List<Dependency> scan(@NotNull File[] path) {
        return scan(path, null);
    }

    /**
     * 扫描指定路径，将扫描到的并且支持的文件添加到依赖项列表中。
     *
     * @param paths          the paths to scan - these should be resolved paths
     * @param projectReference a reference name (e.g. a maven GAV)
     * @return a list of dependencies scanned
     */
    public List<Dependency> scan(@NotNull File[] paths, String projectReference) {
        List<Dependency> list = new ArrayList<>();
        for (File path : paths) {
            List<Dependency> scan = scan(path, projectReference);
            if (scan != null) {
                list.addAll(scan);
            }
        }
        return list;
    }

    /**
     * 扫描指定路径，将扫描到的并且支持的文件添加到依赖项列表中。
     *
     * @param path the path to scan
     * @return the list of dependencies scanned
     */
    public List<Dependency> scan(@NotNull Collection<File> path) {
        return scan(path, null);
    }

    /**
     * 扫描指定路径，将扫描到的并且支持的文件添加到依赖项列表中。
     *
     * @param paths          the paths to scan - these should be resolved paths
     * @param projectReference a reference name (e.g. a maven GAV)
     * @return a list of dependencies scanned
     */
    public List<Dependency> scan(
            @NotNull Collection<File> paths, String projectReference) {
        final List<Dependency> results = new ArrayList<>();
        // Paths are scanned in stream order, and the null results for missing or rejected files
        // are dropped.
        paths.stream().map(p -> scan(p, projectReference)).filter(r -> r != null)
                .forEach(r -> results.addAll(r));
        return results;
    }
    /**
     * 扫描指定路径，将扫描到的并且支持的文件添加到依赖项列表中。
     *
     * @param file the path to scan
     * @return 该文件的依赖项，或者如果不能被扫描则为null。
     */
    @Nullable
    public List<Dependency> scan(@NotNull File file) {
        return scan(file, null);
    }

    /**
     * 扫描指定路径，将扫描到的并且支持的文件添加到依赖项列表中。
     *
     * @param file           the path to scan
     * @param projectReference a reference name (e.g. a maven GAV)
     * @return the list of dependencies scanned
     */
    @Nullable
    public List<Dependency> scan(@NotNull File file, String projectReference) {
        // Returns null for a missing path or for a file that scanFile does not accept; a directory
        // always yields a list, which may be empty.
        if (file.exists()) {
            //文件夹
            if (file.isDirectory()) {
                return scanDirectory(file, projectReference);
            } else {
                Dependency scannedDep = scanFile(file, projectReference);
                if (scannedDep != null) {
                    List<Dependency> deps = new ArrayList<>();
                    deps.add(scannedDep);
                    return deps;
                }
            }
        }
        return null;
    }

    /**
     * 递归的从所给出的路径中检索并添加所有文件到依赖项列表中。
     *
     * @param dir the folder to recursively scan
     * @param projectReference 项目的参照(如 maven GAV)
     */
    private List<Dependency> scanDirectory(@NotNull final File dir, @Nullable final String projectReference) {
        // listFiles returns null when the directory cannot be read, which gives an empty result
        // instead of an error.
        final File[] files = dir.listFiles();
        // This local list collects only the results of this call; the engine-wide list is filled
        // by scanFile.
        final List<Dependency> dependencies = new ArrayList<>();
        if (files != null) {
            for (final File file : files) {
                if (file.isDirectory()) {
                    dependencies.addAll(scanDirectory(file, projectReference));
                } else {
                    final Dependency d = scanFile(file, projectReference);
                    if (d != null) {
                        dependencies.add(d);
                    }
                }
            }
        }
        return dependencies;
    }

    /**
     * Scans a given file to see if it is a dependency. Files with the same SHA1 as an already known dependency are
     * merged into that dependency.
     * @param file           the dependency to scan
     * @param projectReference a reference name (e.g. a maven GAV)
     * @return the scanned dependency, or null if the file is not accepted
     */
    private synchronized Dependency scanFile(@NotNull File file, @Nullable String projectReference) {
        Dependency dependency = null;
        if (file.isFile()) {
            // A file no FilterableAnalyzer accepts produces no dependency and a null result.
            if (accept(file)) {
                dependency = new Dependency(file);
                if (projectReference != null) {
                    //设置项目
                    dependency.addProjectReference(projectReference);
                }
                //计算依赖项的哈希值
                String sha1 = dependency.getSha1sum();
                boolean found = false;
                // A dependency without a checksum is never merged and is always added as a new
                // entry.
                if (sha1 != null) {
                    //遍历依赖项
                    for (Dependency existing : dependencies) {
                        if (sha1.equals(existing.getSha1sum())) {
                            found = true;
                            if (projectReference != null) {
                                existing.addProjectReference(projectReference);
                            }
                            //当前获取到的新依赖项路径和历史路径不同
                            if (existing.getActualFilePath() != null
                                    && dependency.getActualFilePath() != null
                                    && !existing.getActualFilePath().equals(
                                    dependency.getActualFilePath())) {
                                //更新为 found的依赖项和当前依赖项
                                existing.addRelatedDependency(dependency);
                            } else {
                                dependency = existing;
                            }
                            // Only the first dependency with a matching SHA1 is considered.
                            break;
                        }
                    }
                }
                if (!found) {
                    //Dependency 添加到 dependencies 中
                    dependencies.add(dependency);
                    // Clears the cache, as addDependency does.
                    dependencyArray = null;
                }
            }
        } else {
            //不是合法的 File
            LOGGER.debug("传递给scanFile（File）的路径不是可以通过依赖项检查{}扫描的文件。 跳过该文件。", file);
        }
        return dependency;
    }

    /**
     * 依次执行当前扫描模式下各阶段的分析器。
     * @param evidenceCollectionPhase
     *            identifies whether the analysis is operating on the
     *            collection phase
     */
    public void analyzeDependenciesPhases(boolean evidenceCollectionPhase) {
        LOGGER.debug("\n----------------------------------------------------\n开始 {} ANALYSIS"
                + "\n----------------------------------------------------", evidenceCollectionPhase ? "Collect" : "Process");
        LOGGER.info("***************" + (evidenceCollectionPhase ? "开始分析" : "开始解析") + "***************");
        final long start = System.currentTimeMillis();
        // Phases run in the order the scan mode lists them, and within a phase analyzers run in
        // the order they were added at construction.
        for (final AnalysisPhase phase : mode.getPhases()) {
            //遍历当前解析阶段的所有 Analyzer
            for (final Analyzer analyzer : analyzersByPhase.get(phase)) {
                // A runner is built for every analyzer, including ones shouldRun then skips.
                final AnalysisRunner analysisRunner = new AnalysisRunner(new AnalyzerExecution(analyzer,this));
                //根据当前扫描模式和解析阶段判断，当前 Analyzer 是否需要执行解析工作
                if (AnalyzerExecution.shouldRun(evidenceCollectionPhase, phase)) {
                    final long analyzerStart = System.currentTimeMillis();
                    final AnalyzerExecution execution = analysisRunner.execution;
                    try {
                        //执行前置处理
                        try {
                            // The registry hook runs before the analyzer's own prepare; any
                            // failure becomes an analyzer_pre ErrLog and an
                            // AnalyzerInterruptedException, which skips the rest of this analyzer
                            // but not the ones after it.
                            AnalyzerRegistry.AnalyzerHook hook = execution.registry.getAnalyzer(execution.analyzer.getName());
                            if (hook != null) {
                                hook.prepare(execution.engine);
                            }
                        } catch (InsufficientMemoryException ex) {
                            // The insufficient-memory branch adds the exception type as an extra
                            // ErrLog field; the general branch logs only the message.
                            execution.engine.addErrLog(new ErrLog(execution.analyzer.getName(), null, "analyzer_pre",
                                    "high", ex.getMessage(), "InsufficientMemoryException"));
                            throw new AnalyzerInterruptedException(execution.getAnalyzerName() + " beforExe() 方法中断");
                        } catch (Exception ex) {
                            execution.engine.addErrLog(new ErrLog(execution.analyzer.getName(), null, "analyzer_pre",
                                    "high", ex.getMessage()));
                            throw new AnalyzerInterruptedException(execution.getAnalyzerName() + " beforExe() 方法中断");
                        }
                        //初始化分析器
                        try {
                            try {
                                AnalyzerExecution.LOGGER.debug("初始化{}", execution.getAnalyzerName());
                                execution.analyzer.prepare(execution.engine);
                            } catch (InitException ex) {
                                AnalyzerExecution.LOGGER.error("初始化{}时发生异常。", execution.getAnalyzerName());
                                AnalyzerExecution.LOGGER.debug("", ex);
                                // Only a fatal InitException closes the analyzer here; a non-fatal
                                // one leaves it open and is rethrown to the handlers below.
                                if (ex.fatal) {
                                    try {
                                        execution.analyzer.close();
                                    } catch (Throwable closeEx) {
                                        AnalyzerExecution.LOGGER.trace("", closeEx);
                                    }
                                }
                                throw ex;
                            } catch (Throwable ex) {
                                // Any other throwable closes the analyzer and is wrapped into an
                                // InitException, which is thrown on to the handlers below.
                                AnalyzerExecution.LOGGER.error("初始化{}时发生异常：{}", execution.getAnalyzerName(),
                                        ex.getMessage());
                                try {
                                    execution.analyzer.close();
                                } catch (Throwable closeEx) {
                                    AnalyzerExecution.LOGGER.trace("", closeEx);
                                }
                                throw new InitException("意外的异常", ex);
                            }
                        } catch (InsufficientMemoryException ex) {
                            execution.engine.addErrLog(new ErrLog(execution.analyzer.getName(), null, "analyzer_init",
                                    "high", ex.getMessage(), "InsufficientMemoryException"));
                            execution.exceptions.add(ex);
                            throw new AnalyzerInterruptedException(execution.getAnalyzerName() + " init() 方法中断");
                        } catch (InitException ex) {
                            // The failure is recorded and kept in execution.exceptions; only a
                            // fatal InitException stops this analyzer, so after a non-fatal one
                            // isEnabled decides next whether it executes.
                            execution.engine.addErrLog(new ErrLog(execution.analyzer.getName(), null, "analyzer_init",
                                    "high", ex.getMessage()));
                            execution.exceptions.add(ex);
                            if (ex.fatal) {
                                throw new AnalyzerInterruptedException(execution.getAnalyzerName() + " init() 方法中断");
                            }
                        }
                        //执行分析
                        if (!execution.analyzer.isEnabled()) {
                            // A disabled analyzer is not executed, yet the post hook below still
                            // runs for it when it is an ArchiveAnalyzer.
                            AnalyzerExecution.LOGGER.debug(execution.getAnalyzerName() + " 不支持");
                        } else {
                            try {
                                execution.execute();
                            } catch (InsufficientMemoryException ex) {
                                execution.engine.addErrLog(new ErrLog(execution.analyzer.getName(), null,
                                        "analyzer_post", "high", ex.getMessage(), "InsufficientMemoryException"));
                                throw new AnalyzerInterruptedException(execution.getAnalyzerName() + " doExe() 方法中断");
                            } catch (Exception ex) {
                                // Other execution failures interrupt this analyzer without an
                                // ErrLog entry; only the message is logged by the handler at the
                                // end.
                                throw new AnalyzerInterruptedException(execution.getAnalyzerName() + " doExe() 方法中断");
                            }
                        }
                        //执行后置处理
                        if (execution.analyzer.isEnabled() || execution.analyzer instanceof ArchiveAnalyzer) {
                            try {
                                AnalyzerRegistry.AnalyzerHook hook = execution.registry.getAnalyzer(execution.analyzer.getName());
                                if (hook != null) {
                                    hook.analyze(execution.engine);
                                }
                            } catch (InsufficientMemoryException ex) {
                                execution.engine.addErrLog(new ErrLog(execution.analyzer.getName(), null,
                                        "analyzer_post", "high", ex.getMessage(), "InsufficientMemoryException"));
                                throw new AnalyzerInterruptedException(execution.getAnalyzerName() + " afterExe() 方法中断");
                            } catch (Exception ex) {
                                execution.engine.addErrLog(new ErrLog(execution.analyzer.getName(), null,
                                        "analyzer_post", "high", ex.getMessage()));
                                throw new AnalyzerInterruptedException(execution.getAnalyzerName() + " afterExe() 方法中断");
                            }
                        }
                        //记录解析进度
                        int parseFrom = execution.engine.getPomParseConfig().getParseFrom();
                        // Progress depends on the parse source: portal parsing pushes the schedule
                        // through the AppHolder from setPomParseConfig, command-line "Phase_1"
                        // logs 100% after every analyzer, and "Phase_12" asks a new AppHolder for
                        // the schedule and only logs it. An interrupted analyzer reports no
                        // progress, since the throw skips this block.
                        if (parseFrom == PomParseConfig.PORTAL_PARSE) {
                            AppHolder appHolder = execution.engine.getAppSchedule();
                            if (appHolder != null) {
                                int schedule;
                                // A zero schedule means nothing is reported; the schedule is only
                                // fetched when appName is not empty.
                                if (!Utils.isEmpty(appHolder.appName)
                                        && (schedule = appHolder.scheduleDelegate.getSchedule(execution.analyzer)) != 0) {
                                    appHolder.context.notifyStatus(appHolder.appName, schedule);
                                    AppHolder.LOGGER.info("当前应用【appUuid={}】的进度：{}%", appHolder.appName,
                                            schedule);
                                }
                            }
                        } else if (parseFrom == PomParseConfig.CLi_PARSE
                                && "Phase_1".equalsIgnoreCase(execution.engine.getPomParseConfig().getPhase())) {
                            AnalyzerExecution.LOGGER.info("当前文件【{}】解析进度：100%",
                                    execution.engine.getPomParseConfig().getFilePath());
                        } else if (parseFrom == PomParseConfig.CLi_PARSE
                                && "Phase_12".equalsIgnoreCase(execution.engine.getPomParseConfig().getPhase())) {
                            AppHolder appHolder = new AppHolder();
                            PomParseConfig config = execution.engine.getPomParseConfig();
                            int schedule = appHolder.scheduleDelegate.getSchedule(execution.analyzer);
                            if (schedule != 0) {
                                AppHolder.LOGGER.info("当前文件【{}】解析进度：{}%", config.getFilePath(),
                                        schedule);
                            }
                        }
                    } catch (AnalyzerInterruptedException ex) {
                        // Catching here, per analyzer, lets the loop move on to the next analyzer
                        // after any interruption.
                        AnalyzerExecution.LOGGER.error(ex.getMessage());
                    }
                    // toSeconds truncates, so an analyzer that took 1999 ms is logged as 1 second.
                    final long analyzerSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - analyzerStart);
                    AnalysisRunner.LOGGER.debug("{} ({} seconds) 结束", analysisRunner.execution.getAnalyzerName(),
                            analyzerSeconds);
                }
            }
        }
        // Analyzers are closed only after a processing pass; after the collection pass they stay
        // open.
        if (!evidenceCollectionPhase) {
            //解析结束后关闭分析器
            delResourceFiles();
        }
        LOGGER.debug("\n----------------------------------------------------\n结束 ANALYSIS"
                + "\n----------------------------------------------------");
        final long ellapsedMillis = System.currentTimeMillis() - start;
        final long seconds = TimeUnit.MILLISECONDS.toSeconds(ellapsedMillis);
        LOGGER.info("***************" + (evidenceCollectionPhase ? "分析完成({} seconds)" : "解析完成({} seconds)") + "***************", seconds);
    }

    /**
     * 关闭所有分析器
     */
    public void delResourceFiles() {
        // Each close is attempted on its own: a failure is logged at trace level and the remaining
        // analyzers are still closed. The analyzers stay in analyzersByPhase after closing.
        mode.getPhases().stream().map(p -> analyzersByPhase.get(p)).forEach(i -> {
            i.forEach(a -> {
                LOGGER.debug("关闭分析器{}", a.getName());
                try {
                    a.close();
                } catch (Throwable ex) {
                    LOGGER.trace("", ex);
                }
            });
        });
    }

    /**
     * 执行更新检查
     * @param evidenceCollectionPhase
     *            identifies whether the analysis is operating on the
     *            collection phase
     */
    @SneakyThrows
    public void doUpdates(boolean evidenceCollectionPhase) {
        //如果扫描的模式不是数据收集模式
        if (mode.isDatabaseRequired() ) {
            //将会更新
            try {
                // Only EVIDENCE_INITIAL has no database requirement, so every other mode reaches
                // this branch.
                LOGGER.debug("检查更新");
                final long updateStart = System.currentTimeMillis();
                // The updater is built with the engine's class loader and its updateTasks iterator
                // is walked to the end; an exception from either step becomes an UpdateException,
                // which @SneakyThrows lets leave the method although none is declared.
                final DatabaseUpdater dbUpdater = new DatabaseUpdater(classLoader);
                //遍历更新任务
                Iterator<?> updateTasks = dbUpdater.updateTasks.iterator();
                while (updateTasks.hasNext()) {
                    updateTasks.next();
                }
                final long updateDuration = System.currentTimeMillis() - updateStart;
                LOGGER.debug("检查更新完成 ({} ms)", updateDuration);
            } catch (Exception ex) {
                throw new UpdateException("无法获得H2数据库的排他锁来执行更新", ex);
            }
        } else {
            LOGGER.debug("在evidence收集模式下跳过更新检查.");
        }
    }

    /**
     * Returns a copy of the collection of analyzers. This method is used primarily for testing analyzer
     * configuration/initialization.
     * @return a copy of the list of Analyzers
     */
    @NotNull
    public List<Analyzer> getAnalyzers() {
        // Built fresh on each call in phase order, so callers may change the list, but the
        // Analyzer objects are the engine's own instances.
        List<Analyzer> list = new ArrayList<>();
        mode.getPhases().stream().map(p -> analyzersByPhase.get(p)).forEachOrdered(l -> list.addAll(l));
        return list;
    }

    @Override
    public boolean accept(@Nullable File pathname) {
        // A null path is rejected at once. Otherwise reduce consumes the whole stream, so every
        // filterable analyzer's accept runs even after one has returned true; with no filterable
        // analyzers the result is false.
        if (pathname == null) {
            return false;
        }
        //通过 reduce 聚合函数，依次判断各个 FilterableAnalyzer 是否支持当前文件。
        //false || true → true → true || true → true → ...
        //只要其中有一个 FilterableAnalyzer 支持当前文件就会返回 true。
        return fileTypeAnalyzers.stream().map(a -> a.accept(pathname)).reduce(false, (a, b) -> a || b);
    }

    /**
     * Get the fileTypeAnalyzer value.
     * @return the fileTypeAnalyzer
     */
    public Set<FilterableAnalyzer> getFileTypeAnalyzers() {
        // Returns the live set, so adding or removing entries changes what accept lets through.
        return fileTypeAnalyzers;
    }

    /**
     * Get the settings of the configuration of the engine.
     * @return the settings.
     */
    public Settings getSettings() {
        return settings;
    }

    public ScanMode getMode() {
        return mode;
    }

    /**
     * Keys, titles and packaging are written into the stored trees themselves on every call, and
     * the returned list is the engine's own. The prefix is not fixed-width: tree 12 gets "1012".
     */
    public List<GradleNode> getGradleDependencyTrees() {
        for(int i=0;i<gradleNodes.size();i++){
            // Keys are rebuilt on every call. Tree i gets "10"+i, and each child appends "-" and
            // its index, so the second child of tree 2 is "102-1".
            assignKeys(gradleNodes.get(i),"10"+i);
        }
        return gradleNodes;
    }

    /**
     * Later addDependencyTree calls add into the given list, so it must be modifiable.
     */
    public void setGradleDependencyTrees(List<GradleNode> gradleNodes) {
        this.gradleNodes = gradleNodes;
    }

    /**
     * Converts a parsed tree into a GradleNode tree and stores it. With build false the tree is
     * ranked, deduplicated and its artifacts collected; with build true the full copy is stored
     * and the returned set is empty.
     */
    public synchronized Set<MavenArtifact> addDependencyTree(Node dependencyTree,boolean build) {
        Set<MavenArtifact> mavenArtifacts = Sets.newHashSet();
        GradleNode gradleNode = new GradleNode();
        copyTree(dependencyTree,gradleNode);
        if (!build) {
            List<GradleNode> nodes = Lists.newArrayList();
            // Ranks must be set before deduplication, because copyChildrenDeduplicated compares
            // them through nodes.
            assignRanks(gradleNode, "0", nodes);
            GradleNode newNode = new GradleNode();
            Set<MavenArtifact> set = Sets.newHashSet();
            copyChildrenDeduplicated(gradleNode, newNode, nodes, set);
            // Artifacts come from the deduplicated tree, root included, so pruned branches
            // contribute nothing.
            collectArtifacts(newNode, mavenArtifacts);
            gradleNode = newNode;
        }
        // The stored tree is the deduplicated copy when build is false, otherwise the full copy.
        gradleNodes.add(gradleNode);
        return mavenArtifacts;
    }

    /**
     * Ranks and deduplicates the given tree; assignRanks writes ranks into the caller's tree,
     * while the stored and returned tree is the new copy.
     */
    public synchronized GradleNode addDependencyTree(GradleNode dependencyNodes,boolean build) {
        List<GradleNode> nodes = Lists.newArrayList();
        assignRanks(dependencyNodes, "0", nodes);
        GradleNode newNode = new GradleNode();
        Set<MavenArtifact> set = Sets.newHashSet();
        copyChildrenDeduplicated(dependencyNodes, newNode, nodes, set);
        dependencyNodes = newNode;
        // For a root with packaging "cargo" every groupId in the copied tree is set to null, after
        // deduplication has already compared them.
        if("cargo".equals(dependencyNodes.getPackaging())){
            clearGroupIds(dependencyNodes);
        }
        gradleNodes.add(dependencyNodes);
        return dependencyNodes;
    }

    private void clearGroupIds(GradleNode dependencyNode ){
        dependencyNode.setGroupId(null);
        // The recursion relies on getChildren returning a list for every node.
        dependencyNode.getChildren().forEach(child -> clearGroupIds(child));

    }

    /**
     * Adds one artifact per node in pre-order, root first, copying only groupId, artifactId and
     * version.
     */
    private void collectArtifacts(GradleNode dependencyNode,Set<MavenArtifact> mavenArtifacts){
        MavenArtifact ma = new MavenArtifact();
        ma.setGroupId(dependencyNode.getGroupId());
        ma.setArtifactId(dependencyNode.getArtifactId());
        ma.setVersion(dependencyNode.getVersion());
        mavenArtifacts.add(ma);
        List<GradleNode> children = dependencyNode.getChildren();
        if(Utils.isNotEmpty(children)){
            children.forEach((c)->{
                collectArtifacts(c,mavenArtifacts);
            });
        }
    }

    /**
     * Stores the tree as given, without copying, ranking or deduplication.
     */
    public synchronized void addDependencyTree(GradleNode dependencyTree) {
        this.gradleNodes.add(dependencyTree);
    }

    private void copyTree(Node dependencyTree, GradleNode gradleNode){

        // Properties with matching names are copied from the parsed node; the child list is then
        // rebuilt by recursion, so gradleNode.getChildren() must return a modifiable list.
        BeanUtils.copyProperties(dependencyTree,gradleNode);
        dependencyTree.getChildNodes().stream().forEach((child)->{
            GradleNode childNode = new GradleNode();
            copyTree(child,childNode);
            gradleNode.getChildren().add(childNode);

        });
    }

    /**
     * 复制依赖树并去除重复的 maven 构件：若同一构件已在更浅的 rank 出现，或已被复制过，则跳过该子节点。
     */
    private void copyChildrenDeduplicated(GradleNode parent, GradleNode newNode, List<GradleNode> nodes, Set<MavenArtifact> visited) {
        // "children" is left out so the copy keeps its own child list and receives only the
        // children kept below.
        BeanUtils.copyProperties(parent, newNode, "children");
        sanitizeCoordinates(newNode);
        // visited holds the sanitized coordinates of every node copied so far, across the whole
        // traversal.
        visited.add(new MavenArtifact(newNode.getGroupId(), newNode.getArtifactId(), newNode.getVersion()));

        parent.getChildren().stream().forEach(child -> {
            // A maven child is dropped when a maven node with the same groupId and artifactId has
            // a smaller rank anywhere in the tree; the version is ignored. Example: root (rank 0)
            // has children A and B (rank 1), and B has child A (rank 2), so B's A is dropped.
            boolean shallowerExists = child.getPackaging().equalsIgnoreCase("maven")
                    && nodes.stream().filter((f) -> f.getPackaging().equalsIgnoreCase("maven")).collect(Collectors.toList()).stream().anyMatch((node) ->
                            node.getRank() < child.getRank() && node.getGroupId().equals(child.getGroupId()) && node.getArtifactId().equals(child.getArtifactId())
            );
            // A maven child is also dropped when an already copied node has the same groupId and
            // artifactId; copying is depth-first, so among equal ranks the first copy wins.
            // Packaging must be set on every child, and groupId and artifactId on every maven
            // node.
            boolean alreadyVisited = visited.stream().anyMatch((n) ->
                            child.getPackaging().equalsIgnoreCase("maven") && child.getGroupId().equals(n.getGroupId()) && child.getArtifactId().equals(n.getArtifactId())
            );
            // Non-maven children pass both tests and are always copied.
            if (!shallowerExists && !alreadyVisited) {
                GradleNode deduplication = new GradleNode();
                copyChildrenDeduplicated(child, deduplication, nodes, visited);
                newNode.getChildren().add(deduplication);
            }
        });
    }

    private static void sanitizeCoordinates(GradleNode node) {
        // Empty coordinates, or ones containing "$" such as "${revision}", become "unknown", so
        // such nodes compare equal to each other in visited.
        if (Utils.isEmpty(node.getGroupId()) || node.getGroupId().contains("$")) {
            node.setGroupId("unknown");
        }
        if (Utils.isEmpty(node.getArtifactId()) || node.getArtifactId().contains("$")) {
            node.setArtifactId("unknown");
        }
        if (Utils.isEmpty(node.getVersion()) || node.getVersion().contains("$")) {
            node.setVersion("unknown");
        }
    }

    /**
     * Sets key, title and packaging on every node; a node without children is marked as a leaf.
     */
    private void assignKeys(GradleNode objectNode,String key) {
        if(objectNode == null){
            return;
        }
        objectNode.setKey(key);
        // Empty packaging is treated as a jar: artifact "core" version "1.0" gets title
        // "core-1.0.jar" and packaging "jar"; with packaging "pom" the title would be
        // "core-1.0.pom".
        if (Utils.isEmpty(objectNode.getPackaging())){
            objectNode.setTitle(objectNode.getArtifactId()+"-"+objectNode.getVersion()+".jar");
            objectNode.setPackaging("jar");
        }else {
            objectNode.setTitle(objectNode.getArtifactId()+"-"+objectNode.getVersion()+"."+objectNode.getPackaging());
        }
        int childsSize = objectNode.getChildren().size();
        if(childsSize>0){
            for(int i=0;i<childsSize;i++){
                GradleNode co = objectNode.getChildren().get(i);
                assignKeys(co,key+"-"+i);
            }
        }else {
            // Leaf status comes from the child count at the time of this call.
            objectNode.setIsLeaf(true);
        }

    }

    /**
     * Depth-first pre-order: the root gets rank 0, its children 1, grandchildren 2, and every node
     * is appended to nodes in that order. The rank travels as a string and is parsed with
     * Integer.valueOf at each level.
     */
    private void assignRanks(GradleNode node, String rank, List<GradleNode> nodes) {
        node.setRank(Integer.valueOf(rank));
        nodes.add(node);
        String nextRank = String.valueOf(Integer.valueOf(rank) + 1);
        for (GradleNode child : node.getChildren()) {
            assignRanks(child, nextRank, nodes);
        }
    }
    /**
     * The mode the engine is running in; each mode runs a subset of the analysis phases.
     */
    public static enum ScanMode {

        /**
         * Runs only the INITIAL phase; no database is required.
         */
        EVIDENCE_INITIAL(false, AnalysisPhase.INITIAL),
        /**
         * Runs the information collection phases.
         */
        EVIDENCE_COLLECTION(true, AnalysisPhase.PRE_INFORMATION_COLLECTION, AnalysisPhase.INFORMATION_COLLECTION, AnalysisPhase.POST_INFORMATION_COLLECTION),
        /**
         * Runs the identifier analysis, finding analysis and final phases.
         */
        EVIDENCE_PROCESSING(true, AnalysisPhase.PRE_IDENTIFIER_ANALYSIS, AnalysisPhase.IDENTIFIER_ANALYSIS,
                AnalysisPhase.POST_IDENTIFIER_ANALYSIS, AnalysisPhase.PRE_FINDING_ANALYSIS, AnalysisPhase.FINDING_ANALYSIS,
                AnalysisPhase.POST_FINDING_ANALYSIS, AnalysisPhase.FINDING_ANALYSIS_PHASE2, AnalysisPhase.FINAL),
        /**
         * The default mode, running all analysis phases.
         */
        STANDALONE(true, AnalysisPhase.values());

        /**
         * Returns whether or not the engine needs to check and/or perform database updates.
         *
         * @return true if the engine needs to check and/or peform updates; otherwise false
         */
        private boolean isDatabaseRequired() {
            // Only EVIDENCE_INITIAL returns false, so doUpdates skips updates only in that mode.
            return databaseRequired;
        }

        /**
         * Returns the AnalysisPhase that the engine is initialized with.
         *
         * @return the AnalysisPhase
         */
        public final ImmutableList<AnalysisPhase> getPhases() {
            // The list order is the execution order in analyzeDependenciesPhases; for STANDALONE
            // it is the declaration order of AnalysisPhase.
            return phases;
        }

        /**
         * Indicates whether or not the scan mode requires the database to be updated.
         */
        private final boolean databaseRequired;
        /**
         * The list of phases.
         */
        private final ImmutableList<AnalysisPhase> phases;

        /**
         * An enum constant exists once per loaded enum class, so this set is shared by every
         * Engine and every caller using the same mode; the raw Set type gives no element-type
         * checking.
         */
        private Set pythonImportSet = Sets.newHashSet();

        public final Set getPythonImportSet() {
            return this.pythonImportSet;
        }

        public final void setPythonImportSet(final Set value) {
            this.pythonImportSet = value;
        }

        /**
         * The constructor simply sets the properties.
         *
         * @param databaseRequired a boolean indicating whether or not the scan mode requires the database to be updated
         * @param phases the phases run in this mode
         */
        private ScanMode(boolean databaseRequired, AnalysisPhase... phases) {
            this.databaseRequired = databaseRequired;
            // The varargs are copied into an ImmutableList, so a mode's phases cannot change after
            // construction, and null elements are rejected.
            this.phases = new ImmutableList.Builder<AnalysisPhase>().add(phases).build();
        }
    }

}
