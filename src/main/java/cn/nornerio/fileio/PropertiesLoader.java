/*
 * Loads a properties file from the classpath once per name and returns the cached object on later
 * calls.
 */
package cn.nornerio.fileio;

import com.google.common.collect.Maps;

import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import lombok.SneakyThrows;

public class PropertiesLoader {
    private static Map<String,Properties> cache = Maps.newConcurrentMap();
    private final static ClassLoader classLoader = PropertiesLoader.class.getClassLoader();


    @SneakyThrows
    public static Properties getProperties(String fileName){
        // The same Properties instance is shared by every caller, so changes made by one caller
        // are seen by all.
        if(cache.containsKey(fileName)){
            return cache.get(fileName);
        }
        Properties properties = new Properties();
        InputStream in = classLoader.getResourceAsStream(fileName);
        if(in == null){
            // A missing resource throws without being cached, so the next call tries again.
            throw new Exception("找不到资源");
        }
        properties.load(in);
        cache.put(fileName,properties);
        return properties;
    }
}
