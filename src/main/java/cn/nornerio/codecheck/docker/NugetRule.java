/*
 * Accepts files with the .dll extension; the suffix alone decides, so every .dll in a layer
 * passes, whatever it contains.
 */
package cn.nornerio.codecheck.docker;

import cn.nornerio.codecheck.utils.FileFilterBuilder;

import java.io.File;
import java.io.FileFilter;

/**
 * nuget-dotnet
 */
public final class NugetRule extends PackageFileRule {

    public NugetRule(String actionName) {
        super(actionName);
    }

    public final String extension = ".dll";

    private final FileFilter filter = new FileFilterBuilder()
            .addExtensions(extension)
            .build();

    @Override
    public final boolean accept(File file) {
        return filter.accept(file);
    }
}
