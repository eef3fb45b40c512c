package cn.nornerio.common.exception;

/**
 * 内存不足异常
 */
public class InsufficientMemoryException extends RuntimeException {

    private static final long serialVersionUID = -3871846511250612107L;

    /**
     * 错误信息构造
     *
     * @param msg 错误内容
     */
    public InsufficientMemoryException(String msg) {
        super(msg);
    }
}
