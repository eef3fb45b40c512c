/*
 * Computes a content fingerprint for an archive: it extracts the dependency-manifest files into a
 * temporary directory with FeatureExtract, hashes each one with SHA-1, then hashes the sorted list
 * of those hashes. The temporary tree is removed in a finally block whether extraction succeeds or
 * throws.
 */
package cn.nornerio.util;

import cn.nornerio.common.utils.Checksum;
import cn.nornerio.common.utils.FileUtils;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SHA1ChecksumUtils {
    /**
     * 日志
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(SHA1ChecksumUtils.class);

    /**
     * Manual entry point that fingerprints one fixed local path and prints the result.
     */
    public static void main(String[] args) throws Exception {
        String filepath = "C:\\Users\\demo\\Desktop\\test\\test.zip";
        String sha1Checksum = getSHA1Checksum(filepath);
        System.out.println(sha1Checksum);
    }


    /**
     * 获取给定文件的sha1值
     */
    public static String getSHA1Checksum(String archiveFilePath) throws Exception {
        // 解压
        File destinationFile = getTempDestination(archiveFilePath);
        // The destination is created before the existence check, so the finally block still cleans
        // it up when the archive is missing.
        try {
            File archiveFile = new File(archiveFilePath);
            // 如果压缩包不存在退出
            if (!archiveFile.exists()) {
                throw new Exception("文件" + archiveFilePath + "不存在");
            }
            // 解压文件
            FeatureExtract extract = new FeatureExtract(archiveFile, destinationFile);
            extract.extractFeatureFiles();
            List<File> featureFilePaths = extract.getFeatureFilePaths();
            // 计算压缩包的sha1值
            return calcSHA1Checksum(featureFilePaths);
        } finally {
            // 不管成功还是失败都要删除解压文件夹
            if (destinationFile.exists()) {
                // Deletes the parent of the returned directory rather than the directory itself.
                FileUtils.delete(destinationFile.getParentFile());
            }
        }
    }

    /**
     * 针对解压出来的文件计算sha1
     */
    private static String calcSHA1Checksum(List<File> featureFilePaths) throws Exception {
        // Sorting makes the result independent of entry order; the final hash is over
        // List.toString, e.g. [h1, h2], so an archive with no feature files still hashes the
        // string [].
        List<String> hashes = Lists.newArrayList();
        for (File file : featureFilePaths) {
            // 计算file文件的sha1
            hashes.add(Checksum.getSHA1Checksum(file));
        }
        // 对hashes从小到大排序
        Collections.sort(hashes);
        // 计算关于hashes的sha1
        return Checksum.getSHA1Checksum(hashes.toString());
    }

    /**
     * 获取压缩包文件解压的目标目录
     *
     * @return 默认的解压位置
     */
    private static File getTempDestination(String archiveFilePath) throws IOException {
        File archiveFile = new File(archiveFilePath);
        String fileName = archiveFile.getName();
        //去除扩展名
        if (fileName.indexOf(".") != -1) {
            // Only the last extension is removed, e.g. lib.tar.gz becomes lib.tar.
            fileName = fileName.substring(0, fileName.lastIndexOf("."));
        }
        // 解压目录以存档文件所在目录和去除扩展名后的文件名为基础创建
        return FileUtils.createTempDirectory(new File(archiveFile.getParentFile(), fileName));
    }
}
