package cn.nornerio.codecheck.model;

import java.util.List;

/**
 * No constructor; packages stays null until assigned.
 */
public final class Component2 {

    public String group;
    public String name;
    public String scope;
    public List<PackageInfo> packages;
}
