/*
 * Unchecked exception built from a message alone or from a message plus its cause. Both
 * constructors forward the arguments unchanged to RuntimeException, which keeps the cause for
 * stack traces.
 */
package cn.nornerio.codecheck.exception;

/**
 * 读取CPE数据时发生的异常
 */
public class CpeDataException extends RuntimeException {

    private static final long serialVersionUID = 3471902816696921513L;

    /**
     * 错误信息构造
     *
     * @param msg 错误内容
     */
    public CpeDataException(String msg) {
        super(msg);
    }

    /**
     * 错误构造
     *
     * @param msg 错误内容
     * @param ex 异常对象
     */
    public CpeDataException(String msg, Throwable ex) {
        super(msg, ex);
    }

}
