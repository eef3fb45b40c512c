/*
 * Unchecked exception carrying only a message, usable only within this package.
 */
package cn.nornerio.common.dependency.naming;

/**
 * 验证异常
 */
class ValidationException extends RuntimeException {
    private static final long serialVersionUID = 2045474478691037663L;

    ValidationException(String msg) {
        super(msg);
    }
}
