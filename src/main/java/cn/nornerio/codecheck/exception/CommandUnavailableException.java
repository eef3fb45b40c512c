/*
 * Unchecked wrapper around a cause; the message becomes the cause's toString, or null when no
 * cause is given.
 */
package cn.nornerio.codecheck.exception;

/**
 * 系统命令不可用异常
 */
public class CommandUnavailableException extends RuntimeException {

    private static final long serialVersionUID = 6565640547167649506L;

    /**
     * 异常对象构造
     *
     * @param ex 异常对象
     */
    public CommandUnavailableException(Throwable ex) {
        super(ex);
    }

}
