/*
 * Turns the text output of an Erlang dependency listing into package entries and a two-level tree.
 * extractPackageNames keeps lines marked as a hex package or git repo and cuts each one down to a
 * name─version string. parsePackages splits those strings into ErlangDependency objects in
 * components, and buildTree hangs every component directly under a root node named after the
 * folder of the dependency file. parsePackages must run before buildTree, or the tree has no
 * children. Failures in the two instance methods are logged, not thrown.
 */
package cn.nornerio.codecheck.erlang;

import cn.nornerio.common.data.nexus.GradleNode;
import cn.nornerio.common.dependency.Dependency;

import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Erlang 解析器,输入命令行输出的dependencies
 */
public class ErlangDependencyParser {
    private static final Logger LOGGER = LoggerFactory.getLogger(ErlangDependencyParser.class);
    //依赖包列表
    public List<ErlangDependency> components = Lists.newArrayList();
    //解析到的根节点
    public GradleNode tree;
    //根包名
    public String rootName;

    //原始文件信息
    public Dependency dependency;

    public ErlangDependencyParser(String rootName, Dependency dependency) {
        LOGGER.debug("创建一个ErlangCommandParser对象");
        this.rootName = rootName;
        this.dependency = dependency;
    }

    /**
     * 解析依赖明细
     */
    public final void parsePackages(List<String> contents) {
        try {
            // Null or empty input leaves components unchanged.
            if (contents != null && contents.size() > 0) {
                contents.forEach(t -> {
                    // Splits on the box-drawing dash, so "jsx─3.1.0" gives name jsx and version
                    // 3.1.0; strings with no dash, or with more than one, are skipped.
                    String[] names = t.split("─");
                    if (names != null && names.length == 2) {
                        components.add(new ErlangDependency(names[0], names[1]));
                    }
                });
            }
        } catch (Exception exception) {
            // Entries added before the failure stay in components.
            LOGGER.error("类{}的方法 buildDependency 失败：{}", this.getClass().getName(), exception.getMessage());
        }
    }

    /**
     * 构造依赖关系树
     */
    public final void buildTree(Dependency dependency) {
        try {
            //依赖文件所在的目录
            File file = dependency.getActualFile().getParentFile();

            // On a missing folder, tree keeps its previous value, which is null if it was never
            // built.
            if (!file.exists() || !file.isDirectory()) {
                LOGGER.error("无法创建依赖树，文件:{}不存在或不是目录", file.getAbsolutePath());
                return;
            }
            //目录名作为根节点名称
            String dirName = file.getName();

            tree = new GradleNode(null, dirName, "unknown", "erlang");
            components.forEach(t -> {
                // Every component becomes a direct child of the root, so deeper nesting in the
                // listing is not kept.
                tree.addChildNode(new GradleNode(null, t.name, t.version, "erlang"));
            });

            return;
        } catch (Exception exception) {
            LOGGER.error("文件：{}->依赖树构建失败，错误：{}", dependency.getActualFilePath(), exception.getMessage());
        }
    }

    public static List<String> extractPackageNames(BufferedReader br) {
        List<String> result = new ArrayList<>();
        try {
            String str;
            while ((str = br.readLine()) != null) {
                // Only lines marked as a hex package or git repo are kept.
                if(!str.contains("(hex package)") && !str.contains("(git repo)")){
                    continue;
                }
                int start = 0,  end = 0;
                // 去掉终端颜色控制码（如 ESC[0;32m），其结尾的 m 不属于包名
                str = str.replaceAll("\\u001B\\[[;\\d]*m", "");
                end = str.indexOf("(");
                // start is the first ASCII letter, or 0 if none. For "│  └─ jsx─3.1.0 (hex
                // package)", start is 6 and end is 16, giving "jsx─3.1.0" once trimmed. If
                // start is beyond end, substring throws and the exception is rethrown.
                for (char c : str.toCharArray()) {
                    if (('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z')) {
                        start = str.indexOf(c);
                        break;
                    }
                }
                result.add(str.substring(start, end).trim());
            }
        } catch (Throwable thrown) {
            // An IOException from readLine is rethrown unchanged with no throws clause; the reader
            // is left open for the caller.
            throw sneakyThrow(thrown);
        }
        return result;
    }

    //不经声明地抛出受检异常
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
