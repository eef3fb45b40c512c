/*
 * Handles one source file per parseFile call. It builds a SourceFileInfo with the file's size and
 * line count, plus SHA-1 hashes of the whole content and of each filtered line when the extension
 * counts as source. The info is then added to the shared static FeatureHolder. Once the holder
 * reports the end, the call that saw it writes the holder's feature JSON for CliStartup.filePath
 * to the output. A failure on one file is logged and does not stop the other files.
 */
package cn.nornerio.cli.source;

import cn.nornerio.cli.CliStartup;
import cn.nornerio.cli.mode.ModeHandler;
import cn.nornerio.common.PomParseConfig;
import cn.nornerio.fileio.OutputUtils;
import cn.nornerio.model.cli.FeatureHolder;
import cn.nornerio.model.cli.SourceFileInfo;

import com.google.common.collect.Lists;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;

public final class SourceFileParser extends ModeHandler {

    public static FeatureHolder<SourceFileInfo> holder = new FeatureHolder<SourceFileInfo>();

    /**
     * Used only in the progress log lines, as the denominator next to parsedCount.
     */
    public static int totalFiles = 0;

	/**
	 * 结束判定通过===统计文件数量
	 */
	public AtomicInteger parsedCount = new AtomicInteger(0);



    @Override
    public final void parseFile(PomParseConfig parseConf, String[] args) {
        try {
			// The counter is taken before parsing, so the logged index counts files started, not
			// files finished.
			int i = parsedCount.incrementAndGet();
            LOGGER.info("{} parseFile start===【{}/{}】", parseConf.getFilePath(), i, totalFiles);
            long start = System.currentTimeMillis();
            SourceFileInfo sfi = buildSourceInfo(parseConf);
            boolean unfinished = collectAndCheckEnd(sfi);
            LOGGER.info("{} parseFile end,used {}ms ===【{}/{}】", parseConf.getFilePath(), System.currentTimeMillis() - start,i,totalFiles);
            // Only the call for which collectAndCheckEnd returns false writes the result.
            if (!unfinished) {
                // 结果
                LOGGER.info("#####################结果#####################");
                LOGGER.info("结果生成中");
                String filePath = CliStartup.filePath;
                String result = holder.getFeatureJson(filePath);
                OutputUtils.writeToFile(true, parseConf, result);
                LOGGER.info("解析文件结束，文件路径：{}", parseConf.getFilePath());
            }

        } catch (Exception e) {
            LOGGER.error("解析文件失败，文件路径：{}，原因：{}", parseConf.getFilePath(), e.getMessage());
            LOGGER.debug(e.getMessage(), e);
        }
    }

    private static SourceFileInfo buildSourceInfo(PomParseConfig parseConf) {
        SourceFileInfo info;
        try {
            //有可能是空文件，需要lineSize和fileSize
            String actualfilePath = parseConf.getFilePath();
            // The stored path is relative to CliStartup.filePath plus a separator; for example,
            // root /src and file /src/a/B.java give a/B.java.
            String filePath = StringUtils.substringAfter(parseConf.getFilePath(), CliStartup.filePath + File.separator);
            File file = new File(parseConf.getFilePath());
            long fileSize = file.length();
            String fileContent = FileUtil.readFileContent(parseConf.getFilePath());
            // split drops trailing empty strings, so a file ending in a newline is not counted one
            // line longer; empty content still counts as one line.
            int lineSize = fileContent.split("\n").length;
            //构造基本信息
            SourceInfoHolder infoHolder = new SourceInfoHolder();
            infoHolder.info.setActualFilePath(actualfilePath);
            infoHolder.info.setFilePath(filePath);
            infoHolder.info.setFileSize(fileSize);
            infoHolder.info.setFileContent(fileContent);
            infoHolder.info.setLineSize(lineSize);
            info = infoHolder.info;
            if (FileUtil.isSourceFile(parseConf.getFilePath())) {
                // Both hashes are computed from the content before it is cleared below, so this
                // step has to stay ahead of setFileContent(null).
                info.setFileHash(DigestUtils.sha1Hex(info.getFileContent()));
                info.setLineHashs(computeLineHashes(info));
            }
            //不上传
            info.setFileContent(null);
            return info;
        } catch (Exception e) {
            LOGGER.error("{} getSourceMatchResult:err:{}", parseConf.getFilePath(), e.getMessage());
            LOGGER.debug(e.getMessage(), e);
        }
        // On failure null is returned, and parseFile still passes it to collectAndCheckEnd.
        return null;
    }

    private static List<String> computeLineHashes(SourceFileInfo info) {
        List<String> lineHashs = Lists.newArrayList();
        try {
            List<String> lineContents = Lists.newArrayList();
            List<String> filteredLines = new ArrayList<>();
            FileUtil.parseBlameLines(info.getFileContent(), lineContents, filteredLines,
                    FileUtil.getExtension(info.getFilePath()));
            for (String line : filteredLines) {
                // Entries that OutputUtils.isEmpty reports as empty are copied unhashed, which
                // keeps positions aligned with the filtered lines.
                if (OutputUtils.isEmpty(line)) {
                    lineHashs.add(line);
                } else {
                    //实际使用的为sha1
                    lineHashs.add(DigestUtils.sha1Hex(line));
                }
            }
        } catch (Exception e) {
            LOGGER.error("{} getLineHashs err:{}", info.getFilePath(), e.getMessage());
            LOGGER.debug(e.getMessage(), e);
        }
        return lineHashs;
    }


    /**
     * 收集结果，尚未结束时返回true
     */
    private synchronized boolean collectAndCheckEnd(SourceFileInfo sourceFileInfo) {
        //收集结果
        holder.addFeature(sourceFileInfo);
        //是否结束
        if (!holder.isEnd()) {
            return true;
        }
        return false;
    }

    @Override
    public final void writeResult(PomParseConfig parseConf, String[] args, String feature) {
        // Writes a feature string passed in directly, through the same output call used at the end
        // of parseFile.
        OutputUtils.writeToFile(true, parseConf, feature);
    }

}
