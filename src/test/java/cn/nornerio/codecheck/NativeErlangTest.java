package cn.nornerio.codecheck;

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

    @Test
    void rebarDepsAreErlangDependencies() throws IOException {
        JSONObject result = ProjectJobs.analyse(tmp, "erl", Map.of("rebar.config", ProjectJobs.text(
                "{erl_opts, [debug_info]}.\n{deps, [\n    {cowboy, \"2.9.0\"},\n    {jsx, \"3.1.0\"}\n]}.\n")));
        assertTrue(ProjectJobs.dependencies(result).containsAll(Set.of("erlang cowboy 2.9.0", "erlang jsx 3.1.0")),
                result.toJSONString());
        assertTrue(ProjectJobs.treeEdges(result).containsAll(Set.of("erl unknown > cowboy 2.9.0", "erl unknown > jsx 3.1.0")),
                result.toJSONString());
    }
}
