package cn.nornerio.common.utils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * 文件工具类
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * 安静关闭，忽略 null 和关闭异常
     */
    public static void close(Closeable closeable) {
        IOUtils.closeQuietly(closeable);
    }

    /**
     * 递归删除文件或目录
     *
     * @return 删除成功返回 true
     */
    public static boolean delete(File file) {
        return org.apache.commons.io.FileUtils.deleteQuietly(file);
    }

    /**
     * 在 base 下创建一个唯一的临时子目录（base 不存在时先创建），由调用方负责删除
     *
     * @param base 基础目录
     * @return 新建的临时目录
     */
    public static File createTempDirectory(File base) throws IOException {
        Files.createDirectories(base.toPath());
        return Files.createTempDirectory(base.toPath(), "check").toFile();
    }

    /**
     * 获取文件扩展名（不含点），没有扩展名时返回空串
     */
    public static String getFileExtension(String fileName) {
        return fileName == null ? "" : FilenameUtils.getExtension(fileName);
    }

    /**
     * 打开资源：优先按文件路径打开，文件不存在时从 classpath 查找
     *
     * @param resource 文件路径或 classpath 资源名
     * @return 输入流
     * @throws FileNotFoundException 两处均未找到
     */
    public static InputStream getResourceAsStream(String resource) throws FileNotFoundException {
        File file = new File(resource);
        if (file.isFile()) {
            return new FileInputStream(file);
        }
        InputStream in = FileUtils.class.getClassLoader().getResourceAsStream(resource);
        if (in == null) {
            throw new FileNotFoundException("资源不存在：" + resource);
        }
        return in;
    }
}
