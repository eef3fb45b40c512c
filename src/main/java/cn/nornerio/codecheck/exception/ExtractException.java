/*
 * Unchecked exception built from a message alone or from a message and a cause. Both are forwarded
 * unchanged to RuntimeException, so getCause is null for the first form.
 */
package cn.nornerio.codecheck.exception;

/**
 * 从存档中提取文件时发生的异常
 */
public class ExtractException extends RuntimeException {

    private static final long serialVersionUID = 258092847045414605L;

    /**
     * 错误信息构造
     *
     * @param msg 错误内容
     */
    public ExtractException(String msg) {
        super(msg);
    }

    /**
     * 错误构造
     *
     * @param msg 错误内容
     * @param ex 异常对象
     */
    public ExtractException(String msg, Throwable ex) {
        super(msg, ex);
    }

}
