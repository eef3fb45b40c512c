/*
 * Keeps a map from fixed analyzer names to AnalyzerHook handlers, each exposing a prepare step and
 * an analyze step that act on a shared Engine. Callers fetch a handler by its registered name and
 * run its steps, and most handlers hand the engine to a language-specific dependency processor.
 * Handlers share state only through the engine: its tmpDepInfo map (tmpDir, fileName), its
 * PomParseConfig, and its dependency, import and tree collections. Shell steps for Python and R
 * build their commands with quoteArg so that each path or name reaches the shell as a single
 * argument.
 */
package cn.nornerio.codecheck.analysis;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.codecheck.analyzer.PomParseAnalyzer;
import cn.nornerio.codecheck.build.BuildFileDependencyCollector;
import cn.nornerio.codecheck.dependency.CmakeDependencyResolver;
import cn.nornerio.codecheck.dependency.DependencyBuilder;
import cn.nornerio.codecheck.dependency.DockerPythonTreeBuilder;
import cn.nornerio.codecheck.dependency.GodepGolangHandler;
import cn.nornerio.codecheck.dependency.GolangElfHandler;
import cn.nornerio.codecheck.dependency.MavenDependencyProcessor;
import cn.nornerio.codecheck.dependency.PythonDependencyHandler;
import cn.nornerio.codecheck.dependency.RLibraryDependencyParser;
import cn.nornerio.codecheck.utils.CommandRunner;
import cn.nornerio.codecheck.utils.DependencyFileProcessor;
import cn.nornerio.codecheck.utils.GradleTreeUtils;
import cn.nornerio.codecheck.utils.OsUtils;
import cn.nornerio.codecheck.utils.PipDependencyUtils;
import cn.nornerio.codecheck.utils.RenvLockParser;
import cn.nornerio.codecheck.utils.ZipUtils;
import cn.nornerio.common.PomParseConfig;
import cn.nornerio.common.data.nexus.GradleNode;
import cn.nornerio.common.data.nexus.MavenArtifact;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.nornerio.model.ErrLog;
import cn.nornerio.common.utils.Utils;

import com.github.packageurl.MalformedPackageURLException;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 分析器注册
 */
public class AnalyzerRegistry {

    private final static Logger LOGGER = LoggerFactory.getLogger(AnalyzerRegistry.class);
    /**
     * Created eagerly when the class loads; the constructor stays public, so further instances
     * with their own handler maps can still be built.
     */
    private static final AnalyzerRegistry INSTANCE = new AnalyzerRegistry();
    public static AnalyzerRegistry getInstance(){
        return INSTANCE;
    }

    /**
     * 存储所有的分析器
     */
    private Map<String, AnalyzerHook> analyzers = Maps.newConcurrentMap();

    /**
     * Registers each handler under its display name, and these strings are the only keys
     * getAnalyzer accepts. The handlers are inner classes, so every one is bound to this registry
     * instance.
     */
    public AnalyzerRegistry(){
        analyzers.putIfAbsent("Pom parse Analyzer", new PomParseHandler());
        analyzers.putIfAbsent("Archive Analyzer", new ArchiveHandler());
        analyzers.putIfAbsent("Python Package Analyzer", new PythonPackageHandler());
        analyzers.putIfAbsent("Groovy Analyzer", new GroovyHandler());
        analyzers.putIfAbsent("R Package Analyzer", new RPackageHandler());
        analyzers.putIfAbsent("Python Distribution Analyzer", new PythonDistributionHandler());
        analyzers.putIfAbsent("C Binary Analyzer", new CBinaryHandler());
        analyzers.putIfAbsent("Golang Mod Analyzer", new GoModAnalyzer());
        analyzers.putIfAbsent("Bazel Package Analyzer", new BazelPackageAnalyzer());
        analyzers.putIfAbsent("Golang Dep Analyzer", new GoDepAnalyzer());
    }

    /**
     * 获取分析器
     */
    public final AnalyzerHook getAnalyzer(String analyzerName){
        // Returns null for a name that was not registered, so callers must use the exact strings
        // from the constructor.
        return analyzers.get(analyzerName);
    }

    /**
     * 将参数作为单个shell参数引用
     */
    private static String quoteArg(String value) {
        // On Windows, embedded double quotes are removed rather than escaped before the value is
        // wrapped in double quotes, so such a value reaches the command altered.
        if (OsUtils.isWindows()) {
            return "\"" + value.replace("\"", "") + "\"";
        }
        // For POSIX shells, each single quote closes the quoted run, adds a double-quoted single
        // quote and reopens the run; for example it's becomes 'it'"'"'s', which the shell reads
        // back as the literal it's.
        return "'" + value.replace("'", "'\"'\"'") + "'";
    }

    /**
     * 分析器接口
     */
    public interface AnalyzerHook{
        /**
         * 准备工作
         */
        void prepare(Engine engine);

        /**
         * 分析
         */
        void analyze(Engine engine);
    }

    /**
     * Pom解析分析器
     */
    final class PomParseHandler implements AnalyzerHook{
        /**
         * 准备工作
         */
        @Override
        public final void prepare(Engine engine) {
            // 数据放到文件
            int parseFrom = engine.getPomParseConfig().getParseFrom();
            // This is the same condition as in ArchiveHandler.analyze. Here dependency.content
            // is written out to files, and Archive analyze reads file contents back into it, so
            // both conditions must change together.
            if("Phase_1".equals(engine.getPomParseConfig().getPhase()) && PomParseConfig.PLUGIN_PARSE!=parseFrom){
                LOGGER.info("dependency.content数据放到生成的文件中====开始");
                DependencyFileProcessor.writeDependencyFiles(engine);
                LOGGER.info("dependency.content数据放到生成的文件中====结束");
            }

            // 解析gradle文件
            Dependency[] dependencies = engine.getDependencies();
            // Iterates the array captured before the loop, so removing a wrapper entry from the
            // engine does not disturb the walk.
            for (Dependency dependency : dependencies) {
                // Only consulted when no build version is configured yet, so a configured version
                // is never replaced by the one in the wrapper file.
                if(dependency.getActualFilePath().endsWith("gradle-wrapper.properties") && Utils.isEmpty(engine.getPomParseConfig().getBuildVersion())){
                    File gradleWrapperFile = new File(dependency.getActualFilePath());
                    LOGGER.info("gradleWrapperFile:"+gradleWrapperFile.getAbsolutePath());
                    if (gradleWrapperFile.exists()){
                        DependencyFileProcessor.parseGradleVersion(gradleWrapperFile, engine);
                    }
                    // The wrapper entry is dropped from the engine whether or not the file exists
                    // on disk, so it is no longer among the engine's dependencies when later steps
                    // run.
                    engine.removeDependency(dependency);
                }
            }

        }

        /**
         * All Maven parsing is delegated to a MavenDependencyProcessor built over the shared
         * engine.
         */
        @Override
        public final void analyze(Engine engine) {
            // pom文件解析
            new MavenDependencyProcessor(engine)
                    .process();
        }
    }

    /**
     * Archive解析分析器
     */
    final class ArchiveHandler implements AnalyzerHook {
        /**
         * Nothing to prepare; archive path setup and content loading both happen in analyze.
         */
        @Override
        public final void prepare(Engine engine) {

        }

        @Override
        public final void analyze(Engine engine) {
            // 未解压归档时，以扫描根路径作为路径前缀；它不是临时目录，不设为 tmpPath（Pom parse Analyzer 关闭时会删除 tmpPath）
            File root = engine.getRootFile();
            // An existing tmpDir, for example one left by an unpacked archive, is kept; the scan
            // root is only a fallback.
            if (root != null && !engine.getTmpDepInfo().containsKey("tmpDir")) {
                // A directory root is used as it is, and a file root falls back to its parent; for
                // /scan/app.jar this stores tmpDir /scan and fileName app.jar.
                String tmpDir = (root.isDirectory() ? root : root.getAbsoluteFile().getParentFile()).getAbsolutePath();
                engine.getTmpDepInfo().put("tmpDir", tmpDir);
                engine.getTmpDepInfo().put("fileName", root.getName());
            }
            // 读取文件内容
            int parseFrom = engine.getPomParseConfig().getParseFrom();
            if("Phase_1".equals(engine.getPomParseConfig().getPhase()) && PomParseConfig.PLUGIN_PARSE!=parseFrom){
                LOGGER.info("读取文件内容放到dependency.content中====开始");
                DependencyFileProcessor.loadDependencyContents(engine);
                LOGGER.info("读取文件内容放到dependency.content中====结束");
            }
        }
    }

    /**
     * Python包分析器解析
     */
    final class PythonPackageHandler implements AnalyzerHook {

        @Override
        public final void prepare(Engine engine) {
            // True when at least one dependency path ends with requirements.txt or .py; entries
            // with an empty path are skipped by the first check.
            boolean hasPythonFile = !Utils.isEmpty(Arrays.stream(engine.getDependencies()).filter(dependency -> {
                if (Utils.isNotEmpty(dependency.getActualFilePath()) && (dependency.getActualFilePath().endsWith("requirements.txt") || dependency.getActualFilePath().endsWith(".py"))) {
                    return true;
                }
                return false;
            }).collect(Collectors.toList()));
            if (!hasPythonFile) {
                return;
            }
            // Expects tmpDepInfo to already hold tmpDir, which ArchiveHandler.analyze fills in
            // from the scan root when nothing else has.
            String projectPath = engine.getTmpDepInfo().get("tmpDir").toString();
            if (!new File(projectPath).exists()) {
                return;
            }
            // pipreqs runs only when the project directory exists on disk.
            PipDependencyUtils.runPipreqs(projectPath);
        }

        @Override
        public final void analyze(Engine engine) {
            PythonDependencyHandler handler = new PythonDependencyHandler(engine);
            // Defaults to python3 and switches to python2 once the engine's Python version set
            // holds two or more entries.
            engine.getPomParseConfig().setPythonVersion("python3");
            if (engine.getPythonVersionSet().size() >= 2) {
                engine.getPomParseConfig().setPythonVersion("python2");
            }

            // 删除标准库
            if (handler.engine.getPythonImportSet().size() != 0) {
                // The standard-library resource lists one module name per line, and each name
                // found in the import set is removed from that set in place, leaving only the
                // remaining imports for resolvePythonImports.
                Set<String> pythonImportSet = handler.engine.getPythonImportSet();
                InputStream stdlibStream = PythonDependencyHandler.class.getClassLoader()
                        .getResourceAsStream(handler.engine.getSettings().getPythonStdlib());
                InputStreamReader stdlibReader = new InputStreamReader(stdlibStream);
                BufferedReader reader = new BufferedReader(stdlibReader);
                try {
                    String line;
                    while (null != (line = reader.readLine())) {
                        if (pythonImportSet.contains(line)) {
                            pythonImportSet.remove(line);
                        }
                    }
                } catch (Exception e) {
                    // A read failure is only printed, and the imports still in the set are
                    // resolved below.
                    e.printStackTrace();
                }
                try {
                    handler.resolvePythonImports();
                } catch (MalformedPackageURLException e) {
                    e.printStackTrace();
                }
            }

            // On Windows the tree comes from resolvePythonDependencyTree without a virtual
            // environment. Elsewhere the environment route runs only when both requirements and
            // non-standard imports remain.
            if (OsUtils.isWindows()) {
                handler.resolvePythonDependencyTree();
            } else if (handler.engine.getPythonRequirements().size() != 0 && handler.engine.getPythonImportSet().size() != 0) {
                // 解析python依赖树（在临时虚拟环境中安装依赖并用pipdeptree导出）
                PythonDependencyHandler.LOGGER.info("解析python依赖树-------开始");
                PomParseConfig parseConfig = handler.engine.getPomParseConfig();
                // Falls back to detectPythonCommand when the config holds no Python version.
                String pythonVersion = Utils.isNotEmpty(parseConfig.getPythonVersion()) ? parseConfig.getPythonVersion()
                        : PythonDependencyHandler.detectPythonCommand();
                List<String> indexUrls = PythonDependencyHandler.getPythonMirrors(parseConfig);
                List<String> requirementFiles = handler.collectRequirementsFiles(parseConfig.getFilePath());
                Random random = new Random();
                // The environment name joins a random number from 0 to 999 with the interpreter;
                // nextInt returning 42 with python3 gives v42_python3 and envPath
                // /home/virtualEnvs/v42_python3/ where the separator is a slash.
                String envName = "v" + random.nextInt(1000) + "_" + pythonVersion;
                String envPath = "/home/virtualEnvs" + File.separator + envName + File.separator;
                PythonDependencyHandler.LOGGER.debug("python版本：{}", pythonVersion);
                try {
                    // The mirror list is folded into one index URL option string, which is passed
                    // quoted to each pip call.
                    String indexUrl = PipDependencyUtils.buildIndexUrlOptions(indexUrls);
                    // With an empty interpreter name no environment command runs, though the
                    // finally block still asks for the environment to be removed.
                    if (Utils.isNotEmpty(pythonVersion)) {
                        try {
                            // Creating the environment and installing pipdeptree each get a limit
                            // of 180000 ms, three minutes.
                            CommandRunner.executeWithTimeout(String.format("source ~/.bashrc && mkvirtualenv -p %s %s",
                                    quoteArg(pythonVersion), quoteArg(envName)), 180000L);
                        } catch (Exception e) {
                            String errString = String.format("创建虚拟环境失败，原因：%s", e.getMessage());
                            PythonDependencyHandler.LOGGER.error(errString);
                            handler.engine.addErrLog(new ErrLog("PythonEngine", envPath, "analyzer_command_parse", "high", errString));
                            // Each step records an ErrLog carrying the environment path and
                            // rethrows, so a failure skips the remaining steps and ends in the
                            // outer catch.
                            throw e;
                        }
                        try {
                            CommandRunner.executeWithTimeout(String.format("source ~/.bashrc && workon %s && pip install pipdeptree -i %s",
                                    quoteArg(envName), quoteArg(indexUrl)), 180000L);
                        } catch (Exception e) {
                            String errString = String.format("下载依赖工具失败，原因：%s", e.getMessage());
                            PythonDependencyHandler.LOGGER.error(errString);
                            handler.engine.addErrLog(new ErrLog("PythonEngine", envPath, "analyzer_command_parse", "high", errString));
                            throw e;
                        }
                        handler.installRequirements(requirementFiles, envName, indexUrl);
                        try {
                            // pipdeptree writes its JSON tree into requirements.txt inside the
                            // environment directory, which is the file parsed in the next block.
                            CommandRunner.executeOrThrow(String.format("source ~/.bashrc && workon %s && pipdeptree --json-tree> %s && deactivate",
                                    quoteArg(envName), quoteArg(envPath + "requirements.txt")));
                        } catch (Exception e) {
                            String errString = String.format("生成依赖文件失败，原因：%s", e.getMessage());
                            PythonDependencyHandler.LOGGER.error(errString);
                            handler.engine.addErrLog(new ErrLog("PythonEngine", envPath, "analyzer_command_parse", "high", errString));
                            throw e;
                        }
                        try {
                            PythonDependencyHandler.LOGGER.debug("解析依赖对象=====开始");
                            List<GradleNode> dependencyTrees = PipDependencyUtils.parsePipTree(new File(envPath + "requirements.txt"));
                            // An empty parse leaves the engine's existing Gradle trees untouched.
                            if (dependencyTrees.size() > 0) {
                                handler.engine.setGradleDependencyTrees(dependencyTrees);
                            }
                            PythonDependencyHandler.LOGGER.debug("解析依赖对象=====结束");
                        } catch (Exception e) {
                            String errString = String.format("解析依赖对象失败，原因：%s", e.getMessage());
                            PythonDependencyHandler.LOGGER.error(errString);
                            handler.engine.addErrLog(new ErrLog("PythonEngine", envPath + "requirements.txt",
                                    "analyzer_command_parse", "high", errString));
                            throw e;
                        }
                    }
                } catch (Exception e) {
                    // Failures are logged and swallowed here, so the later optimisation, merge and
                    // collection steps still run on whatever was gathered.
                    PythonDependencyHandler.LOGGER.error(e.getMessage());
                } finally {
                    // The environment is removed on success and on failure alike.
                    handler.removeVirtualEnv(envName, envPath);
                }
                PythonDependencyHandler.LOGGER.info("解析python依赖树-------结束");
            }

            // 校验并优化依赖
            handler.checkAndOptimizePythonDependencies();

            // 合并相同依赖节点
            handler.mergeDuplicatePipDependencies();

            // 收集pip依赖
            BuildFileDependencyCollector.collectPipDependencies(engine);

            // 添加pip依赖到gradle依赖树中
            handler.addPipNodesToGradleTrees(engine);

            // 设置依赖度信息
            handler.setPipDependencyDetails();
        }
    }

    /**
     * groovy解析分析器
     */
    final class GroovyHandler implements AnalyzerHook {
        @Override
        public final void prepare(Engine engine) {

        }

        @Override
        public final void analyze(Engine engine) {

            if (engine.getGroovyImportSet().size() == 0 || engine.getGroovyImportSet() == null) {
                return;
            }

            DependencyBuilder dependencyBuilder = new DependencyBuilder(engine);

            // 解析groovy文件依赖
            GradleNode root;
            if (dependencyBuilder.engine.getGroovyImportSet().size() != 0) {
                Set<MavenArtifact> groovyImports = dependencyBuilder.engine.getGroovyImportSet();
                // A synthetic root with unknown group and version, named after the configured
                // package, under which the Groovy imports are attached.
                root = new GradleNode("unknown", engine.getPomParseConfig().getPackageName(), "unknown");
                // downloadPoms returns the artifact list that getDependencyByPomFile uses together
                // with the import set to fill the tree below root.
                List<String> groovyArtifacts = dependencyBuilder.downloadPoms(engine, groovyImports, root);
                PomParseAnalyzer pomParseAnalyzer = new PomParseAnalyzer();
                pomParseAnalyzer.getDependencyByPomFile(engine, root, groovyImports, groovyArtifacts);
                // Sets MAVEN packaging through the tree, starting at root.
                GradleTreeUtils.propagatePackaging(root, "MAVEN");
                // The node returned by addDependencyTree, not root, is walked. parseGradleNode
                // fills artifacts, which is then passed to addDependencies.
                GradleNode addGrdleNode = engine.addDependencyTree(root, false);
                HashSet<MavenArtifact> artifacts = Sets.newHashSet();
                new PomParseAnalyzer().parseGradleNode(addGrdleNode, artifacts, "", "0", null, null);
                dependencyBuilder.addDependencies(engine, artifacts);
            }
        }
    }

    /**
     * R包解析分析器
     */
    final class RPackageHandler implements AnalyzerHook {
        @Override
        public final void prepare(Engine engine) {

        }

        @Override
        public final void analyze(Engine engine) {
            // 0. 参数校验
            if (engine.getrLibrarySet().size() == 0 || engine.getrLibrarySet() == null) {
                return;
            }
            RLibraryDependencyParser rLibraryDependencyParser = new RLibraryDependencyParser(engine);
            RLibraryDependencyParser.LOGGER.info("环境解析依赖=====开始");
            PomParseConfig parseConfig = rLibraryDependencyParser.engine.getPomParseConfig();
            String projectPath = parseConfig.getFilePath();
            // An archive is unpacked into a new task directory under /home/file, while a folder is
            // scanned in place.
            if (!parseConfig.isFolder()) {
                // The task id is "nornerio_", a yyyyMMddhhmmss timestamp and a six-digit random
                // number from 100000 to 999999, for example nornerio_<timestamp>_537214.
                String taskId = "nornerio_" + DateFormatUtils.format(new Date(), "yyyyMMddhhmmss") + "_" + ((int) ((Math.random() * 9 + 1) * 100000));
                // ensureDirectory is called on /home/file before the task directory below it is
                // used as the unzip target.
                PipDependencyUtils.ensureDirectory("/home/file");
                projectPath = "/home/file" + File.separator + taskId + File.separator;
                ZipUtils.unzip(parseConfig.getFilePath(), projectPath);
            }


            // 判断文件夹是否为空
            File projectFolder = new File(projectPath);
            File[] projectFolders = projectFolder.listFiles();
            // With no entries to inspect, the parser falls back to parseRDependencies without
            // looking for renv files.
            if (Utils.isEmpty(projectFolders)) {
                rLibraryDependencyParser.parseRDependencies();
            } else {
                // A folder is itself the project root. An unpacked archive's root is its single
                // top-level folder, or the unpacked folder when it holds more than that.
                File renvProjectFolder = !parseConfig.isFolder() && projectFolders.length == 1 && projectFolders[0].isDirectory()
                        ? projectFolders[0] : projectFolder;
                //首先，判断包内是否存在renv.lock文件。优先解析renv.lock文件
                File renvFile = new File(renvProjectFolder.getAbsolutePath() + File.separator + "renv.lock");
                // An existing renv.lock is read directly, and no R process is started.
                if (renvFile.exists()) {
                    rLibraryDependencyParser.addFileDependencyTree(renvFile, parseConfig.getPackageName());
                    if (!parseConfig.isFolder()) {
                        // Only an unpacked archive is deleted; a scanned folder is left in place.
                        ZipUtils.deleteDirectory(projectPath);
                    }
                }else{
                    // When no lock file exists, an init script is written into the project root
                    // for R to run.
                    File renvInitScript = RenvLockParser.writeRenvInitScript(renvProjectFolder.getAbsolutePath() + File.separator + "renvInit.R");

                    // 如果没找到renv初始化脚本，则直接解析依赖
                    if(!renvInitScript.exists()){
                        // If the script file is absent after writing, dependencies are parsed
                        // without renv.
                        rLibraryDependencyParser.parseRDependencies();

                        if (!parseConfig.isFolder()) {
                            ZipUtils.deleteDirectory(projectPath);
                        }
                    }else{

                        // R reads the script from standard input inside the project directory. The
                        // script name is a fixed relative name, so it needs no quoting.
                        String rCommand = String.format("cd %s && R --no-save < %s", quoteArg(renvProjectFolder.getAbsolutePath()), "renvInit.R");
                        try{
                            // The R run may take up to 600000 ms, which is ten minutes.
                            CommandRunner.executeWithTimeout(rCommand, 10*60*1000L);
                            File lockFile = new File(renvProjectFolder.getAbsolutePath() + File.separator + "renv.lock");
                            // If R finishes without producing renv.lock, the error is logged and
                            // parsing falls back to parseRDependencies.
                            if(!lockFile.exists()){
                                String errString = String.format("renv.lock文件不存在");
                                RLibraryDependencyParser.LOGGER.error(errString);
                                rLibraryDependencyParser.engine.addErrLog(new ErrLog("RPackageEngine", "renv.lock", "analyzer_file_parse", "high", errString));
                                rLibraryDependencyParser.parseRDependencies();
                            }else{
                                rLibraryDependencyParser.addFileDependencyTree(lockFile,parseConfig.getPackageName());

                                RLibraryDependencyParser.LOGGER.info("环境解析依赖=====结束");
                            }
                        }catch (Exception e){
                            String errString = String.format("环境解析依赖=====失败，原因：%s",e.getMessage());
                            RLibraryDependencyParser.LOGGER.error(errString);
                            rLibraryDependencyParser.engine.addErrLog(new ErrLog("RPackageEngine", projectPath, "analyzer_command_parse", "high", errString));
                            // 如果解析失败，则直接解析依赖
                            rLibraryDependencyParser.parseRDependencies();
                        }finally{
                            // The unpacked archive is deleted whether R succeeded, failed or timed
                            // out.
                            if (!parseConfig.isFolder()) {
                                ZipUtils.deleteDirectory(projectPath);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Python发行包解析分析器
     */
    final class PythonDistributionHandler implements AnalyzerHook {
        @Override
        public final void prepare(Engine engine) {

        }

        @Override
        public final void analyze(Engine engine) {
            // Docker-based Python trees are built entirely by DockerPythonTreeBuilder, and prepare
            // does nothing.
            new DockerPythonTreeBuilder(engine).addDockerPythonTrees();
        }
    }

    /**
     * C解析分析器
     */
    final class CBinaryHandler implements AnalyzerHook {
        @Override
        public final void prepare(Engine engine) {

        }

        @Override
        public final void analyze(Engine engine) {

            // 解析Cmake依赖树
            new CmakeDependencyResolver(engine)
                    .resolveCmakeDependencies();
        }
    }


    /**
     * Golang模块解析分析器
     */
    final class GoModAnalyzer implements AnalyzerHook {
        @Override
        public final void prepare(Engine engine) {
            // Skips when the engine lists no Go ELF files; all Go module work happens in prepare,
            // and analyze is empty.
            if (Utils.isEmpty(engine.getGoElfFiles())) {
                return;
            }

            // 解析gomod
            new GolangElfHandler(engine)
                    .processGolangElves();
        }

        @Override
        public final void analyze(Engine engine) {

        }
    }

    /**
     * Bazel包解析分析器
     */
    final class BazelPackageAnalyzer implements AnalyzerHook {
        @Override
        public final void prepare(Engine engine) {

        }

        @Override
        public final void analyze(Engine engine) {
            // Collection is delegated to BuildFileDependencyCollector.collectCmakeDependencies,
            // and there is no preparation step.
            BuildFileDependencyCollector.collectCmakeDependencies(engine);
        }
    }

    /**
     * GoDep解析分析器
     */
    final class GoDepAnalyzer implements AnalyzerHook {
        @Override
        public final void prepare(Engine engine) {

        }

        @Override
        public final void analyze(Engine engine) {
            // Godep data is converted by GodepGolangHandler, and this handler has no preparation
            // step.
            new GodepGolangHandler(engine)
                    .convertGodepDependencies();
        }
    }
}
