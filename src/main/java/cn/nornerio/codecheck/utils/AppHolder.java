/*
 * Bundles an application's name, a NodeDependencyHandler context and a schedule delegate; each
 * instance creates its own AppScheduleDelegate and never shares it.
 */
package cn.nornerio.codecheck.utils;

import cn.nornerio.codecheck.analyzer.AppScheduleDelegate;
import cn.nornerio.codecheck.dependency.NodeDependencyHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppHolder {
    public static final Logger LOGGER = LoggerFactory.getLogger(AppHolder.class);
    public NodeDependencyHandler context;
    public String appName;
    public AppScheduleDelegate scheduleDelegate;


    public AppHolder(String appName,NodeDependencyHandler context ) {
        this.appName = appName;
        this.scheduleDelegate = new AppScheduleDelegate();
        this.context=context;
    }

    /**
     * Leaves appName and context null; only the delegate is set.
     */
    public AppHolder() {
        this.scheduleDelegate = new AppScheduleDelegate();
    }

}
