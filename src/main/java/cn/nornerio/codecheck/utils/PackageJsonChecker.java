/*
 * Decides whether a package.json describes a C library package. It looks for a top-level key
 * development, src or repo, or for a dependency name whose text after the first dot is h, hpp or
 * c. A missing or unreadable file, or an IOException while reading, is logged and gives false.
 */
package cn.nornerio.codecheck.utils;

import cn.nornerio.codecheck.exception.AnalysisException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 完成对package.json文件的检测
 */
public class PackageJsonChecker {

    private static final Logger LOGGER = LoggerFactory.getLogger(PackageJsonChecker.class);
    private static List<String> sourceExtensions = Lists.newArrayList("h","hpp","c");

    /**
     * 作用：判断package.json文件是否含有development、src、repo字段或以C/C++源文件为依赖
     * @param file
     * @return
     */
    public static boolean isClibPackageJson(File file){
        // The check is turned into an AnalysisException so that the same catch block logs the path
        // and returns false.
        boolean isFileValid = file.exists() && file.isFile() && file.canRead();
        try {
            if (!isFileValid) {
                throw new AnalysisException(String.format("文件：%s不存在或者不可解析",file.getPath()));
            }
            JSONObject jsonObject;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
                // The InputStreamReader has no charset argument, so the file is decoded with the
                // platform default charset.
                jsonObject = JSON.parseObject(IOUtils.toString(reader));
            }
            if (jsonObject.containsKey("development")) return true;
            if (jsonObject.containsKey("src")) return true;
            if (jsonObject.containsKey("repo")) return true;
            JSONObject dependenciesObject = jsonObject.getJSONObject("dependencies");
            if (dependenciesObject != null){
                for (Map.Entry<String,Object> entry : dependenciesObject.entrySet()){
                    // Only the text after the first dot counts, so "foo.c" matches but "foo.tar.c"
                    // gives "tar.c" and does not; a name without a dot gives an empty suffix that
                    // never matches.
                    String suffix = StringUtils.substringAfter(entry.getKey(),".");
                    if (sourceExtensions.contains(suffix)) return true;
                }
            }
            return false;
        } catch (AnalysisException|IOException e) {
            LOGGER.error("在判断当前package.json文件的来源时出错，{}",file.getAbsolutePath());
            return false;
        }
    }
}
