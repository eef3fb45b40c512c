/*
 * Base for package file parsers: process() fills the public packages list, which starts empty.
 */
package cn.nornerio.codecheck.packagemanager;

import java.util.ArrayList;
import java.util.List;

public abstract class PackageParser {

    public List<PackageDependencyBuilder> packages;

    public PackageParser() {
        this.packages = new ArrayList<>();
    }

    /**
     * 解析
     */
    public abstract void process();
}
