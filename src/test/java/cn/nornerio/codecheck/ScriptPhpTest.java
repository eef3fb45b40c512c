/*
 * Checks that composer.json with composer.lock gives php packages and a flat tree. It also checks
 * that, without a lock, a composer install run in the project folder writes one, and that a lock
 * beside a Gemfile.lock keeps both ecosystems' results.
 */
package cn.nornerio.codecheck;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A composer project with its composer.lock, analysed in process; without a lock, composer install writes it.
 */
class ScriptPhpTest {

    @TempDir
    Path tmp;

    @Test
    void composerLockGivesThePackages() throws IOException {
        // The php platform requirement in composer.json is not reported as a package. psr/log
        // comes only from the lock, as a requirement of monolog.
        JSONObject feature = ProjectJobs.analyse(tmp, "shop", Map.of(
                "composer.json", "{\"require\":{\"php\":\">=7.4\",\"monolog/monolog\":\"^2.0\"}}",
                "composer.lock", "{\"packages\":[{\"name\":\"monolog/monolog\",\"version\":\"2.9.1\",\"require\":{\"psr/log\":\"^1.0\"}},"
                        + "{\"name\":\"psr/log\",\"version\":\"1.1.4\"}],\"packages-dev\":[]}"));

        assertEquals(Map.of("php monolog/monolog", "2.9.1", "php psr/log", "1.1.4"), ProjectJobs.packages(feature));
        // Both locked packages sit flat under the project name with an empty version, even though
        // monolog requires psr/log.
        assertEquals("shop:[monolog/monolog:2.9.1,psr/log:1.1.4]", ProjectJobs.trees(feature));
    }

    /** The project's folder name has a space; composer install runs in that folder and its lock gives the packages. */
    @Test
    void composerInstallRunsInTheProjectFolder() throws Exception {
        // The fake composer writes a one-package lock into its working directory only when its
        // first argument is install, then exits 0. The lock therefore exists only if install ran
        // in the project folder.
        String path = ProjectJobs.pathWithTool(tmp, "composer", "[ \"$1\" = install ] && echo "
                + "'{\"packages\":[{\"name\":\"psr/log\",\"version\":\"1.1.4\"}]}' > composer.lock\nexit 0\n");
        // The folder name "my shop" contains a space, and the lock written inside it must still be
        // found.
        JSONObject result = ProjectJobs.analyseInChild(tmp, "my shop", Map.of("composer.json", "{\"require\":{\"psr/log\":\"^1.0\"}}"),
                path);

        assertEquals(Map.of("php psr/log", "1.1.4"), ProjectJobs.packages(result));
    }

    @Test
    void composerLockBesideOtherEcosystemsLeavesTheirTrees() throws IOException {
        JSONObject feature = ProjectJobs.analyse(tmp, "mixed", Map.of(
                "composer.lock", "{\"packages\":[{\"name\":\"psr/log\",\"version\":\"1.1.4\"}]}",
                "Gemfile.lock", "GEM\n  specs:\n    rack (2.2.3)\n\nDEPENDENCIES\n  rack\n"));

        assertEquals(Map.of("php psr/log", "1.1.4", "rubygems rack", "2.2.3"), ProjectJobs.packages(feature));
        // The composer tree renders with an empty version, as mixed:[...], while the Gemfile tree
        // renders as mixed:unknown[...].
        assertEquals("mixed:[psr/log:1.1.4]mixed:unknown[rack:2.2.3]", ProjectJobs.trees(feature));
    }
}
