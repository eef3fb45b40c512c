package cn.nornerio.common.rewrite.javafilter;

import cn.nornerio.common.filter.FileLineBean;
import cn.nornerio.common.filter.FileProcessor;

import java.util.regex.Pattern;

/**
 * Java 样板行过滤：package、import 语句以及只有括号的行置空
 */
public class JavaStatementFilter extends FileProcessor {

    private static final Pattern BOILERPLATE = Pattern.compile(
            "^(?:(?:package|import(?:\\s+static)?)\\s+[\\w.$*\\s]+;?|[{}();\\s]+)$");

    @Override
    public void process(FileLineBean data) {
        if (data.filteredLine != null && BOILERPLATE.matcher(data.filteredLine).matches()) {
            data.filteredLine = "";
        }
    }
}
