/*
 * Walks a scan path and returns the file paths that a repository-specific acceptor lets through;
 * the constructor's key picks the acceptor, which consults the shared cache. The recursion in
 * collectFiles flattens each child's list into its parent's, so the result follows listing order.
 * Both acceptors treat a DefaultCache differently from other caches. With DefaultCache and lookups
 * on, the first pass only switches the cache flag off and rejects files. Any other cache rejects
 * paths it already contains.
 */
package cn.nornerio.cli.scan;

import cn.nornerio.cli.tool.memory.Cache;
import cn.nornerio.cli.tool.memory.DefaultCache;
import cn.nornerio.fileio.ArtifactParser;
import cn.nornerio.fileio.OutputUtils;
import cn.nornerio.model2.Nexus3Artifact;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.compress.utils.Lists;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileCollector {
    private static final Logger log = LoggerFactory.getLogger(FileCollector.class);

    private FileAcceptor filter;

    private Cache cache;

    /**
     * Keys are lowercase, and the constructor lowercases its key before the lookup, so "Nexus3"
     * and "NEXUS3" both select Nexus3Filter.
     */
    private final Map<String, FileAcceptor> map = new HashMap<String, FileAcceptor>() {
        {
            put("nexus3", new Nexus3Filter());
            put("nexus2", new Nexus2Filter());
        }
    };

    public FileCollector(String key, Cache cache) {
        Objects.requireNonNull(key);
        this.filter = map.get(key.toLowerCase());
        this.cache = cache;
    }

    /**
     * 获取文件路径
     *
     * @return 符合过滤条件和未被缓存的文件
     */
    public final List<String> collectFiles(String scanFilePath) {
        List<String> iterateFile = Lists.newArrayList();
        Objects.requireNonNull(scanFilePath);
        File file;
        // A missing path yields null rather than an empty list, and so does an empty or unreadable
        // folder.
        if (!(file = new File(scanFilePath)).exists()) {
            return null;
        }
        // 是文件夹
        if (file.isDirectory()) {
            File[] listFiles;
            if ((listFiles = file.listFiles()) == null || listFiles.length == 0) {
                return null;
            }
            List<String> childs = Arrays.stream(listFiles).map(e -> e.getAbsolutePath()).collect(Collectors.toList());
            for (String child : childs) {
                List<String> colls;
                if (OutputUtils.isNotEmpty(colls = collectFiles(child))) {
                    iterateFile.addAll(colls);
                }
            }
        } else {
            // 是文件
            if (filter.accept(file)) {
                // The path is added as passed in, so a top-level file keeps its original form
                // while files below a folder carry absolute paths.
                iterateFile.add(scanFilePath);
            }
        }
        return iterateFile;
    }

    final class Nexus3Filter implements FileAcceptor {
        private final String propertiesSuffix = ".properties";
        private final String jarSuffix = ".jar";

        @SuppressWarnings("all")
        @Override
        public final boolean accept(File file) {
            String filePath;
            // Only .properties and .nuspec paths go on to parsing; anything else is rejected
            // without reading the file.
            if (!((filePath = file.getAbsolutePath()).endsWith(propertiesSuffix) ||
                    (filePath = file.getAbsolutePath()).endsWith(".nuspec"))) {
                return false;
            }
            try {
                Nexus3Artifact artifact;
                // The parsed artifact's extension decides acceptance; a null parse result or any
                // other extension falls through to false at the end.
                if ((artifact = ArtifactParser.parseArtifact(filePath)) != null
                        && (jarSuffix.equalsIgnoreCase(artifact.extension)
                        || "nuspec".equalsIgnoreCase(artifact.extension))) {
                    // With no cache, every artifact whose extension matches is accepted.
                    if (cache == null) {
                        return true;
                    }
                    //如果是自己的缓存逻辑，需要遍历一次
                    if (cache instanceof DefaultCache) {
                        //在查找阶段已经开启了缓存，并且当前并不是Default未命中逻辑
                        if (cache.onCache() && !cache.isNull()) {
                            //命中缓存了
                            if (cache.contain(filePath)) {
                                cache.setCache(false);
                            }
                            //即使命中了，也要返回false，因为这只是第一遍逻辑，解析还需要第二次
                            return false;
                        } else if (cache.onCache() && cache.isNull()) {
                            //开启了未命中缓存
                            cache.setCache(false);
                            return true;
                        } else {
                            return true;
                        }
                    } else {
                        // Other caches are checked under both the .bytes name, which Nexus3Scanner
                        // reports in its results, and the original .properties path; a hit on
                        // either rejects the file.
                        if (cache.contain(filePath.replace(".properties", ".bytes")) || cache.contain(filePath)) {
                            return false;
                        }
                        return true;
                    }
                }
            } catch (Exception e) {
                // A parse failure is logged by its message only, and the file is rejected.
                log.error(e.getMessage());
            }
            return false;
        }
    }

    final class Nexus2Filter implements FileAcceptor {
        private final String jarSuffix = ".jar";
        private final String jarExtension = ".jar";

        @Override
        public final boolean accept(File file) {
            String filePath;
            // Only paths ending in .jar, matched case-sensitively, are considered; this filter
            // does no parsing.
            if (!(filePath = file.getAbsolutePath()).endsWith(jarExtension)) {
                return false;
            }
            try {
                if (cache == null) {
                    return true;
                }
                //如果是自己的缓存逻辑，需要遍历一次
                if (cache instanceof DefaultCache) {
                    //在查找阶段已经开启了缓存，并且当前并不是Default未命中逻辑
                    if (cache.onCache() && !cache.isNull()) {
                        //命中缓存了
                        if (cache.contain(filePath)) {
                            cache.setCache(false);
                        }
                        //即使命中了，也要返回false，因为这只是第一遍逻辑，解析还需要第二次
                        return false;
                    } else if (cache.onCache() && cache.isNull()) {
                        //开启了未命中缓存
                        cache.setCache(false);
                        return true;
                    } else {
                        return true;
                    }
                } else {
                    // A cache other than DefaultCache accepts exactly the jar paths it does not
                    // already contain.
                    if (!cache.contain(filePath)) {
                        return true;
                    }
                    return false;
                }
            } catch (Exception e) {
                log.error(e.getMessage());
            }
            return false;
        }
    }

    /**
     * Implementations decide per file; returning false drops that path from the collected list.
     */
    public interface FileAcceptor {
        /**
         * 是否符合过滤条件
         */
        boolean accept(File file);
    }
}
