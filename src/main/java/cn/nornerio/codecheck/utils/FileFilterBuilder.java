/*
 * Collects file-name criteria through chained add calls and combines them into one FileFilter that
 * accepts a file when any criterion matches. Exact names, case-insensitive suffixes, regular
 * expressions and ready-made IOFileFilters are kept in separate collections until build wraps them
 * in a single OrFileFilter. The collections are mutable and unsynchronised, so an instance is
 * filled and built from one thread.
 */
package cn.nornerio.codecheck.utils;

import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.concurrent.NotThreadSafe;

import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.NameFileFilter;
import org.apache.commons.io.filefilter.OrFileFilter;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;

@NotThreadSafe
public final class FileFilterBuilder {

    /**
     * The list of the full file names to use while filtering.
     */
    private final Set<String> names = new HashSet<>();
    /**
     * The list of extensions to use while filtering.
     */
    private final Set<String> extensions = new HashSet<>();
    /**
     * The FileFilter to use while filtering.
     */
    private final List<IOFileFilter> fileFilters = new ArrayList<>();

    /**
     * These names are stored exactly as given, without a leading period, so used as suffixes they
     * match any file name ending in, for example, "composer.lock".
     */
    private final List<String> composerFileNames = Arrays.asList("composer.json", "composer.lock.json", "composer.lock");
    /**
     * The list of regular expressions to use while filtering.
     */
    private final Set<String> regexes = new HashSet<>();

    /**
     * Adds file names to the list of names.
     *
     * @param fileNames the name of the file
     * @return a reference to this object
     */
    public final FileFilterBuilder addNames(String... fileNames) {
        // names is a set, so adding the same name twice has no further effect.
        names.addAll(Arrays.asList(fileNames));
        return this;
    }

    /**
     * Adds regular expressions to the list of regexes.
     * @param regex the regular expressions
     * @return a reference to this object
     */
    public final FileFilterBuilder addRegexes(String... regex) {
        regexes.addAll(Arrays.asList(regex));
        return this;
    }

    /**
     * Adds an array of file extensions to the list of extensions to be filtered. A leading period is added
     * if missing, except for composer file names.
     *
     * @param extensionsToAdd the file extension
     * @return a reference to this object
     */
    public final FileFilterBuilder addExtensions(String... extensionsToAdd) {
        return addExtensions(Arrays.asList(extensionsToAdd));
    }

    /**
     * Adds a Iterable of file extensions to the list of extensions to be filtered. A leading period is added
     * if missing, except for composer file names.
     *
     * @param extensionsToAdd the file extension
     * @return a reference to this object
     */
    public final FileFilterBuilder addExtensions(final Iterable<String> extensionsToAdd) {
        for (String ext : extensionsToAdd) {
            if(!composerFileNames.contains(ext)) {
                // "jar" and ".jar" both store ".jar", while "composer.json" is stored unchanged.
                ext = ext.startsWith(".") ? ext : ("." + ext);
            }
            extensions.add(ext);
        }
        return this;
    }

    /**
     * Adds an array of {@link IOFileFilter} to the list of file filters to be
     * filtered.
     *
     * @param fileFiltersToAdd an array of {@link FileFilter}
     * @return a reference to this object
     */
    public final FileFilterBuilder addFilters(IOFileFilter... fileFiltersToAdd) {
        fileFilters.addAll(Arrays.asList(fileFiltersToAdd));
        return this;
    }

    /**
     * Creates a FileFilter from all the settings provided to the builder.
     *
     * @return a FileFilter from the settings provided to the builder
     */
    public final FileFilter build() {
        // With nothing added, build throws IllegalStateException rather than returning a filter
        // that accepts no file.
        if (names.isEmpty() && extensions.isEmpty() && fileFilters.isEmpty() && regexes.isEmpty()) {
            throw new IllegalStateException("至少在调用至少一个add ...方法之后才能调用。");
        }
        final OrFileFilter filter = new OrFileFilter();
        if (!names.isEmpty()) {
            // NameFileFilter compares the whole file name and is case-sensitive by default.
            filter.addFileFilter(new NameFileFilter(new ArrayList<>(names)));
        }
        if (!extensions.isEmpty()) {
            // Suffixes compare case-insensitively, so "LIB.JAR" matches the extension ".jar".
            filter.addFileFilter(new SuffixFileFilter(new ArrayList<>(extensions), IOCase.INSENSITIVE));
        }
        for (String regex : regexes) {
            // Each regex becomes its own RegexFileFilter, matched against the file name alone.
            filter.addFileFilter(new RegexFileFilter(regex));
        }
        for (IOFileFilter ff : fileFilters) {
            filter.addFileFilter(ff);
        }
        // The builder keeps its criteria, so further add calls followed by another build give a
        // filter that also includes the earlier ones.
        return filter;
    }
}
