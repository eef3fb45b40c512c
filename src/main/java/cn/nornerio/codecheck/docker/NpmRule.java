/*
 * Accepts every file named package.json; LayerExtractor only writes those whose path contains
 * node_modules.
 */
package cn.nornerio.codecheck.docker;

import cn.nornerio.codecheck.utils.FileFilterBuilder;

import java.io.File;
import java.io.FileFilter;

public final class NpmRule extends PackageFileRule {

    public NpmRule(String actionName) {
        super(actionName);
    }

    private final FileFilter filter = new FileFilterBuilder()
            .addNames("package.json")
            .build();

    @Override
    public final boolean accept(File file) {
        return filter.accept(file);
    }
}
