package cn.nornerio.common.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 摘要计算，结果为小写十六进制字符串
 */
public final class Checksum {

    private Checksum() {
    }

    /**
     * 计算文件内容的 SHA-1
     *
     * @param file 文件
     * @return sha1
     * @throws IOException 读取文件失败
     * @throws NoSuchAlgorithmException 不支持该算法
     */
    public static String getSHA1Checksum(File file) throws IOException, NoSuchAlgorithmException {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            return DigestUtils.sha1Hex(in);
        }
    }

    /**
     * 计算字符串（UTF-8）的 SHA-1
     */
    public static String getSHA1Checksum(String text) {
        return DigestUtils.sha1Hex(text);
    }

    /**
     * 计算字符串（UTF-8）的 MD5
     */
    public static String getMD5Checksum(String text) {
        return DigestUtils.md5Hex(text);
    }

    /**
     * 计算字符串（UTF-8）的 SHA-256
     */
    public static String getSHA256Checksum(String text) {
        return DigestUtils.sha256Hex(text);
    }
}
