/*
 * Turns repository files into artifact coordinates. A .nuspec file is read as XML from its
 * metadata id and version. Any other file is searched for a "@BlobStore.blob-name=" entry whose
 * path supplies group, artifact, version and extension. parseNexus2 takes the coordinates straight
 * from a file path relative to CliStartup.filePath. Every public entry returns null on any
 * exception.
 */
package cn.nornerio.fileio;

import cn.nornerio.cli.CliStartup;

import cn.nornerio.model2.Nexus2Artifact;
import cn.nornerio.model2.Nexus3Artifact;

import com.google.common.collect.Lists;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public final class ArtifactParser {

    private static final Pattern blobNamePattern = Pattern.compile("@BlobStore.blob-name=([^\\s]*)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

    public static Nexus3Artifact parseArtifact(String path) {
        try {
            if (path.endsWith(".nuspec")) {
                return parseNuspec(new File(path));
            }
            String s = FileUtils.readFileToString(new File(path), "utf-8");
            String blobName = null;
            Matcher matcher = blobNamePattern.matcher(s);
            if (matcher.find()) {
                blobName = matcher.group(1);
            }
            // A file without a blob-name entry throws here; the catch then turns it into a null
            // result.
            Objects.requireNonNull(blobName);
            int i = blobName.lastIndexOf(".");
            if (i == -1) return null;
            // The extension keeps its dot, e.g. ".jar", while nuspec results use "nuspec" without
            // one.
            String extension = blobName.substring(i);
            return new Nexus3Artifact(getValue("g", blobName), getValue("a", blobName), getValue("v", blobName), extension);
        } catch (Exception e) {
            return null;
        }
    }

    private static Nexus3Artifact parseNuspec(File file) {
        try {
            SAXReader reader = new SAXReader();
            // External entities and external DTD loading are turned off before the file is parsed.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document document = reader.read(file);
            Element rootElement = document.getRootElement();
            Element metadata = rootElement.element("metadata");
            String artifactId = metadata.element("id").getText();
            // An id containing "$" falls back to the file name with ".nuspec" removed; a version
            // containing "$" becomes "unknown".
            if (artifactId.contains("$")) {
                artifactId = file.getName().replace(".nuspec", "");
            }
            String version = metadata.element("version").getText();
            if (version.contains("$")) {
                version = "unknown";
            }
            return new Nexus3Artifact("", artifactId, version, "nuspec");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads Maven-style path segments from the end. For "org/foo/bar/1.0/bar-1.0.jar", v is "1.0",
     * a is "bar" and g is "org.foo", joined from all segments before the artifact. Paths with too
     * few segments throw, and callers catch that.
     */
    private static String getValue(String key, String line) {
        String[] split = line.split("/");
        if (split.length == 1) {
            // Backslash splitting is tried only when there is no "/" in the line.
            split = line.split("\\\\");
        }
        int length = split.length;
        String v = null;
        if ("v".equals(key)) {
            v = split[length - 2];
        } else if ("a".equals(key)) {
            v = split[length - 3];
        } else if ("g".equals(key)) {
            String[] newArr = Arrays.copyOfRange(split, 0, length - 3);
            List<String> list = Lists.newArrayList();
            for (String s : newArr) {
                // Segments are filtered through OutputUtils.isNotEmpty before they are joined with
                // dots.
                if (OutputUtils.isNotEmpty(s)) {
                    list.add(s);
                }
            }
            v = StringUtils.join(list, ".");
        }
        return v;
    }

    public static Nexus2Artifact parseNexus2(String path) {
        try {
            // Strips the scan root held in CliStartup.filePath so that only the
            // repository-relative path is split.
            String line = path.replace(CliStartup.filePath, "");
            return new Nexus2Artifact(getValue("g", line), getValue("a", line), getValue("v", line));
        } catch (Exception e) {
            return null;
        }
    }

}
