/*
 * Unchecked exception made from a message alone or a message plus cause. Both constructors forward
 * to RuntimeException unchanged, so getCause is null for the first.
 */
package cn.nornerio.codecheck.exception;

/**
 * 生成报告时发生的异常
 */
public class ReportException extends RuntimeException {

    private static final long serialVersionUID = 7559671235719589202L;

    /**
     * 错误信息构造
     *
     * @param msg 错误内容
     */
    public ReportException(String msg) {
        super(msg);
    }

    /**
     * 错误构造
     *
     * @param msg 错误内容
     * @param ex 异常对象
     */
    public ReportException(String msg, Throwable ex) {
        super(msg, ex);
    }

}
