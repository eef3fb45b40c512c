package cn.nornerio.codecheck.dependency;

import cn.nornerio.codecheck.Engine;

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

    /**
     * Mode codes 1 to 4 each map to one handler. The map starts empty, so every putIfAbsent stores
     * its handler.
     */
    public DependencyHandlerRegistry(Engine engine) {
        map.putIfAbsent(1, new ScheduleHandler(engine));
        map.putIfAbsent(3, new NodeDependencyProcessor(engine));
        map.putIfAbsent(2, new JenkinsHandler(engine));
        map.putIfAbsent(4, new NodePackageHandler(engine));
    }
}
