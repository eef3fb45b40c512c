/*
 * Collects library dependency names from CMake-style text into a caller-owned map from name to
 * version. parseLibsLines reads LIBS assignment lines. collectMatches applies a regex the caller
 * supplies. collectCmakeLinks pulls the arguments of target_link_libraries and add_dependencies
 * and passes each token to LibraryNameResolver, which turns paths, archive names and -l flags into
 * bare names. Every path drops names containing $ or __ and keeps only the part before "::", so
 * "Qt5::Core" is stored as "Qt5".
 */
package cn.nornerio.codecheck.utils;

import cn.nornerio.common.utils.Utils;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

public final class CmakeLinkParser {

    /**
     * 解析 LIBS 变量赋值行（LIBS = / LIBS +=）中的链接库
     */
    public static void parseLibsLines(List<String> lines, Map<String, String> depends) {
        // The matched prefix is then removed from the line, so "LIBS += -lssl -lz" leaves " -lssl
        // -lz".
        Pattern r = Pattern.compile("^(LIBS *\\+?=)");
        for (String line : lines) {
            Matcher libsMatcher = r.matcher(line);
            if (libsMatcher.find()) {
                String content;
                if (!Utils.isEmpty((content = line.replace(libsMatcher.group(1), "")))) {
                    String[] split;
                    // A lone token is taken even without -l, so "-lssl" gives "ssl" and "-pthread"
                    // gives "pthread". With several tokens only the -l ones count, so "-L/opt/lib
                    // -lz -lm" yields z and m.
                    if ((split = content.trim().split("\\s+")).length == 1) {
                        String part = split[0];
                        if (part.startsWith("-l")) {
                            part = part.substring(2);
                        }
                        if (part.startsWith("-")) {
                            part = part.substring(1);
                        }
                        putLibrary(depends, part, "");
                        continue;
                    }

                    for (String s : split) {
                        if (s.startsWith("-l")) {
                            putLibrary(depends, s.substring(2), "");
                        }
                    }
                }
            }
        }
    }

    //解析Link依赖
    public static void collectCmakeLinks(String cmakeText, Map<String, String> depends) {
        // Group 2 runs up to the first closing parenthesis. Every whitespace-separated argument,
        // including the target name and keywords such as PRIVATE, therefore reaches the resolver.
        final String pattern = "(target_link_libraries|add_dependencies)\\s*\\((\\S*[^\\)]*)\\)";
        Matcher matcher = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL)
                .matcher(cmakeText);
        List<String> libs = Lists.newArrayList();
        while (matcher.find()) {
            String content = matcher.group(2);
            libs.add(content);
        }
        if (libs != null && libs.size() > 0) {
            List<String> libNames = Lists.newArrayList();
            libs.forEach(s -> {
                libNames.addAll(Arrays.asList(s.trim().split("\\s+")));
            });
            LibraryNameResolver resolver = new LibraryNameResolver(libNames, cmakeText);
            List<String> resolvedNames;
            if ((resolvedNames = resolver.resolveAll()) != null && resolvedNames.size() > 0) {
                List<String> nonNullNames;
                if (Utils.isNotEmpty(nonNullNames = resolvedNames.parallelStream()
                        .filter(Objects::nonNull).collect(Collectors.toList()))) {
                    nonNullNames.forEach(s -> {
                        if (!s.contains("$") && !s.contains("__")) {
                            // A namespaced target keeps only its prefix, so "Boost::system" is
                            // stored as "Boost" with an empty version.
                            if (s.contains("::")) {
                                s = s.split("::")[0];
                            }
                            //相同group的数据不能覆盖原来的数据（可能与依赖库版本依赖）
                            depends.putIfAbsent(s, "");
                        }
                    });
                }
            }
        }
    }

    //按给定正则收集依赖：第2组为名称，verify 时第3组含数字则作为版本
    public static void collectMatches(String pattern, String cmakeText, Map<String, String> depends, boolean verify) {
        // When verify is true, group 3 must take part in every match, because it goes straight to
        // a matcher.
        Matcher matcher = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL)
                .matcher(cmakeText);
        while (matcher.find()) {
            String group = matcher.group(2);
            if (group.endsWith(")")) {
                group = group.substring(0, group.length() - 1);
            }
            String version = "";
            if (verify) {
                String mayVersion = matcher.group(3);
                // Group 3 counts as a version only if it contains a digit. "1.2.3)" becomes
                // "1.2.3", while "REQUIRED" leaves the version empty.
                boolean matches = Pattern.compile(".*\\d+.*").matcher(mayVersion).matches();
                if (matches) {
                    version = matcher.group(3).replace(")", "");
                }
            }
            putLibrary(depends, group, version);
        }
    }


    private static void putLibrary(Map<String, String> depends, String name, String version) {
        if (name.contains("$") || name.contains("__")) {
            return;
        }
        if (name.contains("::")) {
            name = name.split("::")[0];
        }
        /**
         * 如果版本号为空，不替换已有的
         */
        if (StringUtils.isBlank(version)) {
            // A blank version only adds names that are not yet present. A non-blank version always
            // overwrites, so the last versioned match wins.
            depends.putIfAbsent(name, version);
        } else {
            depends.put(name, version);
        }
    }

    /**
     * Returns one entry per input token, in input order, with null for any token that is not taken
     * as a library name.
     */
    public static final class LibraryNameResolver {
        private final String LINK_FLAG = "-l";
        private final String VAR_PREFIX = "$";
        private List<String> knownExtensions = Arrays.asList("a", "so");

        /**
         * A list containing library names.
         */
        private List<String> libNames;

        /**
         * The entire text of the cmake file.
         */
        private String cmakeText;

        /**
         * 当libLink的名称是变量时，用于查找该变量对应的值
         */
        private Map<String, String> variables = Maps.newConcurrentMap();

        public LibraryNameResolver(List<String> libNames, String cmakeText) {
            this.libNames = libNames;
            this.cmakeText = cmakeText;
        }

        public final List<String> resolveAll() {
            List<String> result = Lists.newArrayList();
            for (String s : libNames) {
                result.add(resolveName(s));
            }
            return result;
        }

        @Nullable
        private String resolveName(String s) {
            String ext;
            // For a .a or .so token the directory is dropped and the text between "lib" and the
            // last dot is kept, so "/usr/lib/libssl.a" gives "ssl". A name without "lib", such as
            // "foo.a", falls through and is returned unchanged.
            if ((ext = fileExtension(s)) != null && isKnownExtension(ext)) {
                if (s.indexOf("/") != -1) {
                    s = s.substring(s.lastIndexOf("/") + 1);
                }
                Pattern pattern = Pattern.compile("lib(\\S*)\\.\\S*");
                Matcher matcher;
                if ((matcher = pattern.matcher(s)).find()) {
                    return matcher.group(1);
                }
            } else if (ext != null && !isKnownExtension(ext)) {
                //其他格式符号不管
                return null;
            }
            //解析变量
            if (s.startsWith(VAR_PREFIX)) {
                // Tokens starting with $ resolve only through the variables map. While that map is
                // empty they give null; otherwise "${FOO}" is looked up as "FOO".
                if (variables.size() == 0) {
                    return null;
                } else {
                    return variables.get(s.substring(2, s.length() - 1));
                }
            }
            // "-lz" becomes "z". Other flags and tokens containing commas give null, and anything
            // else is used as written.
            if (s.startsWith(LINK_FLAG)) {
                return s.replace(LINK_FLAG, "");
            } else if (s.startsWith("-")) {
                return null;
            } else if (s.contains(",")) {
                return null;
            }
            return s;
        }


        /**
         * Returns the text after the last dot, or null when there is no dot.
         */
        private static String fileExtension(String filename) {
            String extension = null;
            int dotIndex;
            if ((dotIndex = filename.lastIndexOf(".")) != -1) {
                extension = filename.substring(dotIndex + 1);
            }
            return extension;
        }

        private boolean isKnownExtension(String extension) {
            return knownExtensions.contains(extension);
        }
    }
}
