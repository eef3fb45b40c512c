/*
 * Runs go.mod files through a Phase_12 analysis. A well-formed file must give its requirements as
 * Golang dependencies under the module; a truncated one must give an error log.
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

/** A go.mod module (go mod edit -json where go is installed, the text fallback otherwise). */
class NativeGoModTest {

    @TempDir
    Path tmp;

    @Test
    void goModRequirementsAreGolangDependenciesUnderTheModule() throws IOException {
        // The v prefixes are removed, and a requirement marked // indirect still counts. The tree
        // root is the module path with version unknown.
        JSONObject result = ProjectJobs.analyse(tmp, "gomod", Map.of("go.mod", ProjectJobs.text(
                "module example.com/demo\n\ngo 1.20\n\nrequire (\n\tgithub.com/pkg/errors v0.9.1\n"
                        + "\tgolang.org/x/text v0.3.7 // indirect\n)\n")));
        assertTrue(ProjectJobs.dependencies(result).containsAll(Set.of(
                "Golang github.com/pkg/errors 0.9.1", "Golang golang.org/x/text 0.3.7")), result.toJSONString());
        assertTrue(ProjectJobs.treeEdges(result).containsAll(Set.of(
                "example.com/demo unknown > github.com/pkg/errors 0.9.1",
                "example.com/demo unknown > golang.org/x/text 0.3.7")), result.toJSONString());
    }

    @Test
    void malformedGoModGivesAnErrLog() throws IOException {
        // The require block never closes, so parsing fails. assertEquals expects exactly this one
        // error log under the analyzer's name and the parse step.
        JSONObject result = ProjectJobs.analyse(tmp, "gobad", Map.of("go.mod", ProjectJobs.text(
                "module example.com/bad\n\nrequire (\n\tgithub.com/pkg/errors v0.9.1\n")));
        assertEquals(Set.of("Golang Mod Analyzer analyzer_command_parse"), ProjectJobs.errLogs(result), result.toJSONString());
    }
}
