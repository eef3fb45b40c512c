// Small stand-in written for this project for the library fr.dutra.tools.maven.deptree.core, which is not served here.
package fr.dutra.tools.maven.deptree.core;

/**
 * Thrown when a dependency tree cannot be read or understood.
 */
public class ParseException extends Exception {

    private static final long serialVersionUID = 1L;

    public ParseException(String message) {
        super(message);
    }

    public ParseException(Throwable cause) {
        super(cause);
    }
}
