/*
 * Calls App, Engine, SharedCpeIndex and IndexEntry directly. App.getEngine hands back an engine
 * whose extracted files persist until App.clear, and an unmatched file pattern yields an empty
 * engine. Engine.setRepeatDepRank merges the ranks of repeated dependencies. SharedCpeIndex is a
 * shared instance whose opens and closes are counted, so only the last close releases it.
 * IndexEntry equality depends only on vendor and product.
 */
package cn.nornerio.codecheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.nornerio.codecheck.core.index.IndexEntry;
import cn.nornerio.codecheck.core.index.SharedCpeIndex;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.vo.Settings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Calls of the engine's library API that no command-line job or service route makes today.
 */
class LibraryCallsTest {

    @TempDir
    Path tmp;

    @Test
    void getEngineHandsBackAnOpenEngine() throws IOException {
        // The zip holds one package.json under D; getEngine extracts it and scans the result.
        File zip = ProjectJobs.zip(tmp, "D", Map.of("package.json", "{\"name\":\"d\",\"version\":\"1.0.0\"}"));
        App app = new App();
        Engine engine = app.getEngine(new String[] {zip.getPath()});
        // The extracted files are still there until the caller clears the engine.
        assertTrue(engine.getDependencies().length > 0);
        for (Dependency dependency : engine.getDependencies()) {
            assertTrue(dependency.getActualFile().exists(), dependency.getActualFilePath());
        }
        // Each getEngine is paired with a clear, including the empty one below.
        app.clear(engine);
        // A file-name pattern without a folder is looked up in the current folder.
        engine = app.getEngine(new String[] {"no-such-file*.zip"});
        // A pattern that matches nothing gives zero dependencies rather than an error.
        assertEquals(0, engine.getDependencies().length);
        app.clear(engine);
    }

    @Test
    void repeatedRanksMergeWhenOneDependencyHasNoSha1() {
        // withSha1 and withoutSha1 share the file name, the direct rank and the pom.xml detail;
        // twin shares the file name and sha1 "1" with withSha1 but is indirect from b/pom.xml.
        Dependency withSha1 = new Dependency();
        Dependency withoutSha1 = new Dependency();
        for (Dependency d : List.of(withSha1, withoutSha1)) {
            d.setFileName("a-1.0.jar");
            d.setDepRank("直接依赖");
            d.setDepRankDetail("pom.xml");
        }
        Dependency twin = new Dependency();
        twin.setFileName("a-1.0.jar");
        twin.setSha1sum("1");
        twin.setDepRank("间接依赖");
        twin.setDepRankDetail("b/pom.xml");
        // The sha1 is set after the loop so that only withSha1 carries it.
        withSha1.setSha1sum("1");
        Engine engine = new Engine(new Settings());
        engine.setDependencies(Arrays.asList(withoutSha1, withSha1, twin));
        engine.setRepeatDepRank();
        // Ranks are joined with a comma and details with a semicolon. The repeated direct rank of
        // withoutSha1 is not added a second time, so the result holds each value once.
        assertEquals("直接依赖,间接依赖", withSha1.getDepRank());
        assertEquals("pom.xml;b/pom.xml", withSha1.getDepRankDetail());
    }

    @Test
    void sharedCpeIndexIsReleasedByItsLastClose() {
        Settings settings = new Settings();
        // getInstance returns the one shared index, and each open adds to its count.
        SharedCpeIndex index = SharedCpeIndex.getInstance();
        index.open(settings);
        index.open(settings);
        index.close();
        // One open is still outstanding, so the index still parses queries.
        assertNotNull(index.parseQuery("vendor:a"));
        index.close();
        // Released: the query parser is gone.
        assertThrows(NullPointerException.class, () -> index.parseQuery("vendor:a"));
        settings.cleanup();
    }

    @Test
    void indexEntriesOfOnePairAreOneSetElement() {
        // Only vendor and product are set alike; count and score differ, and the set still holds
        // one element.
        IndexEntry first = new IndexEntry();
        IndexEntry second = new IndexEntry();
        for (IndexEntry e : List.of(first, second)) {
            e.vendor = "apache";
            e.product = "commons-io";
        }
        second.count = 2;
        second.score = 0.5f;
        assertEquals(1, new HashSet<>(List.of(first, second)).size());
    }
}
