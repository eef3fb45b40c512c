/*
 * Gates work on physical memory use. The memoryThreshold property is injected once into a static
 * percentage, and static checks compare the machine's used-memory percentage against it. While
 * usage is too high they poll and wait, and at the end they throw InsufficientMemoryException. A
 * threshold of 0 turns the check off, so defaultCheckMemory returns at once until Spring calls the
 * setter with a nonzero number. The static field is shared by every caller in the JVM.
 */
package cn.nornerio.common.utils;

import cn.nornerio.common.exception.InsufficientMemoryException;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 内存工具类
 */
@Component
public class MemoryUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(MemoryUtil.class);
    private static final int KB = 1024;
    private static final int MB = 1024 * 1024;
    /**
     * Shared percentage limit, where 0 means no check; only setMemoryThreshold writes it.
     */
    private static int memoryThresholdInt = 0;

    @Value("${memoryThreshold}")
    public void setMemoryThreshold(String memoryThreshold) {
        // This local shadows the static field. A value that fails to parse, or "0", leaves the
        // static field unchanged, so an earlier nonzero threshold stays in force.
        int memoryThresholdInt = 0;
        try {
            memoryThresholdInt = Integer.parseInt(memoryThreshold);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        if (memoryThresholdInt != 0) {
            MemoryUtil.memoryThresholdInt = memoryThresholdInt;
        }
    }

    /**
     * 检查系统内存是否满足需求，不满足时每次等待1秒后重试，超过重试次数后抛出异常
     *
     * @throws InsufficientMemoryException 内存不足异常
     */
    public static void defaultCheckMemory() throws InsufficientMemoryException {
        checkSystemMemory(memoryThresholdInt);
    }

    /**
     * 检查系统内存是否满足需求，不满足时每次等待1秒后重试，超过重试次数后抛出异常
     *
     * @throws InsufficientMemoryException 内存不足异常
     */
    public static void checkSystemMemory(int threshold) throws InsufficientMemoryException {
        if (threshold == 0) {
            return;
        }
        //系统内存检查循环尝试次数
        int tryCount = 0;
        OperatingSystemMXBean mxBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        long free = mxBean.getFreePhysicalMemorySize();
        long total = mxBean.getTotalPhysicalMemorySize();
        long used = total - free;
        // Integer percentage that truncates: 6 GB used of 8 GB gives 600/8 = 75, and 75.9% also
        // becomes 75, which passes a threshold of 75.
        long usedRate = used * 100 / total;
        // Each pass re-reads memory and then parks one second. tryCount runs 0 to 6, so the
        // seventh pass still over the threshold throws, after about six seconds of waiting.
        while (usedRate > threshold) {
            free = mxBean.getFreePhysicalMemorySize();
            total = mxBean.getTotalPhysicalMemorySize();
            used = total - free;
            usedRate = used * 100 / total;
            LockSupport.parkNanos(TimeUnit.SECONDS.toNanos(1));
            // The exception reports the figures read before this pass's one-second park, not after
            // it.
            if (tryCount > 5) {
                throw new InsufficientMemoryException(String.format("系统内存不足，总内存:%sMB,可用内存：%sMB，已使用内存：%sMB，内存使用率：%s%%，系统设定的阈值：%s%%",
                        total / MB, free / MB, used / MB, usedRate, threshold));
            }
            tryCount ++;
        }
        // Reached only once usage is at or below the threshold; logs the last sample taken.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("当前系统状态-totalPhysicalMemory：{}MB，freePhysicalMemory：{}MB，usedPhysicalMemory：{}MB，usedRate：{}%", total / MB, free / MB, used / MB, usedRate);
        }
    }

    /**
     * Prints the same usage figures once to standard out, with no threshold check, when this class
     * is run directly.
     */
    public static void main(String[] args) {
        OperatingSystemMXBean mxBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        long free = mxBean.getFreePhysicalMemorySize();
        long total = mxBean.getTotalPhysicalMemorySize();
        long used = total - free;
        long usedRate = used * 100 / total;
        System.out.printf("当前系统状态-totalPhysicalMemory：%sMB，freePhysicalMemory：%sMB，usedPhysicalMemory：%sMB，usedRate：%s%%", total / MB, free / MB, used / MB, usedRate);
    }
}
