/*
 * Delegates to Commons Lang, where both null and zero-length strings count as empty.
 */
package cn.nornerio.toolkits;

/**
 * 字符串工具类
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String str) {
        return org.apache.commons.lang3.StringUtils.isEmpty(str);
    }
}
