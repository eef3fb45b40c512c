/*
 * Unchecked exception that always takes a message together with its cause, both passed straight to
 * RuntimeException.
 */
package cn.nornerio.codecheck.exception;

/**
 * 下载文件时发生的异常
 */
public class DownloadException extends RuntimeException {

    private static final long serialVersionUID = 2906351219169253942L;

    /**
     * 错误构造
     *
     * @param msg 错误内容
     * @param ex 异常对象
     */
    public DownloadException(String msg, Throwable ex) {
        super(msg, ex);
    }

}
