/*
 * Unchecked exception that gathers several throwables into one, with a flag telling whether any of
 * them was fatal.
 */
package cn.nornerio.codecheck.exception;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 分析过程中收集到的一组异常
 */
public class ExceptionCollection extends RuntimeException {

    private static final long serialVersionUID = 2867361049317402541L;

    /**
     * 是否包含致命错误
     */
    public boolean fatal;

    /**
     * 收集到的异常列表
     */
    public final List<Throwable> exceptions = new ArrayList<>();

    /**
     * 异常集合构造
     *
     * @param exceptions 收集到的异常
     * @param fatal 是否包含致命错误
     */
    public ExceptionCollection(Collection<? extends Throwable> exceptions, boolean fatal) {
        // A null collection counts as zero, and three entries give a message reporting 3.
        super(String.format("分析过程中发生%d个异常", exceptions == null ? 0 : exceptions.size()));
        if (exceptions != null) {
            // The throwables are copied into a new list, so later changes to the passed collection
            // do not show here.
            this.exceptions.addAll(exceptions);
        }
        this.fatal = fatal;
    }

}
