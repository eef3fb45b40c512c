/*
 * Checks how Python requirements, imports, a pipdeptree-style tree and wheel METADATA become pip
 * and python packages. Most tests write files through ProjectJobs.analyse. One test builds an
 * Engine by hand, filling its tree, import set, temp dir, requirements path and dependencies. It
 * then runs PythonDependencyHandler's detail step and its optimise step, in that order, and reads
 * the engine's dependencies after each.
 */
package cn.nornerio.codecheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.nornerio.codecheck.dependency.PythonDependencyHandler;
import cn.nornerio.common.data.nexus.GradleNode;
import cn.nornerio.common.dependency.Confidence;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.dependency.naming.PackageURLBuilder;
import cn.nornerio.common.dependency.naming.PurlIdentifier;
import cn.nornerio.common.vo.Settings;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Python projects and distributions analysed in process; pip, pipreqs and virtualenv are absent, so the
 * code's own fallback runs.
 */
class ScriptPythonTest {

    @TempDir
    Path tmp;

    @Test
    void requirementsGiveVersionsOfTheImportedPackagesWhateverTheirCaseOrMapping() throws IOException {
        // The requirements hold a comment, an extra with an environment marker, mixed case and a
        // VCS line with no version. The imports include os, an aliased yaml, and bs4 and
        // importlib_metadata, which the requirements don't name.
        JSONObject feature = ProjectJobs.analyse(tmp, "app", Map.of(
                "requirements.txt", "# pinned\nrequests==2.31.0\nFlask[async]==2.0.1 ; python_version >= '3'\nPyYAML==6.0\n"
                        + "git+https://example.invalid/tool.git\n",
                "app.py", "import os, requests\nfrom flask import Flask\nimport yaml as y\nimport bs4\n"
                        + "import importlib_metadata\n"));

        // Import names map to distribution names: yaml to PyYAML, bs4 to beautifulsoup4, and
        // importlib_metadata to importlib-metadata. Flask[async]==2.0.1 becomes flask 2.0.1.
        // Unpinned packages get fillWithDBLatestVersion, and os and the git line give nothing.
        assertEquals(Map.of("pip requests", "2.31.0", "pip flask", "2.0.1", "pip PyYAML", "6.0",
                "pip beautifulsoup4", "fillWithDBLatestVersion", "pip importlib-metadata", "fillWithDBLatestVersion"),
                ProjectJobs.packages(feature));
    }

    /**
     * pipdeptree's tree comes from a virtualenv, which is not here: the handler's steps run on an engine holding
     * such a tree (requests, with idna under it) and pip dependencies.
     */
    @Test
    void pipTreeDropsUnmatchedImportsAndDetailsPackagesWhoseOwnerIsNoDependency() throws Exception {
        File requirements = new File(tmp.toFile(), "requirements.txt");
        FileUtils.writeStringToFile(requirements, "requests==2.31.0\n", StandardCharsets.UTF_8);
        // The tree is requests 2.31.0 with idna 3.4 below it, both of type pip.
        GradleNode requests = new GradleNode("", "requests", "2.31.0", "pip");
        requests.addChildNode(new GradleNode("", "idna", "3.4", "pip"));
        Engine engine = new Engine(new Settings());
        // List.of is immutable, so the engine gets a mutable copy.
        engine.setGradleDependencyTrees(new ArrayList<>(List.of(requests)));
        // bs4 is imported but matches nothing in the tree or in the requirements.
        engine.getPythonImportSet().add("bs4");
        engine.getTmpDepInfo().put("tmpDir", tmp.toString());
        engine.addPythonRequiresPaths(requirements.getPath());
        // idna is added first, so getDependencies()[0] below is idna.
        engine.addDependency(pip("idna", "3.4"));
        engine.addDependency(pip("bs4", "fillWithDBLatestVersion"));
        PythonDependencyHandler handler = new PythonDependencyHandler(engine);

        // This must run before checkAndOptimizePythonDependencies, because the first assertion
        // reads the depAll this step fills.
        handler.setPipDependencyDetails();
        // A round trip through fastjson exposes depAll as JSON. idna is expected to be indirect,
        // with its tree parent requests as evidence.
        JSONObject idna = JSON.parseObject(JSON.toJSONString(engine.getDependencies()[0])).getJSONArray("depAll").getJSONObject(0);
        assertEquals("间接依赖 requests", idna.getString("depRank") + " " + idna.getString("evidence"));
        handler.checkAndOptimizePythonDependencies();
        // After optimising, bs4 is gone and requests is present, so the names read idna then
        // requests.
        assertEquals(List.of("idna", "requests"), Arrays.stream(engine.getDependencies()).map(Dependency::getName).collect(Collectors.toList()));
    }

    /**
     * Builds a pip Dependency whose pypi package URL carries the same name and version, at HIGHEST
     * confidence.
     */
    private static Dependency pip(String name, String version) throws Exception {
        Dependency dependency = new Dependency("pip", "", "", null, name, version, true);
        dependency.addSoftwareIdentifier(new PurlIdentifier(PackageURLBuilder.aPackageURL().withType("pypi").withName(name)
                .withVersion(version).build(), Confidence.HIGHEST));
        return dependency;
    }

    @Test
    void wheelMetadataGivesThePythonDistribution() throws IOException {
        // The Name: body after the blank line is expected to be ignored, and Requires-Dist six
        // adds no package.
        JSONObject feature = ProjectJobs.analyse(tmp, "site", Map.of(
                "demo-1.0.dist-info/METADATA", "Metadata-Version: 2.1\nName: demo\nVersion: 1.0\nRequires-Dist: six\n\nName: body\n"));

        assertEquals(Map.of("python demo", "1.0"), ProjectJobs.packages(feature));
        // The distribution alone forms the tree, rendered as name:version.
        assertEquals("demo:1.0", ProjectJobs.trees(feature));
    }

    @Test
    void emptyRequirementsGiveAnEmptyResult() throws IOException {
        // An empty requirements file must give no packages, an empty tree string and no error log
        // entries.
        JSONObject feature = ProjectJobs.analyse(tmp, "empty", Map.of("requirements.txt", ""));

        assertEquals(Map.of(), ProjectJobs.packages(feature));
        assertEquals("", ProjectJobs.trees(feature));
        assertTrue(feature.getJSONArray("errLogs").isEmpty());
    }
}
