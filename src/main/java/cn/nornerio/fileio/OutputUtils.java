/*
 * Static helpers for null-or-empty checks and for writing result files. writeToFile picks an
 * output path from the config and the static CliStartup.filePath, writes the content as UTF-8 and,
 * in SOURCEMATCH mode, replaces the written file with a one-entry zip of it. writeReports puts two
 * report files next to the checked path.
 */
package cn.nornerio.fileio;

import cn.nornerio.cli.CliStartup;
import cn.nornerio.cli.mode.TaskDispatcher;
import cn.nornerio.common.PomParseConfig;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutputUtils {

    /**
     * Private constructor: the class has only static members.
     */
    private OutputUtils() {
    }

    private static AtomicInteger counter = new AtomicInteger(0);

    private static Logger logger = LoggerFactory.getLogger(OutputUtils.class);
    private static final Base64.Decoder base64Decoder = Base64.getDecoder();
    private static final Base64.Encoder base64Encoder = Base64.getEncoder();

    /**
     * A string counts as empty only when it is null or of length 0; whitespace such as " " is not
     * empty.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() <= 0;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * The List, Map and array overloads follow the same rule: null or without elements.
     */
    public static boolean isEmpty(List<?> list) {
        return (list == null) || (list.size() <= 0);
    }

    public static boolean isNotEmpty(List<?> list) {
        return !isEmpty(list);
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return (map == null) || (map.size() <= 0);
    }

    public static boolean isNotEmpty(Map<?, ?> map) {
        return !isEmpty(map);
    }


    public static boolean isEmpty(Object[] objs) {
        return (objs == null) || (objs.length <= 0);
    }

    /**
     * collect selects collectOut, otherwise processOut, which is set to "." on the config when
     * empty. In SOURCEMATCH mode, in any case, the JSON is zipped to the same path plus .zip and
     * then deleted, so out/app.json becomes out/app.json.zip.
     */
    @SneakyThrows
    public static void writeToFile(boolean collect, PomParseConfig config, String content) {
        File outFilePath = null;
        if (collect) {
            outFilePath = getOutFilePath(config.getCollectOut(), config);
        } else {
            if (OutputUtils.isEmpty(config.getProcessOut())) {
                config.setProcessOut(".");
            }
            outFilePath = getOutFilePath(config.getProcessOut(), config);
        }
        if (outFilePath != null) {
            FileUtils.writeStringToFile(outFilePath, content, "utf-8");
            if (TaskDispatcher.Mode.SOURCEMATCH.name().equalsIgnoreCase(config.getCliMode())) {
                String zipPath = outFilePath.getAbsolutePath()+".zip";
                zip(outFilePath.getAbsolutePath(), zipPath);
                // deleteQuietly ignores a failed delete, so in that case the JSON stays beside the
                // zip.
                FileUtils.deleteQuietly(outFilePath);
                logger.info("结果已经生成, 文件目录为：{}", zipPath);
            } else {
                logger.info("结果已经生成, 文件目录为：{}", outFilePath.getAbsolutePath());
            }
        }
    }

    /**
     * With ".", data-total output goes beside the static CliStartup.filePath as appName plus
     * .json, e.g. /work/demo.war with appName demo gives /work/demo.json; if that path is still
     * empty, the parent is null and the file lands in the working directory. Non-total output goes
     * beside the input. A named directory is created if missing; data-total output there is named
     * after CliStartup.filePath when parseFrom is JENKINS_PARSE or PLUGIN_PARSE, and after appName
     * otherwise. Null or empty outDir gives null.
     */
    private static File getOutFilePath(String outDir, PomParseConfig config) {
        String filePath = config.getFilePath();
        File file = new File(filePath);
        String fileName = file.getName();
        String outFileName = fileName + ".json";
        if (OutputUtils.isNotEmpty(outDir) && ".".equals(outDir)) {
            //当前目录输出
            if (config.isDataTotalMode()) {
                File rootFile = new File(CliStartup.filePath);
                return new File(rootFile.getParentFile(), config.getAppName() + ".json");
            } else {
                return new File(file.getParentFile(), outFileName);
            }
        } else if (OutputUtils.isNotEmpty(outDir)) {
            //指定目录输出
            File outDirFile = new File(outDir);
            if (!outDirFile.exists()) {
                outDirFile.mkdirs();
            }

            if (config.isDataTotalMode()) {
                if (PomParseConfig.JENKINS_PARSE == config.getParseFrom() || PomParseConfig.PLUGIN_PARSE == config.getParseFrom()) {
                    String name = new File(CliStartup.filePath).getName();
                    return new File(outDirFile, name + ".json");
                } else {
                    return new File(outDirFile, config.getAppName() + ".json");
                }

            } else {
                return new File(outDirFile, outFileName);
            }

        } else {
            //不生成文件
            return null;
        }
    }

    /**
     * Writes vulReport.json and licenseReport.json, overwriting any earlier ones, into the parent
     * directory of CliStartup.filePath when that path is a file, or into the path itself
     * otherwise, as for a directory.
     */
    @SneakyThrows
    public static void writeReports(String vulJson, String licenseJson) {
        File outFile = new File(CliStartup.filePath);
        if (outFile.isFile()) {
            // A relative file name such as "app.zip" has no parent of its own.
            outFile = outFile.getAbsoluteFile().getParentFile();
        }

        FileUtils.writeStringToFile(new File(outFile, "vulReport.json"), vulJson, "utf-8");
        FileUtils.writeStringToFile(new File(outFile, "licenseReport.json"), licenseJson, "utf-8");
        logger.info("检测报告已经生成, 文件目录为：{}", outFile.getAbsolutePath());

    }

    @SneakyThrows
    private static boolean zip(String sourcePath, String zipPath) {
        logger.info("{} zip {} start======", sourcePath, zipPath);
        long start = System.currentTimeMillis();
        ZipOutputStream zos = null;
        try {
            File file = new File(sourcePath);
            byte[] buff = new byte[1024];
            //Zip文件输出流：
            zos = new ZipOutputStream(new FileOutputStream(zipPath));
            //Zip对象：
            ZipEntry ze = new ZipEntry(file.getName());
            ze.setSize(file.length());
            ze.setTime(file.lastModified());
            //Zip放入压缩文件输出流：
            zos.putNextEntry(ze);
            //读入输入流：
            InputStream is = new BufferedInputStream(new FileInputStream(file));
            int readlen;
            // read returns -1 only at the end of the file; each pass writes readlen bytes, which
            // can be fewer than 1024.
            while ((readlen = is.read(buff, 0, 1024)) != -1) {
                //Zip放入输出流：
                zos.write(buff, 0, readlen);
            }
            is.close();
            logger.info("{} zip {} success used {}ms", sourcePath, zipPath, (System.currentTimeMillis() - start));
            return true;
        } finally {
            // Closing zos finishes the archive by writing its central directory; without it the
            // zip would be unreadable.
            if (zos != null) {
                zos.close();
            }
        }

    }

}
