/*
 * Unchecked exception whose single constructor takes a message and the cause, both forwarded
 * unchanged to RuntimeException.
 */
package cn.nornerio.codecheck.exception;

/**
 * 执行更新检查时发生的异常
 */
public class UpdateException extends RuntimeException {

    private static final long serialVersionUID = 7083885102923041804L;

    /**
     * 错误构造
     *
     * @param msg 错误内容
     * @param ex 异常对象
     */
    public UpdateException(String msg, Throwable ex) {
        super(msg, ex);
    }

}
