/*
 * Plain name and version pair; the no-argument constructor leaves both fields null for later
 * assignment.
 */
package cn.nornerio.codecheck.model;

public final class PackageInfo {

    public String name;
    public String version;

    public PackageInfo() {
    }

    public PackageInfo(String name, String version) {
        this.name = name;
        this.version = version;
    }
}
