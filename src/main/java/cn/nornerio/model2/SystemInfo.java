/*
 * Holds a list of entries and reads the version from a classpath properties file.
 */
package cn.nornerio.model2;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import cn.nornerio.fileio.ResourceLoader;

public class SystemInfo {
    public static final Logger LOGGER = LoggerFactory.getLogger(SystemInfo.class);
    public final List<String> entries;

    public SystemInfo(List<String> entries) {
        this.entries = entries;
    }

    /**
     * 获取版本号
     */
    public static String getSysVersion() {
        // Returns null if "sys.version" is absent. A missing file raises ResourceLoader's
        // RuntimeException, and the file is cached after the first read.
        return (String) ResourceLoader.loadProperties("config/sys-info.properties").get("sys.version");
    }
}
