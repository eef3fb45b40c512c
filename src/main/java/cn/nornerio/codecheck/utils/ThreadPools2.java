package cn.nornerio.codecheck.utils;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ThreadPools2 {

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    // 队列已满时最多等待 30 秒再放入队列，仍已满则拒绝
    private static final RejectedExecutionHandler REJECT_HANDLER = (r, executor) -> {
        try {
            if (!executor.getQueue().offer(r, 30, TimeUnit.SECONDS)) {
                throw new RejectedExecutionException("等待30秒后队列仍已满");
            }

        } catch (InterruptedException e) {
            throw new RejectedExecutionException("中断等待BrokerService.worker");
        }
    };

    /**
     * 网络请求线程池
     */
    private static final ThreadPoolExecutor netRequestExecutor;

    static {
        netRequestExecutor = new ThreadPoolExecutor(
                CPU_COUNT * 2,
                CPU_COUNT * 2,
                10L,
                TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(20000),
                new ThreadFactoryBuilder()
                        .setNameFormat("NET_REQUEST_THREAD")
                        .build(),
                REJECT_HANDLER);
    }

    public static synchronized ThreadPoolExecutor getOtherExecutor() {
        return otherExecutor;
    }

    /**
     * 其他任务线程池
     */
    private static final ThreadPoolExecutor otherExecutor;

    static {
        otherExecutor = new ThreadPoolExecutor(
                CPU_COUNT + 1,
                CPU_COUNT + 1,
                10L,
                TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(1000),
                new ThreadFactoryBuilder()
                        .setNameFormat("OTHER_THREAD")
                        .build(),
                REJECT_HANDLER);
    }


}
