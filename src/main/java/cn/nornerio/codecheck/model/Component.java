/*
 * Mutable holder of a Go version, name, file path and package list, all as public fields.
 */
package cn.nornerio.codecheck.model;

import java.util.List;

/**
 * No constructor; packages stays null until assigned.
 */
public final class Component {

    public String goVersion;
    public String name;
    public String filePath;
    public List<PackageInfo> packages;
}
