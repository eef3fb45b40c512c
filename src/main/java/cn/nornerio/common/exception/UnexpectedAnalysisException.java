package cn.nornerio.common.exception;

/**
 * 未知分析异常
 */
public class UnexpectedAnalysisException extends RuntimeException {

    private static final long serialVersionUID = 3945330328671989374L;

    /**
     * 异常对象构造
     *
     * @param ex 异常对象
     */
    public UnexpectedAnalysisException(Throwable ex) {
        // This is unchecked, so it can carry a checked cause out of methods that do not declare
        // it. The message becomes the cause's toString.
        super(ex);
    }

    /**
     * 错误信息构造
     *
     * @param msg 错误内容
     */
    public UnexpectedAnalysisException(String msg) {
        super(msg);
    }

    /**
     * 错误构造
     *
     * @param msg 错误内容
     * @param ex 异常对象
     */
    public UnexpectedAnalysisException(String msg, Throwable ex) {
        super(msg,ex);
    }

}
