package cn.nornerio.codecheck.core.index;

import javax.annotation.concurrent.ThreadSafe;

/**
 * 索引异常
 */
@ThreadSafe
public final class IndexException extends Exception {
    /**
     * 创建空内容异常构造器
     */
    public IndexException() {
    }

    /**
     * 根据异常创建
     *
     * @param throwable 异常
     */
    public IndexException(Throwable throwable) {
        super(throwable);
    }

    /**
     * 根据异常创建,可传入异常提示
     *
     * @param msg       异常提示
     * @param throwable 异常
     */
    public IndexException(String msg, Throwable throwable) {
        super(msg, throwable);
    }
}
