package cn.nornerio.common.rewrite.javafilter;

import cn.nornerio.common.filter.FileLineBean;
import cn.nornerio.common.filter.FileProcessor;

import org.apache.commons.lang3.StringUtils;

/**
 * 去除行首尾空白，空白行变为空串（即跳过该行）
 */
public class WhitespaceFilter extends FileProcessor {

    @Override
    public void process(FileLineBean data) {
        data.filteredLine = StringUtils.strip(data.filteredLine);
    }
}
