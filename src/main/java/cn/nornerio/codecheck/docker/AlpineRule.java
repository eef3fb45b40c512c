/*
 * Matches by file name alone, alpine-release or installed, in any directory, so every file named
 * installed in a layer is accepted as well.
 */
package cn.nornerio.codecheck.docker;

import cn.nornerio.codecheck.utils.FileFilterBuilder;

import java.io.File;
import java.io.FileFilter;

public final class AlpineRule extends PackageFileRule {

    public AlpineRule(String actionName) {
        super(actionName);
    }

    /**
     * alpine-release：os版本
     * installed: /lib/apk/db/installed
     */
    private final FileFilter filter = new FileFilterBuilder()
            .addNames("alpine-release", "installed")
            .build();

    @Override
    public final boolean accept(File file) {
        return filter.accept(file);
    }
}
