/*
 * Makes threads named prefix-1, prefix-2 and so on; the atomic counter starts at 1 and gives
 * distinct numbers even when several threads ask for new threads at once.
 */
package cn.nornerio.codecheck.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

final class NamedThreadFactory implements ThreadFactory {

    public NamedThreadFactory(String namePrefix) {
        this.namePrefix = namePrefix;
    }

    private String namePrefix;

    private final AtomicInteger threadCounter = new AtomicInteger(1);

    @Override
    public final Thread newThread(@NotNull Runnable task){
        return new Thread(task, namePrefix + "-" + threadCounter.getAndIncrement());
    }
}
