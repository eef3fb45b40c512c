package cn.nornerio.common.exception;

import java.io.IOException;

/**
 * 无效设置异常
 */
public class InvalidSettingException extends IOException {
    /**
     * As an IOException this is a checked exception, and any existing handler for IOException also
     * catches it.
     */
    private static final long serialVersionUID = 5189805248759495398L;

    /**
     * 空参构造
     */
    public InvalidSettingException() {
    }

    /**
     * 一个字符串参数的构造函数
     * @param msg 错误信息
     */
    public InvalidSettingException(String msg) {
        super(msg);
    }

    /**
     * 参数是一个Throwable类型的构造函数
     * @param ex 异常对象
     */
    public InvalidSettingException(Throwable ex) {
        super(ex);
    }

    /**
     * 错误信息和异常对象的构造函数
     * @param msg 错误信息
     * @param ex 异常对象
     */
    public InvalidSettingException(String msg, Throwable ex) {
        super(msg, ex);
    }
}
