/*
 * Wraps a ServiceLoader over the empty UpdateTask interface. Nothing runs at construction;
 * implementations are found and instantiated lazily as updateTasks is iterated.
 */
package cn.nornerio.codecheck.update;

import java.util.ServiceLoader;

/**
 * 数据库更新任务的加载器：通过 ServiceLoader 从
 * META-INF/services/cn.nornerio.codecheck.update.DatabaseUpdater$UpdateTask 加载更新任务，
 * 遍历时实例化各任务
 */
public class DatabaseUpdater {

    /**
     * 更新任务，实现类在被遍历（实例化）时执行各自的更新
     */
    public interface UpdateTask {
    }

    /**
     * 已注册的更新任务，按需懒加载
     */
    public final Iterable<UpdateTask> updateTasks;

    /**
     * @param classLoader 加载更新任务实现类所用的类加载器
     */
    public DatabaseUpdater(ClassLoader classLoader) {
        this.updateTasks = ServiceLoader.load(UpdateTask.class, classLoader);
    }

}
