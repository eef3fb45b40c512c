/*
 * Turns Conan manifests (conanfile.txt / conanfile.py) found among the engine's dependencies into
 * virtual "cmake" dependencies, using one of two strategies picked by a boolean. The file-parse
 * strategy reads requirement strings straight from the manifests. The build strategy runs `conan
 * install` in a build folder next to each manifest and reads the generated conaninfo.txt. Both
 * share BaseStrategy.buildCmakeDependency, which splits a "name/version..." string into name and
 * version and builds the dependency with a purl and dependency-tree details. Both strategies add
 * their results through the public engine field, which findConanfiles does not set, so a caller
 * must assign it before runStrategy.
 */
package cn.nornerio.codecheck.analysis;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.codecheck.exception.CommandUnavailableException;
import cn.nornerio.codecheck.command.ShellCommand;
import cn.nornerio.codecheck.utils.CommandExecutor;
import cn.nornerio.codecheck.utils.RequirementsParser;
import cn.nornerio.common.dependency.Confidence;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.dependency.naming.PackageURL;
import cn.nornerio.common.dependency.naming.PackageURLBuilder;
import cn.nornerio.common.dependency.naming.PurlIdentifier;
import cn.nornerio.common.utils.Checksum;
import cn.nornerio.common.utils.Utils;

import com.github.packageurl.MalformedPackageURLException;
import com.google.common.collect.Maps;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.compress.utils.Lists;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 *  分析conanfile.txt和conanfile.py
 * </p>
 *
 */
public class ConanAnalyzer {

    public final Logger logger = LoggerFactory.getLogger(ConanAnalyzer.class);
    private final String conanTxtName = "conanfile.txt";
    private final String conanPyName = "conanfile.py";
    private final String cmakeEcosystem = "cmake";
    //执行模式 key: true为开启构建模式， false为开启文件解析模式
    public final Map<Boolean, Strategy> map = new HashMap<Boolean, Strategy>() {{
        put(true, new BuildInstallStrategy());
        put(false, new FileParseStrategy());
    }};
    public Engine engine;

    /**
     * 使用conan确认是否可用
     */
    @SneakyThrows
    public static void checkConanAvailable(){
        try {
            String cmdStr = "conan -v";
            CommandExecutor.execute(new ShellCommand(cmdStr, cmdStr));
        } catch (Exception e) {
            throw new CommandUnavailableException(e);
        }
    }

    /**
     * 通过模式执行
     * @param conanDeps     conanfile所有依赖
     * @param useBuild      true:构建模式； false:文件解析模式
     */
    public final void runStrategy(List<Dependency> conanDeps, boolean useBuild){
        map.get(useBuild).analyze(conanDeps);
    }

    // 从已获取的所有依赖中过滤出conanfile.txt/conanfile.py文件
    @SneakyThrows
    public final List<Dependency> findConanfiles(Engine engine){
        List<Dependency> dependList;
        // An empty match list is reported by throwing rather than by returning an empty list;
        // @SneakyThrows carries the checked Exception out undeclared.
        if(Utils.isEmpty(dependList = Arrays.stream(engine.getDependencies()).filter(
                dependency -> dependency.getActualFilePath().endsWith(conanTxtName)||dependency.getActualFilePath().endsWith(conanPyName)
        ).collect(Collectors.toList())))
            throw new Exception("conanfile.txt 或者 conanfile.py文件不存在");

        return dependList;
    }

    interface Strategy{
        void analyze(List<Dependency> conanDeps);
    }

    /**
     * The private constructor still lets the nested strategies extend this class, because they
     * share the same enclosing class.
     */
    abstract class BaseStrategy implements Strategy{

        private BaseStrategy() {
        }

        /**
         * 将每个conanfile依赖对应的依赖字符串转换为cmake依赖
         * @param conaninfoList conanfile依赖与其依赖字符串列表的映射
         * @return cmake依赖集合
         */
        protected final List<Dependency> collectDependencies(Map<Dependency, List<String>> conaninfoList){
            // Each requirement string is converted with the paths and depth of the conanfile it
            // came from, so all results of one manifest share its file path and depth in the tree
            // details.
            List<Dependency> cmakeDeps = Lists.newArrayList();
            conaninfoList.keySet().forEach(currentDepend -> cmakeDeps.addAll(
                    conaninfoList.get(currentDepend).stream().map(dependItem ->
                                    buildCmakeDependency(
                                            dependItem,
                                            currentDepend.getActualFilePath(),
                                            currentDepend.getFilePath(),
                                            currentDepend.getDepth())
                    ).collect(Collectors.toList()))
            );

            return cmakeDeps;
        }

        /**
         * <p>
         *  构建cmake依赖
         * </p>
         * @return Dependency
         */
        protected final Dependency buildCmakeDependency(String cmakeDepend, String actualFilePath, String filePath, String depth){
            // Empty input yields null, and collectDependencies passes such nulls into its result
            // list unchanged.
            if(StringUtils.isEmpty(cmakeDepend)) return null;

            //设置依赖名
            int slashIndex = cmakeDepend.indexOf("/");
            // The name is everything before the first slash, so the string is expected to contain
            // one, e.g. "openssl" from "openssl/[>1.1]@conan/stable".
            String cmakeName = cmakeDepend.substring(0, slashIndex);
            //设置依赖版本
            Matcher matcher;
            //cmakeDepend: openssl/[>1.1]@conan/stable

            String cmakeVersion = cmakeDepend.contains("[")
                    //分支内：处理在[]中使用范围的情况
                    && (matcher= Pattern.compile("(\\[).+(\\])").matcher(cmakeDepend)).find()
                    ? StringUtils.substringBefore(
                            StringUtils.substringBefore(matcher.group().replaceAll("\\|\\|","")    /*[1.4.8 || 1.5.2]*/
                                            .replaceAll("\\[|]","")    /*去除[]*/
                                            .replaceAll("=","")
                                            .replaceAll(">","")
                                            .replaceAll("<","")
                                            .replaceAll("~","")    /*去除比较符号*/
                                            .replaceAll("\\s+"," "),    /*合并空白*/
                                    ",")    /* 处理多范围[= 1.0 < 2.0]*/,
                            " "    /* 处理空格[= 1.0 ]*/)
                    //分支外：不在[]中的版本在下面处理
                    : null;

            // The range branch above takes the greedy "[...]" match, strips "||", brackets, = > <
            // ~ and collapses spaces, then cuts at the first comma and then at the first space.
            // For example "[>1.1]" gives "1.1", and "[1.4.8 || 1.5.2]" becomes "1.4.8 1.5.2" and
            // then "1.4.8". When that gives nothing, or there is no bracket, the version comes
            // from the text after the slash.
            if(Utils.isEmpty(cmakeVersion)){
                // cmakeDepend: openssl/1.5.1@conan/stable
                cmakeVersion = cmakeDepend.substring(slashIndex+1);
                // Strips the user/channel part, e.g. "1.5.1@conan/stable" becomes "1.5.1".
                if(cmakeVersion.contains("@"))
                    // 截取后变成：1.5.1
                    cmakeVersion = cmakeVersion.substring(0, cmakeVersion.indexOf("@"));
                // Covers strings taken from Python calls, e.g. `1.2.11")` becomes "1.2.11".
                // Trimming happens only in this branch.
                if(cmakeVersion.contains("\"")||cmakeVersion.contains("'")||cmakeVersion.contains(")"))
                    // 替换："1.5.1"   ---> 1.5.1
                    cmakeVersion = cmakeVersion.replaceAll("\"|'","")   /*前后引号*/
                            .replaceAll("\\)","")/*括号*/
                            .trim();
            }

            //封装依赖对象
            Dependency dependency = new Dependency();
            dependency.setEcosystem(cmakeEcosystem);
            // The checksum is derived from "name:version", so equal name and version pairs always
            // get the same sha1sum, whichever file they came from.
            dependency.setSha1sum(Checksum.getSHA1Checksum(String.format("%s:%s", cmakeName, cmakeVersion)));
            dependency.setName(cmakeName);
            dependency.setVersion(cmakeVersion);

            //cmake依赖使用虚拟路径
            String cmakeDependPath = String.format("%s:%s", cmakeName, cmakeVersion);
            // With no real file behind it, "name:version" serves as the display name, file name
            // and every path.
            dependency.setDisplayFileName(cmakeDependPath);
            dependency.setPackagePath(cmakeDependPath);
            dependency.setFileName(cmakeDependPath);
            dependency.setFilePath(cmakeDependPath);
            dependency.setActualFilePath(cmakeDependPath);
            dependency.setVirtual(true);

            //添加唯一标识符
            try {
                PackageURL purl = PackageURLBuilder.aPackageURL()
                        .withType(cmakeEcosystem)
                        .withName(cmakeName)
                        .withVersion(cmakeVersion)
                        .build();
                dependency.addSoftwareIdentifier(new PurlIdentifier(purl, Confidence.HIGHEST));
            } catch (MalformedPackageURLException e) {
                // A failed purl is only logged at debug level; the dependency is still returned,
                // just without a software identifier.
                logger.debug("无法为{}构建PackageURL，原因：{}", cmakeDependPath, e);
            }

            // 设置依赖树信息，名称为依赖名
            String name = String.format("%s", cmakeName);
            // The tree details embed the full text of the file at actualFilePath: the conanfile in
            // file-parse mode, the conaninfo.txt in build mode.
            dependency.setDepExtDetail(
                    "直接依赖",
                    depth,
                    "compile",
                    "file",
                    filePath,
                    filePath,
                    Utils.getFileContent(new File(actualFilePath)),
                    name,
                    "requires",
                    false
            );

            return dependency;
        }
    }

    public final class FileParseStrategy extends BaseStrategy {
        @Override
        public final void analyze(List<Dependency> conanDeps) {
            // Any exception aborts the whole run and is only logged. Because dependencies are
            // added to the engine after the loop, one failing manifest means nothing is added for
            // any of them.
            try {
                // conanfile.txt/conanfile.py存在一对多关系  key：conanfile依赖  value：依赖字符串集合（包含版本）
                Map<Dependency, List<String>> conanDependsMap = Maps.newHashMap();

                for (Dependency dependency : conanDeps) {

                    List<String> conanRequireList = Lists.newArrayList();

                    String actualFilePath  = dependency.getActualFilePath();

                    if (actualFilePath.endsWith(conanTxtName)) {
                        // Each line of a [requires]-type section ([requires], [build_requires],
                        // [tool_requires], [test_requires]) yields its text from the first "name/"
                        // token to the line end, without "#" comments, revisions and line-end
                        // whitespace. Other sections, headers and lines without "/" add nothing.
                        Pattern pattern = Pattern.compile("[a-zA-Z0-9_\\-\\.]+/.+", Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
                        try (BufferedReader conanTxtReader = new BufferedReader(new FileReader(new File(actualFilePath)));) {
                            // The whole file is read and split on "\n"; a trailing "\r" from CRLF
                            // files is removed by the trim below.
                            String conanRequires = IOUtils.toString(conanTxtReader);
                            String[] split = conanRequires.split("\n");
                            // Starting with an empty section means lines before the first header
                            // are never read as requirements.
                            String section = "";
                            // 获取conanfile.txt中requires段的所有依赖
                            for (String depend : split) {
                                depend = StringUtils.substringBefore(depend, "#").trim();
                                // The header is checked after removing comments, so "[requires] #
                                // note" still counts as a section header.
                                if (depend.startsWith("[")) {
                                    section = depend;
                                    continue;
                                }
                                if (!section.endsWith("requires]")) continue;
                                Matcher matcher = pattern.matcher(depend);
                                // Since the pattern runs to the end of the line, each requirement
                                // line usually gives one match, starting at the first name/ token.
                                while (matcher.find())
                                    conanRequireList.add(matcher.group());
                            }
                        }
                    }

                    if (actualFilePath.endsWith(conanPyName)) {
                        // For Python manifests the list is handed to
                        // RequirementsParser.parseRequires.
                        RequirementsParser.parseRequires(actualFilePath, conanRequireList);
                    }
                    // Every manifest gets an entry, even one with no requirements. Keys follow
                    // Dependency's equals, so a later equal key replaces the earlier list.
                    conanDependsMap.put(dependency, conanRequireList);
                }
                if(Utils.isEmpty(conanDependsMap)) return;
                // 转化
                List<Dependency> cmakeDeps = collectDependencies(conanDependsMap);
                cmakeDeps.forEach(cmakeDep -> engine.addDependency(cmakeDep));
            } catch (Exception e) {
                logger.error(e.getMessage());
            }
        }
    }

    public final class BuildInstallStrategy extends BaseStrategy{

        /**
         * Entries collect across calls: runConanInstall appends each manifest whose install
         * throws, and an IOException while reading conaninfo files replaces the list with all the
         * given manifests.
         */
        public List<Dependency> failedDependencies = Lists.newArrayList();

        private BuildInstallStrategy() {
        }

        @Override
        public final void analyze(List<Dependency> conanDepends) {
            //runConanInstall返回各conaninfo.txt路径
            List<String> conanInfoPath = runConanInstall(conanDepends);
            // Nothing happens when no install produced a path; manifests skipped inside
            // runConanInstall are neither added nor marked failed.
            if (Utils.isNotEmpty(conanInfoPath)) {
                try {
                    // key：conaninfo.txt路径  value：依赖字符串集合
                    Map<String, List<String>> conaninfoList = Maps.newHashMap();
                    for (String infoPath : conanInfoPath) {
                        List<String> cmakeDepends = Lists.newArrayList();
                        File conaninfo = new File(infoPath);
                        // Paths are recorded without checking that the file exists, so a missing
                        // conaninfo.txt surfaces here as an IOException.
                        String conaninfoContent = IOUtils.toString(new BufferedReader(new FileReader(conaninfo)));
                        // Group 1 keeps the "name/version..." part before the colon, e.g.
                        // "zlib/1.2.11" from "zlib/1.2.11:abc123".
                        Pattern pattern = Pattern.compile("([a-zA-Z0-9\\-\\.]+/[^\\s]+):[^\\s]+", Pattern.DOTALL|Pattern.MULTILINE|Pattern.CASE_INSENSITIVE);
                        Matcher mr = pattern.matcher(conaninfoContent);
                        while (mr.find()) cmakeDepends.add(mr.group(1));
                        conaninfoList.put(infoPath, cmakeDepends);
                    }

                    if(Utils.isEmpty(conaninfoList)) return;
                    // 依赖深度取第一个conanfile依赖的深度
                    conaninfoList.keySet().forEach(currentInfo ->
                            conaninfoList.get(currentInfo).forEach(cmakeDepend -> {
                                // The conaninfo.txt path is used as both file paths, and every
                                // result takes the depth of the first manifest in the list,
                                // whichever manifest produced it. Null results from empty strings
                                // are skipped here.
                                Dependency cmakeDep = buildCmakeDependency(cmakeDepend, currentInfo, currentInfo, conanDepends.get(0).getDepth());
                                if (cmakeDep != null) {
                                    engine.addDependency(cmakeDep);
                                }
                            }));


                } catch (IOException e) {
                    // 解析失败时，所有依赖记为失败
                    this.failedDependencies.clear();
                    // Only IOException is caught here; other runtime errors leave analyze.
                    this.failedDependencies.addAll(conanDepends);
                }
            }
        }

        @NotNull
        private List<String> runConanInstall(List<Dependency> conanDepends) {
            //存储所有conaninfo.txt路径
            List<String> conaninfoPath = Lists.newArrayList();
            for (Dependency conanDepend : conanDepends) {
                try {
                    //判断原路径下是否存在build文件夹，不存在生成build文件夹
                    File file;
                    // A manifest is skipped when its actual path is empty, or when the "build"
                    // folder beside it is missing and cannot be created.
                    if (StringUtils.isEmpty(conanDepend.getActualFilePath()) ||
                            !(file = new File(conanDepend.getActualFile().getParentFile().getAbsolutePath() + File.separator + "build")).exists() &&
                                    !file.mkdir()) continue;
                    // Run from the build folder, ".." names the manifest's own folder, and
                    // --build=missing asks Conan to build packages it cannot download.
                    String cmdStr = "conan install .. --build=missing";
                    CommandExecutor.execute(new ShellCommand(cmdStr, cmdStr, file));
                    // The expected conaninfo.txt location is recorded once the command returns
                    // without throwing.
                    conaninfoPath.add(file.getAbsolutePath() + File.separator + "conaninfo.txt");
                } catch (Exception e) {
                    logger.error(e.getMessage());
                    // A failing install is logged and marked failed, and the loop carries on with
                    // the remaining manifests.
                    this.failedDependencies.add(conanDepend);
                }
            }
            return conaninfoPath;
        }
    }

}
