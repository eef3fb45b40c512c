/*
 * Unchecked exception carrying a message, a message with its cause, or only a cause. Each
 * constructor hands its arguments unchanged to RuntimeException, so callers need not declare it.
 */
package cn.nornerio.codecheck.exception;

/**
 * 分析依赖时发生的异常
 */
public class AnalysisException extends RuntimeException {

    private static final long serialVersionUID = 7653507098585928485L;

    /**
     * 错误信息构造
     *
     * @param msg 错误内容
     */
    public AnalysisException(String msg) {
        super(msg);
    }

    /**
     * 错误构造
     *
     * @param msg 错误内容
     * @param ex 异常对象
     */
    public AnalysisException(String msg, Throwable ex) {
        super(msg, ex);
    }

    /**
     * 异常对象构造
     *
     * @param ex 异常对象
     */
    public AnalysisException(Throwable ex) {
        super(ex);
    }

}
