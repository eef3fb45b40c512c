/*
 * Builds a lookup from the PomParseConfig parse-mode codes to the NodeDependencyHandler for each
 * mode. All four handlers share the Engine passed in.
 */
package cn.nornerio.codecheck.dependency;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.common.PomParseConfig;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 *  注册dependency handler
 */
public final class DependencyHandlerRegistry {
    /**
     * 具体handler与执行模式的映射
     */
    public Map<Integer, NodeDependencyHandler> map = Maps.newHashMap();

    public DependencyHandlerRegistry(Engine engine) {
        // putIfAbsent keeps the first handler if two mode constants share a value. The map is
        // public and mutable, so entries can be replaced after construction.
        map.putIfAbsent(PomParseConfig.PORTAL_PARSE, new ScheduleHandler(engine));
        map.putIfAbsent(PomParseConfig.PLUGIN_PARSE, new NodeDependencyProcessor(engine));
        map.putIfAbsent(PomParseConfig.JENKINS_PARSE, new JenkinsHandler(engine));
        map.putIfAbsent(PomParseConfig.CLi_PARSE, new NodePackageHandler(engine));
    }
}
