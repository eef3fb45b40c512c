package cn.nornerio.codecheck.cargo;

import cn.nornerio.common.data.nexus.GradleNode;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.concurrent.ThreadSafe;

/**
 * @Description Cargo Toml Parser
 */
@ThreadSafe
public final class CargoTomlParser implements CargoTextParser {

    private static final Pattern INLINE_VERSION = Pattern.compile("[{,]\\s*version\\s*=\\s*\"([^\"]*)\"");

    public static void parseDependencies(final GradleNode result, final List<String> fileContent) {
        // Also gathers target tables such as "[target.x.dependencies]", since their headers end
        // with ".dependencies]".
        final List<String> section = sectionLines(fileContent, "[dependencies]");
        section.addAll(sectionLines(fileContent, ".dependencies]"));
        for (final String line : section) {
            // Each line is read as `name = "version"`; the version is the text after the first "="
            // with quotes removed, or the value of the "version" key of an inline table
            // `name = { version = "1.0", ... }`. A line without "=" continues a value spanning
            // several lines, such as a features array, and is skipped.
            final String[] lineSplit = line.split("=");
            if (lineSplit.length < 2) {
                continue;
            }
            final String depName = lineSplit[0].trim();
            final Matcher inlineVersion = INLINE_VERSION.matcher(line);
            final String depVersion = inlineVersion.find() ? inlineVersion.group(1) : lineSplit[1].replace("\"", "").trim();

            GradleNode child = new GradleNode("", depName, depVersion, "cargo");
            result.addChildNode(child);
        }
    }

    /**
     * Collects the lines after each header ending with the tag, up to the next line starting
     * with "[", so every matching section is read (such as several target tables).
     */
    public static List<String> sectionLines(final List<String> fileContent, final String sectionTag) {
        final List<String> result = Lists.newArrayList();

        boolean inSection = false;
        for (String line : fileContent) {
            if (inSection && line.startsWith("[")) {
                inSection = line.endsWith(sectionTag);
            } else if (!inSection && line.endsWith(sectionTag)) {
                inSection = true;
            } else if (inSection) {
                result.add(line);
            }
        }
        return result;
    }
}
