/*
 * Builds the disk-backed cache. It reads properties/ehcache.xml from the classpath, rewrites its
 * diskStore path to a directory beside the scan target, and restores the data and index files from
 * their backups. It then creates a CacheManager from the edited XML and hands the breakpoint cache
 * and the manager to CacheHolder. The XML text lives in context, which getEhCacheDiskPath fills
 * and editXmlContext rewrites, so these two must run in that order before the manager is created.
 */
package cn.nornerio.cli.tool.memory;

import cn.nornerio.model2.EhCacheFileOperation;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import net.sf.ehcache.CacheManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EhCacheProvider {

    private static final Logger log = LoggerFactory.getLogger(EhCacheProvider.class);
    public static final String CACHE_NAME = "breakpoint";
    private final String DEFAULT_EHCACHE_PATH = "properties/ehcache.xml";
    private final CacheHolder cacheHolder;
    private String context;
    private String template;

    /**
     * Captures the path attribute of the first diskStore element; the flags also let the tag's
     * letter case differ.
     */
    private final String REGEX = "<diskStore path=\"([^\"]*)\"/>";
    private final int REGEX_OPTIONS = Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE;
    private final Pattern pattern;

    public EhCacheProvider(){
        cacheHolder = CacheHolder.getInstance();
        context = null;
        template = "<diskStore path=\"?\"/>";
        pattern = Pattern.compile(REGEX, REGEX_OPTIONS);
    }

    public void holdCache(String customEhCacheDiskPath){
        Objects.requireNonNull(customEhCacheDiskPath);
        // Removes every .cache occurrence, so /data/scanner.cache becomes the directory
        // /data/scanner.
        customEhCacheDiskPath = customEhCacheDiskPath.replace(".cache","");
        String defaultEhCacheDiskPath = this.getEhCacheDiskPath();

        // A path equal to the default, ignoring case, leaves the XML as it was read.
        if (!customEhCacheDiskPath.equalsIgnoreCase(defaultEhCacheDiskPath) ){
            this.editXmlContext(customEhCacheDiskPath,defaultEhCacheDiskPath);
        }

        // Backups are copied over the live files before the manager opens them, so the cache
        // starts from the state saved at the last CacheHolder restart.
        this.restoreCacheFile(customEhCacheDiskPath);
        CacheManager cacheManager = CacheManager.create(new ByteArrayInputStream(context.getBytes()));
        net.sf.ehcache.Cache ehcache = cacheManager.getCache(CACHE_NAME);
        MyEhCache cache = new MyEhCache(ehcache);
        cacheHolder.setCache(cache,CACHE_NAME,customEhCacheDiskPath);
        cacheHolder.setCacheManager(cacheManager,context);
    }

    private void restoreCacheFile(String customEhCacheDiskPath){
        EhCacheFileOperation ehCacheFileOperation = new EhCacheFileOperation(customEhCacheDiskPath + File.separator + CACHE_NAME);
        EhCacheFileOperation.copyFile(ehCacheFileOperation.dataBakPath, ehCacheFileOperation.dataPath);
        EhCacheFileOperation.copyFile(ehCacheFileOperation.indexBakPath, ehCacheFileOperation.indexPath);
    }

    /**
     * Rereads the resource on every call and stores it in context as a side effect; returns null
     * when no element matches.
     */
    public String getEhCacheDiskPath(){
        context = getFileContext();
        Objects.requireNonNull(context);
        Matcher m = pattern.matcher(context);
        if(m.find()) {
            return m.group(1);
        }else {
            return null;
        }
    }

    @SneakyThrows
    private String getFileContext(){
        StringBuilder sb = new StringBuilder();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(EhCacheProvider.class
                    .getClassLoader().getResourceAsStream(DEFAULT_EHCACHE_PATH),"UTF-8"));
            String lineTxt = null;
            // Each line gets a trailing newline, so line endings become \n.
            while ((lineTxt = br.readLine()) != null) {
                sb.append(lineTxt + "\n");
            }
        } finally {
            if (br != null){
                try {
                    br.close();
                } catch (IOException e) {
                    log.error("getFileContext err:{}" ,e.getMessage());
                }
            }
        }
        return sb.toString();
    }

    public void editXmlContext( String customEhCacheDiskPath ,String defaultEhCacheDiskPath){
        String customPathNode = template.replace("?", customEhCacheDiskPath);
        String defaultPathNode = template.replace("?",defaultEhCacheDiskPath);
        // The replacement is literal, so the node changes only when it is written exactly as the
        // template formats it, with no extra spaces.
        context = context.replace(defaultPathNode, customPathNode);
    }

}
