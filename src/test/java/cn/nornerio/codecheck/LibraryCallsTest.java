package cn.nornerio.codecheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.nornerio.common.dependency.Dependency;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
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
        File zip = ProjectJobs.zip(tmp, "D", Map.of("package.json", "{\"name\":\"d\",\"version\":\"1.0.0\"}"));
        App app = new App();
        Engine engine = app.getEngine(new String[] {zip.getPath()});
        // The extracted files are still there until the caller clears the engine.
        assertTrue(engine.getDependencies().length > 0);
        for (Dependency dependency : engine.getDependencies()) {
            assertTrue(dependency.getActualFile().exists(), dependency.getActualFilePath());
        }
        app.clear(engine);
        // A file-name pattern without a folder is looked up in the current folder.
        engine = app.getEngine(new String[] {"no-such-file*.zip"});
        assertEquals(0, engine.getDependencies().length);
        app.clear(engine);
    }
}
