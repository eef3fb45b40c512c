/*
 * Reads Go build information from the ELF files the engine holds, such as the list
 * LayerExtractor.extractLayers stores, and turns the packages found into dependencies plus one
 * tree per binary. For each ELF file it reads init task names, then segments and build info into a
 * component, keeping only the packages that filterDependencies returns. Each package either
 * becomes a related dependency of an engine dependency with the same name and version, or is
 * registered as a virtual dependency. Finally, Golang dependencies whose paths lie under the
 * temporary directory get their path and file name rewritten from the tmpDepInfo entries.
 */
package cn.nornerio.codecheck.dependency;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.codecheck.model.Archive;
import cn.nornerio.codecheck.model.Component;
import cn.nornerio.codecheck.utils.DependencyFactory;
import cn.nornerio.codecheck.utils.binary.BinaryFileUtils;
import cn.nornerio.codecheck.utils.binary.GoBuildInfoReader;
import cn.nornerio.codecheck.utils.binary.GoInitTaskParser;
import cn.nornerio.common.data.nexus.GradleNode;
import cn.nornerio.common.dependency.Confidence;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.dependency.naming.PackageURLBuilder;
import cn.nornerio.common.dependency.naming.PurlIdentifier;
import cn.nornerio.common.utils.Utils;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import net.fornwall.jelf.ElfFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GolangElfHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(GolangElfHandler.class);

    private Engine engine;

    public GolangElfHandler(Engine engine) {
        this.engine = engine;
    }

    /**
     * Leaves engine null, so processGolangElves needs an instance built with the other
     * constructor.
     */
    public GolangElfHandler() {
    }


    /**
     * SneakyThrows lets checked exceptions from reading a file escape undeclared, so one failing
     * file ends the whole run, including the path rewrite at the end.
     */
    @SneakyThrows
    public final void processGolangElves() {
        // 获取golang elf文件
        List<File> elfFiles = engine.getGoElfFiles();
        LOGGER.debug("golang elf文件处理");
        List<Component> cps = Lists.newArrayList();
        // Files that BinaryFileUtils.isElfFile rejects are skipped before any parsing.
        List<File> files = elfFiles.stream().filter(f -> BinaryFileUtils.isElfFile(f)).collect(Collectors.toList());
        for (File f : files) {
            ElfFile elfFile = ElfFile.from(f);
            // The whole file is read into memory because the segment reader works on the raw bytes
            // as well as the parsed ELF.
            byte[] bytes = BinaryFileUtils.readFileBytes(f.getAbsolutePath());
            // 识别init_task_name
            List<String> initTaskNames = GoInitTaskParser.readInitTaskNames(elfFile);
            // A binary with no init task names yields no component at all.
            if (!Utils.isEmpty(initTaskNames)) {
                Archive arc = new Archive();
                // 读取段落信息
                GoBuildInfoReader.readSegments(arc, elfFile, bytes);
                Component component = GoBuildInfoReader.readBuildInfo(arc, elfFile);
                // filterDependencies may return null, and then the file contributes nothing.
                Component cp = GoInitTaskParser.filterDependencies(component, initTaskNames);
                if (cp != null) {
                    // Stored so that every dependency created from this component points at the
                    // binary it came from.
                    cp.filePath = f.getAbsolutePath();
                    cps.add(cp);
                }
            }
        }

        // 添加golang Dependency
        cps.stream().forEach(c -> {
            // 将Golang依赖添加到现有的依赖树列表
            if (c != null && Utils.isNotEmpty(c.packages)) {
                c.packages.stream().forEach(pk -> {
                    try {
                        // Names are URL-decoded before matching, e.g. a%40b becomes a@b.
                        String name = URLDecoder.decode(pk.name, "utf-8");
                        String version = pk.version;
                        // 如果nexus中已经存在该依赖，则添加引用关系
                        // 不存在，则生成虚拟依赖
                        List<Dependency> nexusDeps = Arrays.asList(engine.getDependencies()).stream().filter(dependency -> {
                            if (Utils.isNotEmpty(dependency.getName())
                                    && dependency.getName().equals(name)
                                    && Utils.isNotEmpty(dependency.getVersion())
                                    && dependency.getVersion().equals(version))
                                return true;
                            return false;
                        }).collect(Collectors.toList());
                        if (Utils.isNotEmpty(nexusDeps)) {
                            // The related dependency is flagged virtual and given a Golang package
                            // URL with the highest confidence as its identifier.
                            Dependency golangDep = new Dependency("Golang", "", c.filePath, null, name, version, true);
                            golangDep.setSha1sum("1");
                            golangDep.setVirtual(true);
                            Set identifiers = new HashSet<>();
                            PackageURLBuilder builder = PackageURLBuilder
                                    .aPackageURL()
                                    .withType("Golang")
                                    .withName(name)
                                    .withVersion(version);
                            identifiers.add(new PurlIdentifier(builder.build(), Confidence.HIGHEST));
                            golangDep.setSoftwareIdentifiers(identifiers);
                            nexusDeps.get(0).addRelatedDependency(golangDep);
                        } else {
                            // No match: DependencyFactory registers a new virtual dependency with
                            // the engine instead.
                            DependencyFactory.addVirtualDependency("Golang", engine, c.filePath, name, version, true);
                        }
                    } catch (UnsupportedEncodingException e) {
                        LOGGER.warn("{}格式化数据错误：{}", pk.name, e.getMessage());
                    } catch (Exception e) {
                        // Any other failure, such as building the package URL, skips only this
                        // package.
                        LOGGER.warn("为{}构建PackageURL错误：{}", pk.name, e.getMessage());
                    }
                });
                // The root carries the component name with version unknown; its children are all
                // packages whose names decode, including those whose dependency creation failed
                // above.
                GradleNode rootNode = new GradleNode("", c.name, "unknown", "Golang");
                LinkedList<GradleNode> nodes = Lists.newLinkedList();
                c.packages.stream().forEach(e -> {
                    try {
                        String name = URLDecoder.decode(e.name, "utf-8");
                        nodes.add(new GradleNode("", name, e.version, "Golang"));
                    } catch (Exception ex) {
                        LOGGER.warn("{}格式化数据错误：{}", e.name, ex.getMessage());
                    }
                });
                rootNode.setChildren(nodes);
                // One tree per component is added to whatever trees the engine already holds.
                engine.addDependencyTree(rootNode);
            }
        });


        // 解析后读取tmpFile信息，将其虚拟依赖的路径替换为真实文件路径
        Map<String, Object> tmpDepInfo = engine.getTmpDepInfo();
        // String.valueOf turns a missing entry into the text null instead of throwing, so the
        // startsWith test below then matches only paths that begin with null.
        String tmpDir = String.valueOf(tmpDepInfo.get("tmpDir"));
        String filePath = String.valueOf(tmpDepInfo.get("filePath"));
        String fileName = String.valueOf(tmpDepInfo.get("fileName"));
        Object projectReferences = tmpDepInfo.get("projectReferences");
        Arrays.asList(engine.getDependencies()).stream().filter(dependency -> {
            if (Utils.isNotEmpty(dependency.getEcosystem()) && dependency.getEcosystem().equalsIgnoreCase("Golang"))
                return true;
            return false;
        }).forEach(dependency -> {
            // Applies to every Golang dependency in the engine, not only those created here: each
            // gets its file name reset from its path.
            dependency.setFileName(new File(dependency.getFilePath()).getName());
            if (dependency.getFilePath().startsWith(tmpDir)) {
                // Example: with tmpDir /tmp/x, filePath /up/app.tar and a dependency at
                // /tmp/x/bin/app, the path becomes /up/app.tar/bin/app and the file name becomes
                // app.tar: app.
                String path = String.format("%s%s", filePath, dependency.getFilePath().substring(tmpDir.length()));
                String f = String.format("%s: %s", fileName, dependency.getFileName());
                dependency.setFilePath(path);
                dependency.setFileName(f);
                // projectReferences is cast to a raw Set, so a value of any other type throws
                // ClassCastException here.
                dependency.addAllProjectReferences((Set) projectReferences);
            }
        });
    }


}
