package cn.nornerio.error;

/**
 * Checked exception that carries only a message, with no cause attached.
 */
public final class ParseException2 extends Exception {

    public ParseException2(String message) {
        super(message);
    }
}
