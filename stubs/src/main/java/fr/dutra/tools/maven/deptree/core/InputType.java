// Small stand-in written for this project for the library fr.dutra.tools.maven.deptree.core, which is not served here.
package fr.dutra.tools.maven.deptree.core;

/**
 * The tree formats that can be parsed.
 */
public enum InputType {

    /**
     * The text written by {@code mvn dependency:tree -DoutputFile=...}.
     */
    TEXT {
        @Override
        public Parser newParser() {
            return new TextParser();
        }
    };

    /**
     * @return a new parser for this format; parsers keep state, so use one per tree
     */
    public abstract Parser newParser();
}
