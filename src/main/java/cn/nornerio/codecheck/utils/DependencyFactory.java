/*
 * Turns a package coordinate (ecosystem type, name, version) into a Dependency record and hands it
 * to the Engine through addDependency. registerPackage builds a package-URL identifier and
 * dispatches on the type: "cmake" and "swift" get builders that also record the declaring file,
 * any other type gets a bare record. addVirtualDependency works from a file path instead of a
 * parent, and processDependency completes a Dependency built elsewhere by rewriting its
 * identifiers before registering it.
 */
package cn.nornerio.codecheck.utils;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.common.data.nexus.MavenArtifact;
import cn.nornerio.common.dependency.Confidence;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.dependency.naming.PackageURLBuilder;
import cn.nornerio.common.dependency.naming.PurlIdentifier;
import cn.nornerio.common.utils.Checksum;
import cn.nornerio.common.utils.Utils;

import com.github.packageurl.MalformedPackageURLException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public final class DependencyFactory {

    /**
     * 注册依赖到引擎中
     */
    public static void registerPackage(Engine engine, String artifactId, String version, String type, Dependency parent) {

        try {
            // The purl uses the raw type; the swift branch ignores this set and builds its own
            // with type cocoapods.
            Set identifiers = new HashSet<>();
            //先使用ArtifactId生成purl标识
            final PackageURLBuilder packageURL = PackageURLBuilder.aPackageURL()
                    .withType(type)
                    .withName(artifactId)
                    .withVersion(version);
            identifiers.add(new PurlIdentifier(packageURL.build(), Confidence.HIGHEST));
            // Passed as the varargs flag; each builder reads only its first element and stores it
            // with setComponent.
            final boolean componentForce = true;
            // Matching is exact and case-sensitive, so "CMake" or "Swift" fall through to the bare
            // record.
            switch (type) {
                case "cmake":
                    addCmakeDependency(parent, type, engine, identifiers, artifactId, version, componentForce);
                    break;
                case "swift":
                    addCocoaPodsDependency(parent, type, engine, artifactId, version, componentForce);
                    break;
                default:
                    // Registers a dependency with identifiers, ecosystem, name and version, and no
                    // file.
                    addEmptyDependency(type, engine, identifiers, artifactId, version, componentForce);
            }
        } catch (MalformedPackageURLException malformedPackageURLException) {
            // A malformed coordinate is only printed, so nothing is registered and the caller is
            // not told.
            malformedPackageURLException.printStackTrace();
        }
    }

    /**
     * With no parent the record stands alone and uses "artifactId:version" as both paths; with a
     * parent it is built on the parent's actual file, inherits its file path and gets extended
     * detail read from that file.
     */
    private static void addCmakeDependency(Dependency parent, String type, Engine engine, Set identifiers, String artifactId, String version, boolean... componentForce) {
        final Dependency dependency;

        String name = String.format("%s:%s", artifactId, version);
        String evidence;
        if (parent == null) {
            dependency = new Dependency();
            dependency.setFilePath(name);
            dependency.setActualFilePath(name);
            dependency.setVirtual(true);
        } else {
            dependency = new Dependency(parent.getActualFile(), true);
            dependency.setFilePath(parent.getFilePath());
        }
        dependency.setEcosystem(type);
        // The checksum is taken over the coordinate string, so the same name and version, e.g. foo
        // and 1.0 giving "foo:1.0", always give the same sha1.
        dependency.setSha1sum(Checksum.getSHA1Checksum(String.format("%s:%s", artifactId, version)));
        dependency.setName(artifactId);
        dependency.setVersion(version);
        dependency.setDisplayFileName(name);
        dependency.setPackagePath(name);
        dependency.setFileName(name);
        dependency.setSoftwareIdentifiers(identifiers);
        // Index 0 is read unguarded: callers must pass at least one flag, otherwise this throws
        // ArrayIndexOutOfBoundsException.
        dependency.setComponent(componentForce[0]);
        evidence = String.format("%s", artifactId);
        // 没有父依赖时无法读取来源文件，不设置依赖详情
        if (parent != null) {
            // The whole parent file is passed as context, with the bare artifact name as evidence
            // and the literal add_library.
            String context = Utils.getFileContent(parent.getActualFile());
            dependency.setDepExtDetail("直接依赖", parent.getDepth(), "compile", "file", parent.getFilePath(), parent.getFilePath(), context, evidence, "add_library", false);
        }
        engine.addDependency(dependency);
    }


    /**
     * Needs a non-null parent, since its file content and depth are read unconditionally; a null
     * parent raises NullPointerException, which the catch rethrows unchanged.
     */
    private static void addCocoaPodsDependency(Dependency parent, String type, Engine engine, String artifactId, String version, boolean... componentForce) {
        try {
            Set identifiers = new HashSet<>();
            final PackageURLBuilder packageURL = PackageURLBuilder.aPackageURL()
                    .withType("cocoapods")
                    .withName(artifactId)
                    .withVersion(version);
            identifiers.add(new PurlIdentifier(packageURL.build(), Confidence.HIGHEST));
            final Dependency dependency;
            dependency = new Dependency();
            dependency.setName(artifactId);
            dependency.setVersion(version);
            MavenArtifact artifact = new MavenArtifact("", artifactId, version);
            dependency.setMavenArtifactList(Arrays.asList(artifact));
            // With type "swift" the ecosystem becomes "cocoapods:swift", while the purl above uses
            // plain cocoapods.
            dependency.setEcosystem("cocoapods:" + type);
            // A fixed sha1 of "1", as in the other builders that have no real file.
            dependency.setSha1sum("1");
            dependency.setVirtual(true);
            String name = String.format("%s:%s", artifactId, version);
            dependency.setDisplayFileName(name);
            dependency.setFilePath(name);
            dependency.setActualFilePath("");
            dependency.setSoftwareIdentifiers(identifiers);
            dependency.setComponent(componentForce[0]);
            // Unlike cmake, the evidence keeps the name in double quotes, e.g. "foo" with the
            // quotes included.
            String evidence = String.format("\"%s\"", artifactId);
            String context = Utils.getFileContent(parent.getActualFile());
            dependency.setDepExtDetail("直接依赖", parent.getDepth(), "compile", "file", parent.getFilePath(), parent.getFilePath(), context, evidence, "dependencies", false);
            engine.addDependency(dependency);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * 添加虚拟依赖坐标
     */
    public static void addVirtualDependency(String type, Engine engine, String filePath, String artifactId, String version, boolean... componentForce) throws MalformedPackageURLException {
        // The purl type is the part of type before the first colon, or the whole type when it has
        // no colon; the ecosystem keeps the full string. Depth is the fixed string "1" and context
        // and evidence are empty.
        try {
            final Dependency dependency = new Dependency();
            Set identifiers = new HashSet<>();
            final PackageURLBuilder packageURL = PackageURLBuilder.aPackageURL()
                    .withType(StringUtils.substringBefore(type, ":"))
                    .withName(artifactId)
                    .withVersion(version);
            identifiers.add(new PurlIdentifier(packageURL.build(), Confidence.HIGHEST));
            dependency.setName(artifactId);
            dependency.setVersion(version);
            dependency.setEcosystem(type);
            dependency.setSha1sum("1");
            dependency.setVirtual(true);
            dependency.setFilePath(filePath);
            dependency.setActualFilePath("");
            dependency.setSoftwareIdentifiers(identifiers);
            dependency.setComponent(componentForce[0]);
            // Both detail paths have every occurrence of the engine's tmpDir value removed, e.g.
            // "/tmp/x/req.txt" with tmpDir "/tmp/x" becomes "/req.txt"; that entry is read with
            // toString, so it must be present.
            dependency.setDepExtDetail("直接依赖", "1", "compile", "file", filePath.replace(engine.getTmpDepInfo().get("tmpDir").toString(), ""), filePath.replace(engine.getTmpDepInfo().get("tmpDir").toString(), ""), "", "", "available", false);
            engine.addDependency(dependency);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    private static void addEmptyDependency(String type, Engine engine, Set identifiers, String artifactId, String version, boolean... componentForce) {
        final Dependency dependency;
        dependency = new Dependency();
        dependency.setEcosystem(type);
        dependency.setName(artifactId);
        dependency.setVersion(version);
        dependency.setSha1sum("1");
        dependency.setVirtual(true);
        // No file path and no extended detail: the record carries only identifiers, coordinates
        // and the flag.
        dependency.setFilePath(null);
        dependency.setActualFilePath("");
        dependency.setSoftwareIdentifiers(identifiers);
        dependency.setComponent(componentForce[0]);
        engine.addDependency(dependency);
    }

    /**
     * Identifiers are regenerated first so the record enters the engine with a fresh purl; an "R"
     * record also gets a one-element artifact list built from its name and version.
     */
    public static void processDependency(Dependency dependency, Engine engine) throws MalformedPackageURLException {
        applyIdentifiers(dependency);
        switch (dependency.getEcosystem()) {
            case "R":
                toMavenArtifact(dependency);
                break;
            default:
        }
        engine.addDependency(dependency);
    }

    /**
     * 重新生成标识，并标记为虚拟依赖
     */
    public static void applyIdentifiers(Dependency dependency) throws MalformedPackageURLException {
        try {
            Set identifiers = new HashSet<>();
            // 生态如 "debian:12.4"，purl 类型取冒号前的部分
            final PackageURLBuilder packageURL = PackageURLBuilder.aPackageURL()
                    .withType(StringUtils.substringBefore(dependency.getEcosystem(), ":"))
                    .withName(dependency.getName())
                    .withVersion(dependency.getVersion());
            identifiers.add(new PurlIdentifier(packageURL.build(), Confidence.HIGHEST));
            // Identifiers already on the dependency are replaced, not merged, and its sha1 is
            // overwritten with "1".
            dependency.setSha1sum("1");
            dependency.setVirtual(true);
            dependency.setSoftwareIdentifiers(identifiers);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * 根据依赖的名称和版本生成 MavenArtifact 并设置到依赖上
     */
    @NotNull
    private static MavenArtifact toMavenArtifact(Dependency dependency) {
        MavenArtifact mavenArtifact = new MavenArtifact();
        mavenArtifact.setArtifactId(dependency.getName());
        mavenArtifact.setVersion(dependency.getVersion());
        // Replaces any existing artifact list; only artifact id and version are set on the new
        // entry.
        dependency.setMavenArtifactList(Arrays.asList(mavenArtifact));
        return mavenArtifact;
    }

    /**
     * 不声明受检异常地重新抛出
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // T is erased at runtime, so the cast does nothing and the original throwable, checked or
        // not, propagates unchanged; the RuntimeException return type only lets callers write
        // throw sneakyThrow(t), and the method never returns normally.
        throw (T) throwable;
    }

}
