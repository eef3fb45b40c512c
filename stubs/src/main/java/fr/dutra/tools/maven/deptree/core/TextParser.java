// Small stand-in written for this project for the library fr.dutra.tools.maven.deptree.core, which is not served here.
package fr.dutra.tools.maven.deptree.core;

import java.io.IOException;
import java.io.Reader;

/**
 * Parses the text written by {@code mvn dependency:tree -DoutputFile=...}:
 * <pre>
 * com.example:app:jar:1.0
 * +- org.foo:bar:jar:2.1:compile
 * |  \- org.foo:baz:jar:tests:2.1:test (optional)
 * \- (org.foo:qux:jar:1.0:compile - omitted for conflict with 1.1)
 * </pre>
 * The root is {@code g:a:packaging:version} (or {@code g:a:packaging:classifier:version}); each
 * child is {@code g:a:type:version:scope} or {@code g:a:type:classifier:version:scope}, behind a
 * prefix of three characters per level. Only the first tree of the text is read; it ends at the
 * first blank line or at the next line without prefix.
 */
public class TextParser extends AbstractLineBasedParser {

    private static final int INDENT = 3;

    @Override
    public Node parse(Reader reader) throws ParseException {
        try {
            lines = splitLines(reader);
        } catch (IOException e) {
            throw new ParseException(e);
        }
        lineIndex = 0;
        while (lineIndex < lines.size() && lines.get(lineIndex).trim().isEmpty()) {
            lineIndex++;
        }
        if (lineIndex >= lines.size()) {
            throw new ParseException("The dependency tree is empty");
        }
        return readNode(0);
    }

    /**
     * Reads the entry at lineIndex and then every following line deeper than it, leaving
     * lineIndex on the first line that is not part of this subtree.
     */
    private Node readNode(int level) throws ParseException {
        Node node = parseEntry(extractActiveProjectArtifact(), level == 0);
        lineIndex++;
        while (lineIndex < lines.size()) {
            String line = lines.get(lineIndex);
            if (line.trim().isEmpty()) {
                break;
            }
            int childLevel = prefixLength(line) / INDENT;
            if (childLevel <= level) {
                break;
            }
            node.addChildNode(readNode(childLevel));
        }
        return node;
    }

    private Node parseEntry(String text, boolean root) throws ParseException {
        String coordinates = text.trim();
        String description = null;
        boolean omitted = false;
        // "(g:a:jar:1.0:compile - omitted for duplicate)": verbose output wraps omitted entries
        if (coordinates.startsWith("(") && coordinates.endsWith(")")) {
            coordinates = coordinates.substring(1, coordinates.length() - 1).trim();
            omitted = true;
        }
        int dash = coordinates.indexOf(" - ");
        if (dash >= 0) {
            description = coordinates.substring(dash + 3).trim();
            coordinates = coordinates.substring(0, dash).trim();
        }
        // "g:a:jar:1.0:compile (optional)", "(version managed from 0.9)", ...
        int paren = coordinates.indexOf(" (");
        if (paren >= 0) {
            String note = coordinates.substring(paren + 1).trim();
            coordinates = coordinates.substring(0, paren).trim();
            if (note.startsWith("(") && note.endsWith(")")) {
                note = note.substring(1, note.length() - 1).trim();
            }
            description = description == null ? note : note + "; " + description;
        }
        if (description != null && description.contains("omitted for")) {
            omitted = true;
        }

        String[] parts = coordinates.split(":");
        String classifier = null;
        String version;
        String scope = null;
        if (parts.length == 4) {
            version = parts[3];
        } else if (parts.length == 5 && root) {
            classifier = parts[3];
            version = parts[4];
        } else if (parts.length == 5) {
            version = parts[3];
            scope = parts[4];
        } else if (parts.length == 6) {
            classifier = parts[3];
            version = parts[4];
            scope = parts[5];
        } else {
            throw new ParseException("Unexpected artifact coordinates at line " + (lineIndex + 1) + ": " + text);
        }
        return new Node(parts[0], parts[1], parts[2], classifier, version, scope, description, omitted);
    }
}
