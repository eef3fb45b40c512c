/*
 * Checked exception that carries only a message, passed unchanged to Exception.
 */
package cn.nornerio.error;

public final class RequestException extends Exception {

    public RequestException(String message) {
        super(message);
    }
}
