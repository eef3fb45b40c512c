/*
 * Unchecked exception taking a message and cause, with a public fatal flag that starts true and
 * can be cleared by whoever throws it.
 */
package cn.nornerio.codecheck.exception;

/**
 * 分析器初始化异常
 */
public class InitException extends RuntimeException {

    private static final long serialVersionUID = 4188314503046410457L;

    /**
     * 是否为致命错误；致命时分析器会被关闭并跳过执行，默认为致命
     */
    public boolean fatal = true;

    /**
     * 错误构造
     *
     * @param msg 错误内容
     * @param ex 异常对象
     */
    public InitException(String msg, Throwable ex) {
        super(msg, ex);
    }

}
