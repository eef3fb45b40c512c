package cn.nornerio.common.rewrite.jsfilter;

import cn.nornerio.common.filter.FileLineBean;
import cn.nornerio.common.filter.FileProcessor;

import java.util.regex.Pattern;

/**
 * JS 样板行过滤：import 语句、require 引入、"use strict" 以及只有括号的行置空
 */
public class JsStatementFilter extends FileProcessor {

    private static final Pattern BOILERPLATE = Pattern.compile(
            "^(?:import\\s.*['\"][^'\"]+['\"]\\s*;?"
                    + "|(?:(?:const|let|var)\\s+[\\w${},\\s]+=\\s*)?require\\(\\s*['\"][^'\"]+['\"]\\s*\\)\\s*;?"
                    + "|['\"]use strict['\"]\\s*;?"
                    + "|[{}();\\s]+)$");

    @Override
    public void process(FileLineBean data) {
        if (data.filteredLine != null && BOILERPLATE.matcher(data.filteredLine).matches()) {
            data.filteredLine = "";
        }
    }
}
