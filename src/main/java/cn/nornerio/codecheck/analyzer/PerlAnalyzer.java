/*
 * Collects Perl module dependencies from .pm sources and cpanfile manifests. On the first call per
 * analyzer it may run cpanm --installdeps (when any cpanfile is in the engine) and always runs
 * cpan -a into a log, which PerlDependencyParser turns into the module-to-version map kept in
 * packageInfo. Each analyzed file is then scanned for use statements (or, as a fallback, cpanfile
 * requires), and the resolved packages are added to the engine. The engine's list is then
 * deduplicated and the Perl dependency tree is rebuilt. The start flags, packageInfo, the dedupe
 * sets and rootNode persist across calls, which is why the methods are synchronized and parallel
 * processing is off.
 */
package cn.nornerio.codecheck.analyzer;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.codecheck.command.ShellCommand;
import cn.nornerio.codecheck.perl.PerlDependencyParser;
import cn.nornerio.codecheck.utils.CommandExecutor;
import cn.nornerio.codecheck.utils.FileFilterBuilder;
import cn.nornerio.common.data.nexus.GradleNode;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PerlAnalyzer extends AbstractFileTypeAnalyzer {

    private static final Logger LOGGER = LoggerFactory.getLogger(PerlAnalyzer.class);

    private static final AnalysisPhase phase = AnalysisPhase.INFORMATION_COLLECTION;
    /**
     * Accepts files ending in pm plus files named exactly cpanfile, so one run sees both module
     * sources and manifests.
     */
    private static final FileFilter fileFilter = (new FileFilterBuilder()).addExtensions("pm").addNames("cpanfile").build();

    /**
     * Names already kept by deduplicateDependencies; it lives as long as the analyzer, so a name
     * seen in an earlier call stays excluded in later calls.
     */
    private Set<String> seenNames = new HashSet<>();
    private Map<String, String> packageInfo;
    private GradleNode rootNode;
    /**
     * Grows across calls and is handed to the engine as its whole dependency list each time.
     */
    private List<Dependency> uniqueDependencies = new ArrayList<>();
    private Integer installDepsStarted = 0; // 标识 cpanm --installdeps . 是否已启动
    private Integer cpanStarted = 0; // 标识 cpan -a 是否已启动

    public PerlAnalyzer() {
    }

    @Override
    protected final FileFilter getFileFilter() {
        return fileFilter;
    }

    @Override
    protected final String getAnalyzerEnabledSettingKey() {
        return "analyzer.perl.enabled";
    }

    @Override
    public String getName() {
        return "Perl Package Analyzer";
    }

    @Override
    protected void prepareFileTypeAnalyzer(Engine engine) {

    }

    @Override
    public AnalysisPhase getAnalysisPhase() {
        return phase;
    }

    @Override
    public boolean supportsParallelProcessing() {
        return false;
    }

    @Override
    @SuppressWarnings("null")
    protected synchronized void analyzeDependency(Dependency dependency, Engine engine) {
        
        // The check scans every dependency in the engine, not just this one, so a cpanfile
        // anywhere triggers the install, run from the directory of whichever file is analyzed
        // first.
        try {
            /** 判断是否已存在cpanfile文件 */
            @SuppressWarnings("unchecked")
            Boolean isCpanfileExist = Utils.isNotEmpty(
                    Arrays.stream(engine.getDependencies())
                    .filter(dep -> dep.getActualFilePath().endsWith("cpanfile"))
                    .collect(Collectors.toList())
                    );
            if (isCpanfileExist) {
                // The flag is set before the command runs, so a failing install is never repeated.
                if (installDepsStarted == 0) {
                // 安装模块依赖
                installDepsStarted = 1;
                String command = "cpanm --installdeps .";
                File dir = dependency.getActualFile().getParentFile();
                // 解析安装cpanfile依赖启动日志记录
                LOGGER.debug("正在启动: {} 来自 {}", command, dir);
                CommandExecutor.execute(new ShellCommand(command, command, dir));
                }
            }

            // cpan -a runs only once; the log is expected next to the first analyzed file, e.g.
            // /proj/lib/Foo.pm gives /proj/lib/package.log, and that path is read right after the
            // command returns.
            if (cpanStarted == 0) {
                cpanStarted = 1;
                String command = "cpan -a > package.log";
                File dir = dependency.getActualFile().getParentFile();
                LOGGER.debug("正在启动: {} 来自 {}", command, dir);
                CommandExecutor.execute(new ShellCommand(command, command, dir));
                String logFilePath = dependency.getActualFile().getParent() + File.separatorChar + "package.log";
                PerlDependencyParser perlAnalyzer = new PerlDependencyParser();
                perlAnalyzer.logFilePath = logFilePath;
                Map<String, String> packageInfo = perlAnalyzer.parsePackageLog();
                // A null or empty parse leaves the earlier packageInfo unchanged; the local
                // variable shadows the field.
                if (packageInfo != null && packageInfo.size() > 0) {
                    this.packageInfo = packageInfo;
                }
            }
        } catch (Exception e) {
            // A failing command or log parse is only printed; analysis continues to the
            // use-statement scan with packageInfo possibly still null.
            e.printStackTrace();
        }

        
        /** 对使用到的所有模块进行匹配 */
        PerlDependencyParser parser = new PerlDependencyParser(dependency, packageInfo,engine);
        // 读取use语句
        String filePath = parser.dependency.getActualFile().getAbsolutePath();
        if (filePath == null || filePath.equals("")){
        }
        else{
            File file = new File(filePath);
            InputStream in = null;
            InputStreamReader reader = null;
            BufferedReader bufferedReader = null;
            try {
                in = new FileInputStream(file);
            reader = new InputStreamReader(in, "UTF-8");
            bufferedReader = new BufferedReader(reader);
            // readUseStatements consumes this reader, which is why the cpanfile fallback opens the
            // file a second time.
            parser.usedModules = PerlDependencyParser.readUseStatements(bufferedReader);
            // cpan 未给出已安装的包时，使用 cpanfile 中声明的模块及版本
            if (Utils.isEmpty(packageInfo) && "cpanfile".equals(file.getName())) {
                try (BufferedReader requires = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
                    parser.packages.addAll(PerlDependencyParser.readCpanfileRequires(requires));
                }
            }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally{
                // Each stream is closed on its own and a failed close is only printed, so one
                // failure doesn't skip the others.
                if(bufferedReader != null){
                    try {
                        bufferedReader.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if(reader != null){
                    try {
                        reader.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if(in != null){
                    try {
                        in.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
    
        }
        // 通过use语句匹配package包
        parser.buildPerlDependencies();
        // Every resolved package becomes a new engine dependency built from the analyzed file;
        // repeats are left for deduplicateDependencies to drop.
        parser.packages.forEach(pkg -> {
                    engine.addDependency(pkg.buildDependency( dependency, pkg.name, pkg.version));
        });
        deduplicateDependencies(engine);
        // Runs after deduplication so the tree is built from the reduced list.
        buildDependencyTree(engine, dependency);
    }

    /**
     * Builds a flat tree: a root named after the analyzed file's directory with version unknown,
     * and one child per engine dependency whose ecosystem is perl and whose name is non-null.
     */
    private synchronized void buildDependencyTree(Engine engine, Dependency dependency) {
        try {
            File file = dependency.getActualFile().getParentFile();
            if (!(file.exists() && file.isDirectory())) {
                LOGGER.error("无法创建依赖树，文件:{}不存在或不是目录", file.getAbsolutePath());
                return;
            }
            String rootName = file.getName();
            // Remembered so that only the tree this analyzer added last time is swapped out below.
            GradleNode previousRoot = rootNode;
            rootNode = new GradleNode(null, rootName, "unknown", "perl");
            List<Dependency> dependencyList = Arrays.stream(engine.getDependencies()) // 拿到所有经过分析器分析的 perl 依赖
                    .filter(dep -> {
                        if (dep.getName() != null && "perl".equals(dep.getEcosystem())) {
                            return true;
                        }
                        return false;
                    })
                    .collect(Collectors.toList());
            List<Dependency> childDependencies = new ArrayList<>();
            if (Utils.isNotEmpty(rootNode.getChildren())) {
                for (GradleNode node : rootNode.getChildren()) {
                    for (Dependency dep : dependencyList) {
                        if (!node.getArtifactId().equals(dep.getName())) {
                            childDependencies.add(dep);
                        }
                    }
                }
            } else {
                childDependencies.addAll(dependencyList);
            }
            childDependencies.forEach(d -> rootNode.addChildNode(new GradleNode(null, d.getName(), d.getVersion(), "perl")));
            // 只替换本分析器上次生成的依赖树，保留其它分析器的依赖树
            List<GradleNode> gradleNodes = new ArrayList<>(engine.getGradleDependencyTrees());
            // Identity comparison removes only the node object from the previous call; on the
            // first call previousRoot is null and nothing matches.
            gradleNodes.removeIf(node -> node == previousRoot);
            gradleNodes.add(rootNode);
            engine.setGradleDependencyTrees(gradleNodes);
        } catch (Exception e) {
            // A failure only logs; the engine keeps the tree list it had.
            LOGGER.error("文件：{}->依赖树构建失败，错误：{}", engine.getRootFile(), e.getMessage());
        }
    }

    /**
     * Keys by display name when present, else by file name; e.g. two entries with display name X
     * keep only the first. Entries without a file name are kept unless uniqueDependencies already
     * contains an equal one.
     */
    private synchronized void deduplicateDependencies(Engine engine) {
        Dependency[] dependencies = engine.getDependencies();
        for (int i = 0; i < dependencies.length; i++) {
            String packageName = dependencies[i].getDisplayName();
            String name = dependencies[i].getFileName(); // 获取依赖包名
            
            if (Utils.isNotEmpty(packageName) && Utils.isNotEmpty(name)) {
                if (!seenNames.contains(packageName)) {
                    seenNames.add(packageName);
                    uniqueDependencies.add(dependencies[i]);
                }
            } else if (Utils.isEmpty(packageName) && Utils.isNotEmpty(name)) {
                if (!seenNames.contains(name)) {
                    seenNames.add(name);
                    uniqueDependencies.add(dependencies[i]);
                }
            } else if (!uniqueDependencies.contains(dependencies[i])) {
                // 没有文件名的依赖（如 pip、R 组件）原样保留
                uniqueDependencies.add(dependencies[i]);
            }
        }
        // Because uniqueDependencies persists, this sets everything kept over all calls so far,
        // not only this call's survivors.
        engine.setDependencies(uniqueDependencies);
    }
}
