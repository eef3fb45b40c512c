/*
 * Holds five parse settings and passes them unchanged to a new PomParseConfig on each generator()
 * call. Raw List types carry the repositories and mirrors, so their element types are not checked.
 */
package cn.nornerio.model;

import cn.nornerio.common.PomParseConfig;

import java.util.List;

/**
 * @description: pom 文件解析配置
 * @path: cn.nornerio.model.PomParseConfigGenerator
 */
public class PomParseConfigGenerator{

    private String filePath;
    private List nexusRepositories;
    private String pythonVersion;
    private List pythonMirroring;
    private String scanDepth;

    public PomParseConfigGenerator(String filePath, List nexusRepositories,
                                   String pythonVersion, List pythonMirroring, String scanDepth){
        this.filePath = filePath;
        this.nexusRepositories = nexusRepositories;
        this.pythonVersion = pythonVersion;
        this.pythonMirroring = pythonMirroring;
        this.scanDepth = scanDepth;
    }

    public PomParseConfig generator(){
        return new PomParseConfig(filePath, nexusRepositories, pythonVersion, pythonMirroring, scanDepth);
    }

    /**
     * Returns false only for paths ending in ".jar" or ".war". The match is case-sensitive, so
     * ".JAR" counts as parseable.
     */
    private boolean getParsePomValue() {
        boolean isParsePom = true;
        if (filePath.endsWith(".jar") || filePath.endsWith(".war")){
            isParsePom = false;
        }
        return isParsePom;
    }



}
