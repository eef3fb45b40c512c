/*
 * Reads the os.name system property and reports whether it starts with windows, ignoring case.
 */
package cn.nornerio.codecheck.utils;

/**
 * 操作系统相关工具类
 */
public final class OsUtils {

    private OsUtils() {
    }

    /**
     * 当前是否运行在 windows 系统上
     *
     * @return os.name 以 windows 开头（忽略大小写）时返回 true
     */
    public static boolean isWindows() {
        String osName = System.getProperty("os.name");
        return osName.toLowerCase().startsWith("windows");
    }

}
