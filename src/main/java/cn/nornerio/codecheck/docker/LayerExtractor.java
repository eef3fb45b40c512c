/*
 * Unpacks the layers of an exported image directory into that same directory. readLayerPaths takes
 * the layer list from the first manifest.json entry, and extractLayers reads each layer as a tar
 * stream in manifest order, recreating directories and writing file entries through one
 * LayerWriter. Depending on the configured extract type it writes every file, or only files a
 * package rule accepts plus files without an extension, which it also collects and hands to the
 * engine as the candidate Go binaries. A file written by a later layer overwrites the same path
 * from an earlier one.
 */
package cn.nornerio.codecheck.docker;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.common.utils.FileUtils;
import cn.nornerio.common.utils.Utils;

import com.google.common.collect.Lists;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;

import lombok.SneakyThrows;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * docker镜像文件提取与输出
 */
public class LayerExtractor {


    private static final Logger LOGGER = LoggerFactory.getLogger(LayerExtractor.class);

    /**
     * docker镜像文件导出文件夹
     */
    private File directory;

    /**
     * 文件过滤、写出
     */
    private LayerWriter writer;


    public LayerExtractor(File directory) {
        this.directory = directory;
        // One writer per extractor, so extensionless files from all layers gather in a single
        // list.
        writer = new LayerWriter();
    }

    /**
     * 过滤器规则
     */
    private static List<PackageFileRule> rules = new ArrayList<PackageFileRule>() {
        {
            // Static list shared by every extractor; accept ORs the results of all rules, so the
            // order of these entries does not change which files pass.
            add(new JarRule("jar"));
            add(new PipRule("pip"));
            add(new ComposerRule("composer"));
            add(new NpmRule("npm"));
            add(new NugetRule("nuget"));
            add(new DebianRule("debian"));
            add(new AlpineRule("alpine"));
            add(new UbuntuRule("ubuntu"));
        }
    };

    /**
     * 提取Docker镜像layer
     */
    @SneakyThrows
    public final void extractLayers(Engine engine) {
        // 读取manifest.json
        List<String> layerPaths = readLayerPaths();
        // 逐层分析文件结构
        for (String layerPath : layerPaths) {
            // Read for each layer; normal extracts everything, and any other value applies the
            // rule filters.
            String extractType = engine.getPomParseConfig().getDockerExtractType();
            File layerFile = new File(directory, layerPath);
            FileInputStream in = null;
            BufferedInputStream bin = null;
            // Apache Commons Compress 归档解压流
            TarArchiveInputStream tarIn = null;
            try {
                in = new FileInputStream(layerFile);
                bin = new BufferedInputStream(in);
                tarIn = new TarArchiveInputStream(bin);
                ArchiveEntry e;
                Path parentPath = directory.toPath();
                while ((e = tarIn.getNextEntry()) != null) {
                    // 使用normalized获取正常的路径
                    Path p = parentPath.resolve(e.getName()).normalize();
                    // 跳过指向导出文件夹之外的条目
                    if (!p.startsWith(parentPath.normalize())) continue;
                    // Example: with directory /out, entry ../x normalises to /x and was skipped
                    // above, while a/../b becomes /out/b and is kept.
                    File f = p.toFile();
                    // 如果是文件夹，则文档创建文件夹
                    if (e.isDirectory()) {
                        // mkdirs also creates missing parents; a path that already exists is left
                        // as it is.
                        if (!f.exists()) f.mkdirs();
                    } else {
                        // 默认解压所有文件
                        if ("normal".equals(extractType)) {
                            // In normal mode extensionless files are written but never added to
                            // writer.files, so the engine receives an empty list of Go binaries.
                            writer.writeEntry(tarIn, f);
                        } else if (accept(f) && "package.json".equals(f.getName())) {
                            // 添加node_modules下的package.json文件
                            if(f.getAbsolutePath().contains("node_modules"))
                                writer.writeEntry(tarIn, f);
                        } else {
                            // 过滤文件
                            if (accept(f)) {
                                // Reached for accepted files other than package.json; a
                                // package.json whose absolute path lacks node_modules falls into
                                // neither write and is skipped, e.g. /app/package.json is dropped
                                // while /app/node_modules/x/package.json is kept.
                                writer.writeEntry(tarIn, f);
                            } else {
                                // 提取文件
                                String suffix = FilenameUtils.getExtension(f.getName());
                                // 无后缀文件，写出golang二进制文件
                                // TODO 需要优化，过滤出来的是二进制文件即可
                                if (Utils.isEmpty(suffix)) {
                                    // 执行文件输出单独列表，供后续分析
                                    writer.writeEntry(tarIn, f);
                                    // Every extensionless file lands here, scripts and text
                                    // included; GolangElfHandler later filters them with its own
                                    // ELF check.
                                    writer.files.add(f);
                                }
                            }
                        }
                    }
                }
            } finally {
                // Runs even when an entry fails, so the layer's streams are closed before the
                // exception leaves the method through SneakyThrows.
                FileUtils.close(in);
                FileUtils.close(bin);
                FileUtils.close(tarIn);
            }
        }

        // 输出golang执行文件
        engine.setGoElfFiles(writer.files);
    }


    /**
     * 读取Docker镜像的layer顺序
     */
    @SneakyThrows
    private List<String> readLayerPaths() {
        List<String> layerPaths = Lists.newArrayList();
        JsonObject mnObj;
        // Only the first manifest entry is read, so for an archive holding several images only the
        // first image's layers are extracted; a missing manifest or Layers array throws.
        try (JsonReader reader = Json.createReader(org.apache.commons.io.FileUtils.openInputStream(new File(directory, "manifest.json")))) {
            JsonArray jsonArray = reader.readArray();
            mnObj = jsonArray.getJsonObject(0);
            JsonArray layers = mnObj.getJsonArray("Layers");
            // Layers keep their manifest order, which decides which layer's file survives when two
            // layers write the same path.
            for (int i = 0, size = layers.size(); i < size; i++) {
                layerPaths.add(layers.getString(i));
            }
        }
        return layerPaths;
    }

    /**
     * 文件后缀过滤
     * 按文件后缀
     * 安装包数据库
     */
    private static boolean accept(final File f) {
        // 过滤
        return rules.stream().map(x -> x.accept(f)).reduce(Boolean.FALSE, (x, y) -> (x || y));
    }

}
