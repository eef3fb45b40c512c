/*
 * Checks rebar.config handling in two ways. With the file parse, two configs in one zip each get
 * their own tree root. With a rebar3 on a child JVM's PATH, the printed tree supplies every name
 * and version, nested ones too.
 */
package cn.nornerio.codecheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A rebar.config project (rebar3 tree, or the file parse where rebar3 is missing). */
class NativeErlangTest {

    @TempDir
    Path tmp;

    /** A git dependency with a tag gives its tag as version; one whose url stands on a line of its own is left out. */
    @Test
    void rebarDepsAreErlangDependencies() throws IOException {
        // b/rebar.config lies in a subfolder, and the edges below show that folder name b becoming
        // that file's root.
        JSONObject result = ProjectJobs.analyse(tmp, "erl", Map.of("rebar.config", ProjectJobs.text(
                "{erl_opts, [debug_info]}.\n{deps, [\n    {cowboy, \"2.9.0\"},\n    {jsx, \"3.1.0\"},\n"
                        + "    {cowlib, {git, \"https://github.com/ninenines/cowlib\", {tag, \"2.11.0\"}}}\n]}.\n"),
                "b/rebar.config", ProjectJobs.text("{deps, [\n    {ranch, \"1.8.0\"},\n"
                        + "    {gun, {git,\n        \"https://github.com/ninenines/gun.git\"}}\n]}.\n")));
        assertTrue(ProjectJobs.dependencies(result).containsAll(Set.of("erlang cowboy 2.9.0", "erlang jsx 3.1.0",
                "erlang cowlib 2.11.0", "erlang ranch 1.8.0")), result.toJSONString());
        // The roots carry version unknown. The top-level config's root is erl, the folder the zip
        // puts everything under.
        assertTrue(ProjectJobs.treeEdges(result).containsAll(Set.of("erl unknown > cowboy 2.9.0", "erl unknown > jsx 3.1.0",
                "erl unknown > cowlib 2.11.0", "b unknown > ranch 1.8.0")), result.toJSONString());
    }

    /** Where rebar3 runs, its tree (drawn with box characters) gives the names and versions. */
    @Test
    void rebarTreeGivesTheNamesAndVersions() throws Exception {
        // The script prints a status line, then a tree whose names and versions are joined by ─,
        // with cowlib nested under cowboy.
        String path = ProjectJobs.pathWithTool(tmp, "rebar3", "printf '===> Verifying dependencies...\\n"
                + "├─ cowboy─2.9.0 (hex package)\\n│  └─ cowlib─2.11.0 (hex package)\\n└─ meck─0.9.2 (hex package)\\n'\n");
        JSONObject result = ProjectJobs.analyseInChild(tmp, "erl", Map.of("rebar.config", ProjectJobs.text(
                "{deps, [{cowboy, \"2.9.0\"}, {meck, \"0.9.2\"}]}.\n")),
                path);
        // cowlib appears although rebar.config does not list it, so the result comes from the tree
        // and not the file. assertEquals allows no other entry.
        assertEquals(Set.of("erlang cowboy 2.9.0", "erlang cowlib 2.11.0", "erlang meck 0.9.2"), ProjectJobs.dependencies(result));
    }
}
