// Small stand-in written for this project for the library fr.dutra.tools.maven.deptree.core, which is not served here.
package fr.dutra.tools.maven.deptree.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Base for parsers that read a tree drawn one entry per line, each line prefixed by tree drawing
 * characters whose length gives the depth.
 */
public abstract class AbstractLineBasedParser implements Parser {

    private static final String ACTIVE_PROJECT_ARTIFACT = "active project artifact:";

    /**
     * The lines of the tree being parsed.
     */
    protected List<String> lines;

    /**
     * Index of the line being read in {@link #lines}.
     */
    protected int lineIndex = 0;

    @Override
    public abstract Node parse(Reader reader) throws ParseException;

    /**
     * Reads every line of the reader into a mutable list.
     */
    protected List<String> splitLines(Reader reader) throws IOException {
        BufferedReader br = reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader);
        List<String> result = new ArrayList<>();
        String line;
        while ((line = br.readLine()) != null) {
            result.add(line);
        }
        return result;
    }

    /**
     * Returns the coordinates text of the entry at {@code lines[lineIndex]}, without its tree
     * prefix and without an "active project artifact:" marker before it.
     */
    protected String extractActiveProjectArtifact() {
        String entry = stripPrefix(lines.get(lineIndex));
        int marker = entry.indexOf(ACTIVE_PROJECT_ARTIFACT);
        return marker < 0 ? entry : entry.substring(marker + ACTIVE_PROJECT_ARTIFACT.length()).trim();
    }

    /**
     * Number of leading tree drawing characters (space, tab, '|', '+', '-', '\').
     */
    protected static int prefixLength(String line) {
        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);
            if (c != ' ' && c != '\t' && c != '|' && c != '+' && c != '-' && c != '\\') {
                break;
            }
            i++;
        }
        return i;
    }

    private static String stripPrefix(String line) {
        return line.substring(prefixLength(line)).trim();
    }
}
