package cn.nornerio.common.rewrite.cfilter;

import cn.nornerio.common.filter.FileLineBean;
import cn.nornerio.common.filter.FileProcessor;

import java.util.regex.Pattern;

/**
 * C/C++ 样板行过滤：#include、#import、#pragma 预处理行以及只有括号的行置空
 */
public class StatementFilter extends FileProcessor {

    private static final Pattern BOILERPLATE = Pattern.compile(
            "^(?:#\\s*(?:include|import|pragma)\\b.*|[{}();\\s]+)$");

    @Override
    public void process(FileLineBean data) {
        if (data.filteredLine != null && BOILERPLATE.matcher(data.filteredLine).matches()) {
            data.filteredLine = "";
        }
    }
}
