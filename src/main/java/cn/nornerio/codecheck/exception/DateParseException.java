/*
 * Unchecked exception whose only constructor needs both a message and the underlying cause,
 * forwarded to RuntimeException.
 */
package cn.nornerio.codecheck.exception;

/**
 * 日期时间解析异常
 */
public class DateParseException extends RuntimeException {

    private static final long serialVersionUID = 5581407794407684823L;

    /**
     * 错误构造
     *
     * @param msg 错误内容
     * @param ex 异常对象
     */
    public DateParseException(String msg, Throwable ex) {
        super(msg, ex);
    }

}
