package cn.nornerio.common.vo;

import cn.nornerio.common.utils.FileUtils;
import cn.nornerio.common.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 引擎配置：默认值来自 classpath 下的 properties/settings.properties，可被外部文件和命令行覆盖
 */
public class Settings {
    private static final Logger LOGGER = LoggerFactory.getLogger(Settings.class);

    // 默认配置文件（classpath）
    private static final String PROPERTIES_FILE = "properties/settings.properties";

    // 临时目录的父目录，未配置时使用 java.io.tmpdir
    private static final String TEMP_DIRECTORY = "temp.directory";
    // python 标准库列表（classpath 资源，供 ClassLoader 读取，不带前导 /）
    private static final String PYTHON_STDLIB = "analyzer.python.stdlib.file";
    // python 导入名与包名映射（classpath 资源，供 ClassLoader 读取，不带前导 /）
    private static final String PYTHON_MAPPING = "analyzer.python.mapping.file";
    // retire.js 漏洞库（classpath 资源，供 Class.getResource 读取，带前导 /）
    private static final String RETIRE_NPM_FILE = "analyzer.retirejs.npm.file";

    private final Properties props = new Properties();

    // 本实例创建的临时目录，cleanup 时删除
    private File tempDirectory;

    /**
     * 加载默认配置
     */
    public Settings() {
        try (InputStream in = Settings.class.getClassLoader().getResourceAsStream(PROPERTIES_FILE)) {
            if (in == null) {
                LOGGER.warn("未找到默认配置文件 {}", PROPERTIES_FILE);
            } else {
                props.load(in);
            }
        } catch (IOException e) {
            LOGGER.error("加载默认配置文件 {} 失败：{}", PROPERTIES_FILE, e.getMessage());
        }
    }

    /**
     * 删除本实例创建的临时目录
     */
    public synchronized void cleanup() {
        if (tempDirectory != null) {
            if (!FileUtils.delete(tempDirectory)) {
                LOGGER.warn("删除临时目录 {} 失败", tempDirectory.getAbsolutePath());
            }
            tempDirectory = null;
        }
    }

    /**
     * 合并外部 properties 文件，同名键覆盖当前值
     */
    public void mergeProperties(File file) throws FileNotFoundException, IOException {
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        }
    }

    public String getString(String key) {
        return props.getProperty(key);
    }

    public String getString(String key, String defaultValue) {
        return props.getProperty(key, defaultValue);
    }

    /**
     * 未配置时返回默认值，否则按 true/false 解析
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        String value = getString(key);
        return Utils.isEmpty(value) ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    /**
     * 逗号分隔的值拆成数组，未配置时返回 null
     */
    public String[] getArray(String key) {
        String value = getString(key);
        if (Utils.isEmpty(value)) {
            return null;
        }
        return Arrays.stream(value.split(",")).map(String::trim).filter(Utils::isNotEmpty).toArray(String[]::new);
    }

    public String getPythonStdlib() {
        return getString(PYTHON_STDLIB);
    }

    public String getPythonMapping() {
        return getString(PYTHON_MAPPING);
    }

    public String getRetireNpmFile() {
        return getString(RETIRE_NPM_FILE);
    }

    /**
     * 本实例的临时目录，首次调用时在 temp.directory（默认 java.io.tmpdir）下创建
     */
    public synchronized File getTempDirectory() throws IOException {
        if (tempDirectory == null) {
            File base = new File(getString(TEMP_DIRECTORY, System.getProperty("java.io.tmpdir")));
            tempDirectory = FileUtils.createTempDirectory(base);
        }
        return tempDirectory;
    }

    /**
     * value 为 null 时移除该键
     */
    public void setString(String key, String value) {
        if (value == null) {
            props.remove(key);
        } else {
            props.setProperty(key, value);
        }
    }

    public void setStringIfNotEmpty(String key, String value) {
        if (Utils.isNotEmpty(value)) {
            setString(key, value);
        }
    }

    public void setStringIfNotNull(String key, String value) {
        if (value != null) {
            setString(key, value);
        }
    }

    public void setBoolean(String key, boolean value) {
        setString(key, Boolean.toString(value));
    }

    public void setBooleanIfNotNull(String key, Boolean value) {
        if (value != null) {
            setBoolean(key, value);
        }
    }

    public void setIntIfNotNull(String key, Integer value) {
        if (value != null) {
            setString(key, value.toString());
        }
    }

    public void setFloat(String key, float value) {
        setString(key, Float.toString(value));
    }

    /**
     * 数组以逗号连接后保存，数组为空时不修改
     */
    public void setArrayIfNotEmpty(String key, String[] values) {
        if (Utils.isNotEmpty(values)) {
            setString(key, String.join(",", values));
        }
    }
}
