/*
 * Accepts files named METADATA or PKG-INFO, plus files with the whl, egg or zip extension, so
 * every zip archive in a layer passes as well.
 */
package cn.nornerio.codecheck.docker;

import cn.nornerio.codecheck.utils.FileFilterBuilder;

import java.io.File;
import java.io.FileFilter;

import org.apache.commons.io.filefilter.NameFileFilter;

/**
 * ====================pip-python==========================
 * site-packages：
 * EGG-INFO/PKG-INFO@
 * whl归档文件
 * /../site-packages/. dist-info/METADATA@
 * zip归档文件
 */
public final class PipRule extends PackageFileRule {

    public PipRule(String actionName) {
        super(actionName);
    }

    /**
     * 过滤文件后缀
     */
    private static final String[] archiveExtensions = {"whl", "egg", "zip"};

    /**
     * 过滤文件名
     */
    private static final NameFileFilter metadataFilter = new NameFileFilter("METADATA");
    /**
     * Both name filters compare the exact, case-sensitive file name in any directory, not only
     * inside dist-info or EGG-INFO directories.
     */
    private static final NameFileFilter pkgInfoFilter = new NameFileFilter("PKG-INFO");

    /**
     * 附加过滤器
     */
    private static final FileFilter filter = new FileFilterBuilder()
            .addFilters(metadataFilter, pkgInfoFilter)
            .addExtensions(archiveExtensions)
            .build();


    @Override
    public final boolean accept(File file) {
        return filter.accept(file);
    }

}
