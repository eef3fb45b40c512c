/*
 * Finds libraries declared in Bazel BUILD files that no other detector has already reported, and
 * registers them with the engine as extra dependencies. Each public method first builds an
 * upper-cased list of names already known. It then runs a regex over every dependency whose actual
 * path ends in BUILD, looking for cc_library or py_library name attributes. Known names are
 * dropped, and one new dependency is added for each remaining name, with the BUILD file's
 * dependency as its parent. C/C++ targets become CmakeLibrary entries with an empty version;
 * Python targets become pip dependencies carrying the fillWithDBLatestVersion marker.
 */
package cn.nornerio.codecheck.build;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.common.dependency.Confidence;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.dependency.naming.PackageURL;
import cn.nornerio.common.dependency.naming.PackageURLBuilder;
import cn.nornerio.common.dependency.naming.PurlIdentifier;
import cn.nornerio.common.utils.Utils;

import com.github.packageurl.MalformedPackageURLException;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BuildFileDependencyCollector {

    private static final Logger LOGGER = LoggerFactory.getLogger(BuildFileDependencyCollector.class);

    /**
     * Known names are matched case-insensitively. Both cmake dependency names and header base
     * names count (foo.h gives FOO), so a target named foo is skipped once foo.h has been found.
     */
    public static void collectCmakeDependencies(Engine engine) {
        //步骤一：检测到所有目录下的Cmake依赖
        List<String> cmakeLibraryNames = Lists.newArrayList();
        //添加cmake依赖包名称
        cmakeLibraryNames.addAll(Arrays.stream(engine.getDependencies())
                .filter(dep -> "cmake".equals(dep.getEcosystem()) && Utils.isNotEmpty(dep.getName())).map(dependency -> dependency.getName().toUpperCase())
                .collect(Collectors.toList()));
        //添加头文件名称
        cmakeLibraryNames.addAll(Arrays.stream(engine.getDependencies())
                .filter(dep -> dep.getActualFilePath().endsWith(".h"))
                .map(dep -> dep.getActualFile().getName().replace(".h", "").toUpperCase())
                .collect(Collectors.toList()));

        //步骤二：解析BUILD文件
        Arrays.stream(engine.getDependencies()).forEach(dependency -> {
            if (dependency.getActualFilePath().endsWith("BUILD")) {
                Set<String> libraryNames = Sets.newHashSet();
                File buildFile = dependency.getActualFile();
                try {
                    // Group 2 captures the quoted name value. Only spaces and newlines may appear
                    // between "(" and name, so a target whose first attribute is not name, or
                    // which has a tab or comment there, is not found.
                    String regex = "(cc_library)\\s*\\([ \\n]*name\\s*=\\s*\"(\\S+)\"";
                    String fileContent = FileUtils.readFileToString(buildFile, Charset.defaultCharset());
                    Matcher matcher = Pattern.compile(regex).matcher(fileContent);
                    while (matcher.find()) {
                        String libraryName = matcher.group(2);
                        if (libraryName.endsWith(".so")) {
                            // Turns a shared-object name such as libfoo.so into foo by removing
                            // .so and then the first three characters.
                            libraryName = libraryName.replace(".so", "").substring(3);
                        }
                        if (!cmakeLibraryNames.contains(libraryName.toUpperCase()) && !libraryName.contains("+")) {
                            libraryNames.add(libraryName);
                        }
                    }
                } catch (Exception e) {
                    LOGGER.error("{} parseCBuildFile err:{}", buildFile.getAbsolutePath(), e.getMessage());
                }
                // The set removes duplicate names within one file, but the same name in two BUILD
                // files is added once for each file.
                Iterator<String> iterator = libraryNames.iterator();
                while (iterator.hasNext()) {
                    String name = iterator.next();
                    CmakeLibrary cmakeLibrary = new CmakeLibrary(name, "");
                    engine.addDependency(cmakeLibrary.toDependency(dependency));
                }
            }
        });
    }

    public static void collectPipDependencies(Engine engine) {
        //步骤一：检测到所有目录下的Pip依赖
        List<String> packageNames = Arrays.stream(engine.getDependencies())
                .filter(dep -> Utils.isNotEmpty(dep.getEcosystem()) && "pip".equals(dep.getEcosystem()) && Utils.isNotEmpty(dep.getName()))
                .map(Dependency::getName)
                .map(String::toUpperCase)
                .collect(Collectors.toList());

        //步骤二：解析BUILD文件
        Arrays.stream(engine.getDependencies()).forEach(dependency -> {
            if (Utils.isNotEmpty(dependency.getActualFilePath()) && dependency.getActualFilePath().endsWith("BUILD")) {
                Set<String> pipPackageNames = Sets.newHashSet();
                File buildFile = dependency.getActualFile();
                try {
                    // Same matching rules as the cc_library pattern, applied to py_library
                    // targets.
                    String regex = "(py_library)\\s*\\([ \\n]*name\\s*=\\s*\"(\\S+)\"";
                    String fileContent = FileUtils.readFileToString(buildFile, Charset.defaultCharset());
                    Matcher matcher = Pattern.compile(regex).matcher(fileContent);
                    while (matcher.find()) {
                        String libraryName = matcher.group(2);
                        // Unlike the C/C++ path, names are kept exactly as written: there is no
                        // .so handling and no + filter.
                        if (!packageNames.contains(libraryName.toUpperCase())) {
                            pipPackageNames.add(libraryName);
                        }
                    }
                } catch (Exception e) {
                    LOGGER.error("{} parsePyBuildFile err:{}", buildFile.getAbsolutePath(), e.getMessage());
                }
                Iterator<String> iterator = pipPackageNames.iterator();
                while (iterator.hasNext()) {
                    String name = iterator.next();
                    engine.addDependency(createPipDependency(dependency, name));
                }
            }
        });
    }

    /**
     * The result is virtual and marked as a component. It shares the parent's file path, has an
     * empty actual path and the sha1 value "1". Its purl uses type pypi even though its ecosystem
     * is pip. If the purl cannot be built, the failure is logged at debug level and the dependency
     * has no such identifier.
     */
    private static Dependency createPipDependency(Dependency parent, String name) {
        Dependency dependency = new Dependency();
        dependency.setEcosystem("pip");
        dependency.setName(name);
        // fill with latest version
        String version = "fillWithDBLatestVersion";
        dependency.setVersion(version);
        dependency.setSha1sum("1");

        String formatName = String.format("%s:%s", name, version);
        dependency.setDisplayFileName(formatName);
        dependency.setPackagePath(formatName);
        dependency.setFileName(formatName);
        dependency.setFilePath(parent.getFilePath());
        dependency.setActualFilePath("");
        dependency.setVirtual(true);
        dependency.setComponent(true);
        try {
            PackageURL packageURL = PackageURLBuilder.aPackageURL().withType("pypi").withName(name).withVersion(version).build();
            dependency.addSoftwareIdentifier(new PurlIdentifier(packageURL, Confidence.HIGHEST));
        } catch (MalformedPackageURLException ex) {
            LOGGER.debug("无法为{}构建PackageURL，原因：{}", formatName, ex);
        }

        return dependency;
    }
}
