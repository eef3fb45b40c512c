/*
 * Unchecked exception built from a message alone; the constructor passes it to RuntimeException
 * and sets no cause.
 */
package cn.nornerio.codecheck.exception;

/**
 * 代码检测通用异常
 */
public class CodeCheckException extends RuntimeException {

    private static final long serialVersionUID = 8073436077787560320L;

    /**
     * 错误信息构造
     *
     * @param msg 错误内容
     */
    public CodeCheckException(String msg) {
        super(msg);
    }

}
