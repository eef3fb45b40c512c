// Small stand-in written for this project for the library fr.dutra.tools.maven.deptree.core, which is not served here.
package fr.dutra.tools.maven.deptree.core;

import java.io.Reader;

/**
 * Reads a dependency tree and returns its root.
 */
public interface Parser {

    Node parse(Reader reader) throws ParseException;
}
