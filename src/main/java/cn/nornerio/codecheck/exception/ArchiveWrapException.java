/*
 * Unchecked wrapper around another throwable; the message becomes the cause's toString, or null
 * when the cause is null.
 */
package cn.nornerio.codecheck.exception;

/**
 * 包装解压过程中发生的异常
 */
public class ArchiveWrapException extends RuntimeException {

    private static final long serialVersionUID = 3501630693605827405L;

    /**
     * 异常对象构造
     *
     * @param ex 异常对象
     */
    public ArchiveWrapException(Throwable ex) {
        super(ex);
    }

}
