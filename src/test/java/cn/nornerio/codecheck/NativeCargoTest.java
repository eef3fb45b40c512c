/*
 * Analyses a Cargo project whose Cargo.lock is already present, so the lock supplies versions and
 * edges. Crates from Cargo.toml's main and target tables must appear as cargo dependencies. Edges
 * are drawn from the dependencies lists in the lock. The fixture mixes in a multi-line inline
 * table, a path dependency, a dependency cycle, a crate missing from the lock and two locked
 * versions of one crate.
 */
package cn.nornerio.codecheck;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A Cargo project with its Cargo.lock (cargo generate-lockfile runs only without a lock). */
class NativeCargoTest {

    @TempDir
    Path tmp;

    /**
     * serde is an inline table whose features array spans lines; the workspace member demo-macros dev-depends on
     * demo, a cycle in the lock; log was added to Cargo.toml after the lock was written; two versions of syn are locked; two target tables.
     */
    @Test
    void cratesAndTheirLockedTreeAreCargoDependencies() throws IOException {
        // Cargo.toml's [dependencies] and both target tables are read; libc is declared but never
        // locked, and winapi is locked at 0.3.9.
        JSONObject result = ProjectJobs.analyse(tmp, "cargo", Map.of(
                "Cargo.toml", ProjectJobs.text("[package]\nname = \"demo\"\nversion = \"0.1.0\"\n\n[dependencies]\n"
                        + "serde = { version = \"1.0\", features = [\n  \"derive\",\n] }\n"
                        + "demo-macros = { path = \"macros\" }\nlog = { version = \"0.4\" }\n\n"
                        + "[target.'cfg(unix)'.dependencies]\nlibc = \"0.2\"\n\n[target.'cfg(windows)'.dependencies]\nwinapi = \"0.3\"\n"),
                "Cargo.lock", ProjectJobs.text("version = 3\n\n[[package]]\nname = \"demo\"\nversion = \"0.1.0\"\n"
                        + "dependencies = [\n \"demo-macros\",\n \"serde\",\n]\n\n"
                        + "[[package]]\nname = \"demo-macros\"\nversion = \"0.1.0\"\ndependencies = [\n \"demo\",\n \"syn 1.0.109\",\n]\n\n"
                        + "[[package]]\nname = \"serde\"\nversion = \"1.0.130\"\n"
                        + "dependencies = [\n \"serde_derive\",\n]\n\n[[package]]\nname = \"serde_derive\"\nversion = \"1.0.130\"\n"
                        + "dependencies = [\n \"syn 2.0.39\",\n]\n\n[[package]]\nname = \"syn\"\nversion = \"1.0.109\"\n\n"
                        + "[[package]]\nname = \"syn\"\nversion = \"2.0.39\"\n\n[[package]]\nname = \"winapi\"\nversion = \"0.3.9\"\n")));
        // log has no lock entry, so it keeps the requirement 0.4 from Cargo.toml, while serde and
        // winapi take their locked versions 1.0.130 and 0.3.9.
        assertTrue(ProjectJobs.dependencies(result).containsAll(Set.of("cargo demo 0.1.0", "cargo serde 1.0.130",
                "cargo serde_derive 1.0.130", "cargo demo-macros 0.1.0", "cargo log 0.4", "cargo syn 1.0.109", "cargo syn 2.0.39",
                "cargo winapi 0.3.9")), result.toJSONString());
        // Lock entries such as "syn 1.0.109" carry a version because two syn packages are locked,
        // so each edge reaches the right one. The demo and demo-macros cycle must give both edges
        // without looping.
        assertTrue(ProjectJobs.treeEdges(result).containsAll(Set.of("demo 0.1.0 > serde 1.0.130",
                "serde 1.0.130 > serde_derive 1.0.130", "demo 0.1.0 > demo-macros 0.1.0", "demo-macros 0.1.0 > demo 0.1.0",
                "demo-macros 0.1.0 > syn 1.0.109", "serde_derive 1.0.130 > syn 2.0.39")),
                result.toJSONString());
    }
}
