/*
 * Accepts files named exactly available, whatever their directory; UbuntuRule builds the identical
 * filter, so any file this rule accepts is accepted by that one too.
 */
package cn.nornerio.codecheck.docker;

import cn.nornerio.codecheck.utils.FileFilterBuilder;

import java.io.File;
import java.io.FileFilter;

public final class DebianRule extends PackageFileRule {

    public DebianRule(String actionName) {
        super(actionName);
    }

    private static final FileFilter filter = new FileFilterBuilder()
            .addNames("available")
            .build();

    public final boolean accept(File file) {
        return filter.accept(file);
    }


}
