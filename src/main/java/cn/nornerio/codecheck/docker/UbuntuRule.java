/*
 * Accepts files named exactly available, the same test as DebianRule, so such a file passes
 * whichever of the two rules is asked.
 */
package cn.nornerio.codecheck.docker;

import cn.nornerio.codecheck.utils.FileFilterBuilder;

import java.io.File;
import java.io.FileFilter;

/**
 * Ubuntu系统过滤规则
 */
public final class UbuntuRule extends PackageFileRule {

    public UbuntuRule(String actionName) {
        super(actionName);
    }

    private static final FileFilter filter = new FileFilterBuilder()
            .addNames("available")
            .build();

    @Override
    public final boolean accept(File file) {
        return filter.accept(file);
    }
}
