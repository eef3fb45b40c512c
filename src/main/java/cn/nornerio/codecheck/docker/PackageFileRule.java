/*
 * Base for file rules: each subclass decides acceptance in accept, and every rule keeps the action
 * name it was built with.
 */
package cn.nornerio.codecheck.docker;

import java.io.File;

public abstract class PackageFileRule {
    /**
     * 匹配规则命令
     */
    private String actionName;

   public PackageFileRule(String actionName){
       this.actionName = actionName;
   }

   public abstract boolean accept(File file);
}
