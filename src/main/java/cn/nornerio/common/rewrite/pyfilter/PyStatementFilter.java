package cn.nornerio.common.rewrite.pyfilter;

import cn.nornerio.common.filter.FileLineBean;
import cn.nornerio.common.filter.FileProcessor;

import java.util.regex.Pattern;

/**
 * Python 样板行过滤：import 和 from ... import 语句置空
 */
public class PyStatementFilter extends FileProcessor {

    private static final Pattern BOILERPLATE = Pattern.compile(
            "^(?:import\\s+[\\w.]+(?:\\s+as\\s+\\w+)?(?:\\s*,\\s*[\\w.]+(?:\\s+as\\s+\\w+)?)*"
                    + "|from\\s+[\\w.]+\\s+import\\s+.+)\\s*;?$");

    @Override
    public void process(FileLineBean data) {
        if (data.filteredLine != null && BOILERPLATE.matcher(data.filteredLine).matches()) {
            data.filteredLine = "";
        }
    }
}
