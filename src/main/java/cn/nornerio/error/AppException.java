/*
 * Checked exception that carries only a message, passed unchanged to Exception.
 */
package cn.nornerio.error;

public final class AppException extends Exception {

    public AppException(String message) {
        super(message);
    }
}
