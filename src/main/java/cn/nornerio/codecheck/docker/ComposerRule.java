/*
 * Accepts files named exactly installed.json, compared case-sensitively, in any directory; the
 * path in the comment below is not checked.
 */
package cn.nornerio.codecheck.docker;

import cn.nornerio.codecheck.utils.FileFilterBuilder;

import java.io.File;
import java.io.FileFilter;

import org.apache.commons.io.filefilter.NameFileFilter;

/**
 * composer-php
 *
 */
public final class ComposerRule extends PackageFileRule {

    public ComposerRule(String actionName) {
        super(actionName);
    }

    /**
     * /vendor/composer/installed.json@
     */
    private static final NameFileFilter installedJsonFilter = new NameFileFilter("installed.json");

    /**
     * Static, so one filter instance serves every ComposerRule.
     */
    private static final FileFilter filter = new FileFilterBuilder()
            .addFilters(installedJsonFilter)
            .build();

    public final boolean accept(File file) {
        return filter.accept(file);
    }

}
