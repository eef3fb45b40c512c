/*
 * Classpath resource loading. Properties files are cached by path and reused for all later calls.
 * YAML files are parsed again on every call into a map.
 */
package cn.nornerio.fileio;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

public class ResourceLoader {

    private static Logger logger = LoggerFactory.getLogger(ResourceLoader.class);

    /**
     * A plain HashMap with no eviction; each cached Properties object is returned as the same
     * instance every time.
     */
    private static Map<String,Properties> cache = Maps.newHashMap();

    public static Properties loadProperties(String path){

        if(cache.containsKey(path)){
            return cache.get(path);
        }

        Properties properties = new Properties();
        logger.info("加载资源： "+path);
        InputStream inputStream = null;
        try {
            inputStream = ResourceLoader.class.getClassLoader().getResourceAsStream(path);
            // A missing resource gives a null stream, and load throws on it. The catch logs the
            // path and rethrows a RuntimeException that has no message.
            properties.load(inputStream);
            cache.put(path,properties);
        } catch (Exception e) {
            logger.error("配置文件{}不存在！",path);
            throw new RuntimeException();
        } finally {
            if(inputStream != null){
                try {
                    inputStream.close();
                } catch (IOException e) {
                    logger.error("IO流异常消息：{}",e.getMessage());
                }
            }
        }
        return properties;
    }

    /**
     * Returns null when the YAML document is empty; the stream is closed in finally.
     */
    public static Map<String,Object> loadYaml(String path){
        Yaml yaml = new Yaml();
        InputStream in = null;
        try {
            in = ResourceLoader.class.getClassLoader().getResourceAsStream(path);
            Map<String,Object> loaded = yaml.load(in);
            if(loaded == null){
                return null;
            }else{
                return loaded;
            }
        } finally {
            if(in != null){
                try {
                    in.close();
                } catch (IOException e) {
                    logger.error(e.getMessage(),e);
                }
            }
        }
    }

}
