/*
 * Accepts files whose extension is .jar, using a filter built from the public extension field,
 * which callers can read to learn the suffix this rule uses.
 */
package cn.nornerio.codecheck.docker;

import cn.nornerio.codecheck.utils.FileFilterBuilder;

import java.io.File;
import java.io.FileFilter;

/**
 * ===========================过滤文件生成规则的实现===============================
 */
public final class JarRule extends PackageFileRule {

    public JarRule(String actionName) {
        super(actionName);
    }

    public final String extension = ".jar";

    private final FileFilter filter = new FileFilterBuilder()
            .addExtensions(extension)
            .build();

    @Override
    public final boolean accept(File file) {
        return filter.accept(file);
    }

}
