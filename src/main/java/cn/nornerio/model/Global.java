/*
 * Ecosystem names as upper-case string constants. Some constant names differ from their values:
 * LANGUAGE_GEM holds "RUBYGEMS" and LANGUAGE_POD holds "COCOAPODS", so comparisons must use the
 * values.
 */
package cn.nornerio.model;

/**
 * @description: 全局配置信
 * @path: Global
 */
public class Global {
    // 语言类型列表
    public static final String LANGUAGE_MAVEN = "MAVEN";
    public static final String LANGUAGE_NPM = "NPM";
    public static final String LANGUAGE_COMPOSER = "COMPOSER";
    public static final String LANGUAGE_PIP = "PIP";
    public static final String LANGUAGE_CMAKE = "CMAKE";
    public static final String LANGUAGE_NUGET = "NUGET";
    public static final String LANGUAGE_GOLANG = "GOLANG";
    public static final String LANGUAGE_GEM = "RUBYGEMS";
    public static final String LANGUAGE_POD = "COCOAPODS";
    public static final String LANGUAGE_ERLANG = "ERLANG";
    public static final String LANGUAGE_R = "R";
    public static final String LANGUAGE_CARGO = "CARGO";
    public static final String LANGUAGE_PERL = "PERL";
    public static final String LANGUAGE_CLOJURE = "CLOJURE";
    public static final String LANGUAGE_LINUX = "LINUX";
}
