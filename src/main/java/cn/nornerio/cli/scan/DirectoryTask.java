/*
 * Produces one ScanResult per file path for a plain folder scan. A single file yields itself, and
 * a folder yields every regular file found recursively beneath it. The cache is skipped because
 * shouldUseCache always answers false.
 */
package cn.nornerio.cli.scan;

import cn.nornerio.cli.tool.memory.Cache;
import cn.nornerio.fileio.OutputUtils;
import cn.nornerio.model.cli.ScanResult;
import cn.nornerio.model2.ScanParam;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.compress.utils.Lists;

/**
 * 常规文件夹
 */
public final class DirectoryTask extends ScanTask {

    @Override
    protected final void doScan(ScanParam scanParam, Cache cache) {
        String filePath = scanParam.scanPath;
        List<String> scanFiles = Lists.newArrayList();
        // 是文件
        File file;
        // A file path is kept exactly as given, while files found by walking a folder are stored
        // as absolute paths.
        if ((file = new File(filePath)).isFile()) {
            scanFiles.add(filePath);
        } else {
            //从当前目录遍历所有文件
            getScanFiles(file, scanFiles);
        }
        if (OutputUtils.isNotEmpty(scanFiles)) {
            List<ScanResult> scanResults = scanFiles.stream().map(e -> new ScanResult(e)).collect(Collectors.toList());
            results.addAll(scanResults);
        }
    }

    @Override
    protected final boolean shouldUseCache(ScanParam scanParam) {
        return false;
    }

    private void getScanFiles(File file, List<String> scanFiles) {
        File[] listFiles;
        // listFiles returns null when the folder cannot be read, so that folder contributes
        // nothing.
        if ((listFiles = file.listFiles()) == null) {
            return;
        }
        for (File listFile : listFiles) {
            if (listFile.isDirectory()) {
                getScanFiles(listFile, scanFiles);
            } else {
                scanFiles.add(listFile.getAbsolutePath());
            }
        }
    }

}
