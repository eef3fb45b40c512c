/*
 * Hands out shared thread pools for the application's kinds of work. Each pool is fixed-size, and
 * when its queue is full the submitting thread waits through one shared rejection handler. Four
 * pools are built lazily by getters using double-checked locking on the class lock and are sized
 * from getCoreNum. The network-request and other-task pools are built in static blocks, with sizes
 * tied to the processor count.
 */
package cn.nornerio.codecheck.utils;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 统一管理线程池配置类
 */
@Component
public class ThreadPools {

    private static final Logger LOGGER = LoggerFactory.getLogger(ThreadPools.class);

    /**
     * Text read by getCoreNum as the thread count; null, non-numeric or zero text falls back to
     * defaultCoreNum.
     */
    private static String coreNumConfig;

    /**
     * These pools are created lazily on first request; the network request and other-task pools
     * at the end are built with the class. The volatile field lets the double-checked null test
     * in the getters see a fully built executor.
     */
    private static volatile ThreadPoolExecutor downloaderExecutor = null;

    private static volatile ThreadPoolExecutor mavenArtifactExecutor = null;

    private static volatile ThreadPoolExecutor spareExecutor = null;

    private static volatile ThreadPoolExecutor javaAnalyzerExecutor = null;

    private static volatile ThreadPoolExecutor extraExecutor = null;

    private static volatile ThreadPoolExecutor processExecutor = null;

    /**
     * Ten threads per available processor: with 8 processors this is 80, giving the downloader
     * pool 240 threads and the other lazy pools 81 each.
     */
    private static final int defaultCoreNum =  Runtime.getRuntime().availableProcessors() * 10;

    /**
     * This runs in the submitting thread when a pool's queue is full. It waits up to 30 seconds
     * for space instead of rejecting at once. A queue still full after that, or an interrupt
     * during the wait, reaches the submitter as RejectedExecutionException.
     */
    private static final RejectedExecutionHandler blockingRejectionHandler = (runnable, executor) -> {
        try {
            // Offering straight to the queue blocks the caller, so producers slow to the pool's
            // pace; the task is only queued, and it runs once a worker frees up.
            if (!executor.getQueue().offer(runnable, 30, TimeUnit.SECONDS)) {
                throw new RejectedExecutionException("等待30秒后队列仍已满");
            }
        } catch (InterruptedException e) {
            throw new RejectedExecutionException("中断等待BrokerService.worker");
        }
    };

    /**
     * Core and maximum sizes are equal, so the pool never grows past its core and the 10 ms
     * keep-alive never retires a thread; the deque holds up to 20000 waiting tasks before the
     * blocking handler takes over.
     */
    public static ThreadPoolExecutor getDownloaderExecutor() {
        if (downloaderExecutor == null) {
            synchronized (ThreadPools.class) {
                if (downloaderExecutor == null) {
                    downloaderExecutor = new ThreadPoolExecutor(getCoreNum() * 3, getCoreNum() * 3,
                            10, TimeUnit.MILLISECONDS, new LinkedBlockingDeque<>(20000),
                            new NamedThreadFactory("downloaderThread"), blockingRejectionHandler);
                }
            }
        }
        return downloaderExecutor;
    }


    @Deprecated
    public static ThreadPoolExecutor getMavenArtifactExecutor() {
        if (mavenArtifactExecutor == null) {
            synchronized (ThreadPools.class) {
                if (mavenArtifactExecutor == null) {
                    mavenArtifactExecutor = new ThreadPoolExecutor(getCoreNum() + 1, getCoreNum() + 1,
                            10, TimeUnit.MILLISECONDS, new LinkedBlockingDeque<>(20000),
                            new NamedThreadFactory("MavenArtifact"), blockingRejectionHandler);
                }
            }
        }
        return mavenArtifactExecutor;
    }

    public static ThreadPoolExecutor getJavaAnalyzerExecutor() {
        if (javaAnalyzerExecutor == null) {
            synchronized (ThreadPools.class) {
                if (javaAnalyzerExecutor == null) {
                    javaAnalyzerExecutor = new ThreadPoolExecutor(getCoreNum() + 1, getCoreNum() + 1,
                            10, TimeUnit.MILLISECONDS, new LinkedBlockingDeque<>(20000),
                            new NamedThreadFactory("javaAnalyzer"), blockingRejectionHandler);
                }
            }
        }
        return javaAnalyzerExecutor;
    }


    public static ThreadPoolExecutor getProcessExecutor() {
        if (processExecutor == null) {
            synchronized (ThreadPools.class) {
                if (processExecutor == null) {
                    processExecutor = new ThreadPoolExecutor(getCoreNum() + 1, getCoreNum() + 1,
                            10, TimeUnit.MILLISECONDS, new LinkedBlockingDeque<>(20000),
                            new NamedThreadFactory("processThread"), blockingRejectionHandler);
                }
            }
        }
        return processExecutor;
    }

    /**
     * A parse failure leaves i at 0, and 0 from either source picks defaultCoreNum: "12" gives 12,
     * while null or "abc" gives the default.
     */
    private static int getCoreNum() {
        int i = 0;
        try {
            i = Integer.parseInt(coreNumConfig);
        } catch (NumberFormatException e) {
            LOGGER.debug("配置文件coreNum 获取失败，使用默认值{}", defaultCoreNum);
        }
        if (i != 0) {
            return i;
        }
        return defaultCoreNum;
    }

    /**
     * The plain processor count, used by the eagerly built pools below; it must stay declared
     * above the static blocks so it is set before they run.
     */
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

    /**
     * 网络请求线程池
     */
    private static final ThreadPoolExecutor netRequestExecutor;

    static {
        // Sized at twice the processor count, 16 threads on 8 processors, with a bounded array
        // queue of 20000; the name format has no counter, so every thread gets the same name.
        netRequestExecutor = new ThreadPoolExecutor(
                CPU_COUNT * 2,
                CPU_COUNT * 2,
                10L,
                TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(20000),
                new ThreadFactoryBuilder()
                        .setNameFormat("NET_REQUEST_THREAD")
                        .build(),
                blockingRejectionHandler);
    }

    /**
     * Returns the pool built during class initialization, so it is never null here.
     */
    public static synchronized ThreadPoolExecutor getOtherExecutor() {
        return otherExecutor;
    }

    /**
     * 其他任务线程池
     */
    private static final ThreadPoolExecutor otherExecutor;

    static {
        // One thread more than the processor count, 9 on 8 processors, with a smaller queue of
        // 1000, so the blocking handler engages sooner than in the other pools.
        otherExecutor = new ThreadPoolExecutor(
                CPU_COUNT + 1,
                CPU_COUNT + 1,
                10L,
                TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(1000),
                new ThreadFactoryBuilder()
                        .setNameFormat("OTHER_THREAD")
                        .build(),
                blockingRejectionHandler);
    }
}
