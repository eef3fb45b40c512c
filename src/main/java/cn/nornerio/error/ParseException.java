/*
 * Shares its simple name with HttpCore's ParseException, so imports must choose the right package.
 */
package cn.nornerio.error;

/**
 * Checked exception that carries only a message, with no cause attached.
 */
public final class ParseException extends Exception {

    public ParseException(String message) {
        super(message);
    }
}
