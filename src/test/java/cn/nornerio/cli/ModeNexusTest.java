/*
 * Checks the NEXUS2 and NEXUS3 scan modes on Nexus-style storage built on disk from tiny jars that
 * carry only a pom.properties. Tests run collect, or collectInOwnProcess when state must survive
 * between runs. They then compare the feature file names in the output folder and the fileName
 * entries inside a feature. Because ModeHandler keeps a static merge count, it is reset after
 * every test. A separate test checks that failing calls on the breakpoint cache leave the shared
 * cache lock free.
 */
package cn.nornerio.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.nornerio.cli.mode.ModeHandler;
import cn.nornerio.cli.tool.memory.MyEhCache;
import cn.nornerio.cli.tool.memory.MySingleLock;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.Lock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * NEXUS2 and NEXUS3 scan modes over a Nexus storage folder on disk, collected as features.
 */
class ModeNexusTest {

    @TempDir
    Path tmp;

    /** The merge count is static and a process runs once; leave it as a fresh process finds it. */
    @AfterEach
    void resetMergeCount() {
        ModeHandler.resetHolder();
    }

    /**
     * Creates the parent folders first. The jar's only entry is a Maven pom.properties at the
     * usual META-INF path, giving groupId org.example, artifactId lib and the given version.
     */
    private static void jar(File file, String version) throws IOException {
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry("META-INF/maven/org.example/lib/pom.properties"));
            out.write(("groupId=org.example\nartifactId=lib\nversion=" + version + "\n").getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
    }

    /**
     * Follows the Nexus 2 layout of group path, artifact, version folder and then the jar, for
     * example storage/org/example/lib/1.0/lib-1.0.jar.
     */
    private File nexus2Storage() throws IOException {
        File storage = new File(tmp.toFile(), "storage");
        for (String v : Arrays.asList("1.0", "1.1")) {
            jar(new File(storage, "org/example/lib/" + v + "/lib-" + v + ".jar"), v);
        }
        return storage;
    }

    /** One blob of a Nexus 3 blob store: the .bytes content and its .properties with the blob name. */
    private void blob(File content, String version) throws IOException {
        jar(new File(content, "b-" + version + ".bytes"), version);
        FileUtils.writeStringToFile(new File(content, "b-" + version + ".properties"),
                "@BlobStore.blob-name=org/example/lib/" + version + "/lib-" + version + ".jar\nsize=1\n",
                StandardCharsets.UTF_8);
    }

    /**
     * A missing or non-directory folder makes list return null. That becomes an empty set, so an
     * assertion reports a mismatch instead of a NullPointerException.
     */
    private static Set<String> names(File dir) {
        String[] list = dir.list();
        return list == null ? Set.of() : new TreeSet<>(Arrays.asList(list));
    }

    private static List<String> fileNames(File feature) throws IOException {
        List<String> names = new ArrayList<>();
        JSON.parseObject(FileUtils.readFileToString(feature, StandardCharsets.UTF_8)).getJSONArray("dependencies")
                .forEach(d -> names.add(((com.alibaba.fastjson.JSONObject) d).getString("fileName")));
        // Natural-order sorting makes the comparison independent of the order in which
        // dependencies were written.
        names.sort(null);
        return names;
    }

    private static void collect(File root, File out, String... more) {
        List<String> args = new ArrayList<>(Arrays.asList("--cliMode", "collectfeature", "--filePath", root.getPath(),
            "--collectOut", out.getPath()));
        args.addAll(Arrays.asList(more));
        new CliStartup().start(args.toArray(new String[0]));
    }

    @Test
    void nexus2GivesOneFeaturePerJar() throws IOException {
        File out = new File(tmp.toFile(), "out");
        collect(nexus2Storage(), out, "--scanMode", "NEXUS2", "--onCache", "false");
        // Gives one feature per jar, named after the jar plus .json; the 1.0 feature lists only
        // its own jar.
        assertEquals(Set.of("lib-1.0.jar.json", "lib-1.1.jar.json"), names(out));
        assertEquals(List.of("lib-1.0.jar"), fileNames(new File(out, "lib-1.0.jar.json")));
    }

    @Test
    void nexus2MergeModeGaGivesOneFeaturePerGroupAndArtifact() throws IOException {
        File out = new File(tmp.toFile(), "out");
        collect(nexus2Storage(), out, "--scanMode", "NEXUS2", "--onCache", "false", "--mergeMode", "GA");
        // GA merging puts both versions under groupId_artifactId, so org.example_lib.json holds
        // both jars.
        assertEquals(Set.of("org.example_lib.json"), names(out));
        assertEquals(List.of("lib-1.0.jar", "lib-1.1.jar"), fileNames(new File(out, "org.example_lib.json")));
    }

    /** Runs the program in its own process, as a user does, so the breakpoint store outlives nothing but its files. */
    private static void collectInOwnProcess(File root, File out, String... more) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), CliStartup.class.getName(), "--cliMode", "collectfeature",
            "--filePath", root.getPath(), "--collectOut", out.getPath()));
        cmd.addAll(Arrays.asList(more));
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(new File(root.getParentFile(), "run.log")).start();
        assertEquals(0, process.waitFor());
    }

    @Test
    void failedBreakpointStoreCallReleasesTheSharedLock() throws Exception {
        // The cache comes from a manager that is then shut down, so every MyEhCache call hits a
        // dead cache and must throw IllegalStateException.
        CacheManager manager = new CacheManager(new Configuration().name("closed").cache(new CacheConfiguration("c", 10)));
        MyEhCache cache = new MyEhCache(manager.getCache("c"));
        manager.shutdown();
        assertThrows(IllegalStateException.class, () -> cache.put("a"));
        assertThrows(IllegalStateException.class, () -> cache.contain("a"));
        assertThrows(IllegalStateException.class, cache::store);
        Lock lock = MySingleLock.getInstance().getCacheLock();
        // tryLock runs on another thread, so a lock still held by the test thread fails the check
        // even if the lock is reentrant. unlock runs on that same thread, and only after tryLock
        // succeeded, because && short-circuits.
        assertTrue(CompletableFuture.supplyAsync(() -> lock.tryLock() && unlock(lock)).get());
    }

    private static boolean unlock(Lock lock) {
        lock.unlock();
        return true;
    }

    @Test
    void nexus3SecondRunWithCacheSkipsWhatTheFirstFinished() throws Exception {
        File blobs = new File(tmp.toFile(), "blobs");
        File content = new File(blobs, "default/content/vol-01/chap-01");
        File out = new File(tmp.toFile(), "out");
        blob(content, "1.0");
        collectInOwnProcess(blobs, out, "--scanMode", "NEXUS3", "--onCache", "true");
        // The first run leaves one feature for the 1.0 blob, named after its .bytes file.
        assertEquals(Set.of("b-1.0.bytes.json"), names(out));

        // With the output emptied, anything found after the second run comes from that run alone.
        FileUtils.deleteDirectory(out);
        blob(content, "1.1");
        collectInOwnProcess(blobs, out, "--scanMode", "NEXUS3", "--onCache", "true");
        // With --onCache true, the second process skips the 1.0 blob finished by the first run and
        // writes only the new 1.1 feature.
        assertEquals(Set.of("b-1.1.bytes.json"), names(out));
    }
}
