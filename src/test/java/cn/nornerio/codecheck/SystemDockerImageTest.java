/*
 * Builds an image archive laid out like docker save output and checks that phase12 reads a Debian
 * dpkg database and a Maven jar out of it. The archive holds a manifest.json that names the config
 * and the layer tars, and each layer is itself a tar. The two tar helpers nest the archives:
 * layers are tarred to bytes, and those bytes become entries of the outer image tar.
 */
package cn.nornerio.codecheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A `docker save` image through the in-process collect-feature job.
 */
class SystemDockerImageTest {

    @TempDir
    Path tmp;

    /**
     * Each entry gets its size before its bytes are written, as a TAR header must hold the length.
     * Leaving the try block finishes the archive and closes target.
     */
    private static void tar(OutputStream target, Map<String, byte[]> files) throws IOException {
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(target)) {
            for (Map.Entry<String, byte[]> e : files.entrySet()) {
                TarArchiveEntry entry = new TarArchiveEntry(e.getKey());
                entry.setSize(e.getValue().length);
                out.putArchiveEntry(entry);
                out.write(e.getValue());
                out.closeArchiveEntry();
            }
        }
    }

    /**
     * Tars the files in memory and returns the bytes, so they can be stored as a layer entry.
     */
    private static byte[] tar(Map<String, byte[]> files) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        tar(out, files);
        return out.toByteArray();
    }

    @Test
    void imageLayersGiveDpkgPackagesAndJars() throws IOException {
        // The jar holds only a pom.properties file, giving groupId com.example, artifactId
        // demo-lib and version 1.0.0.
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(jar)) {
            out.putNextEntry(new ZipEntry("META-INF/maven/com.example/demo-lib/pom.properties"));
            out.write("groupId=com.example\nartifactId=demo-lib\nversion=1.0.0\n".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        // LinkedHashMap writes the outer entries in insertion order, so manifest.json comes first.
        Map<String, byte[]> image = new LinkedHashMap<>();
        // The manifest names c.json as config and lists the layers in order. l1 holds the OS files
        // and l2 holds the jar.
        image.put("manifest.json", "[{\"Config\":\"c.json\",\"RepoTags\":[\"demo:1\"],\"Layers\":[\"l1/layer.tar\",\"l2/layer.tar\"]}]"
                .getBytes(StandardCharsets.UTF_8));
        image.put("c.json", "{}".getBytes(StandardCharsets.UTF_8));
        // Reusing SystemOsPackageTest.AVAILABLE makes the expected dpkg results match those of the
        // plain dpkg test.
        image.put("l1/layer.tar", tar(Map.of("var/lib/dpkg/available", SystemOsPackageTest.AVAILABLE.getBytes(StandardCharsets.UTF_8),
                "etc/debian_version", "12.4\n".getBytes(StandardCharsets.UTF_8))));
        image.put("l2/layer.tar", tar(Map.of("app/lib/demo-lib-1.0.0.jar", jar.toByteArray())));
        File input = new File(tmp.toFile(), "image.tar");
        try (OutputStream out = new FileOutputStream(input)) {
            tar(out, image);
        }

        JSONObject feature = ProjectJobs.phase12(input);
        // These are the same three entries as the plain dpkg test. The jar is checked only by its
        // file name appearing in the dependencies.
        assertEquals(Set.of("debian:12.4 libc6 2.14", "debian:12.4 libc6 2.36-9", "debian:12.4 zlib1g 1:1.2.13.dfsg-1"),
                ProjectJobs.dependencies(feature));
        assertTrue(feature.getJSONArray("dependencies").toJSONString().contains("demo-lib-1.0.0.jar"));
    }
}
