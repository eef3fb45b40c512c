/*
 * Covers a target with nothing to collect, a folder holding only readme.txt, both through the
 * command line for two phases and through FeatureHolder merging directly.
 */
package cn.nornerio.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.nornerio.model.cli.FeatureHolder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * cli/mode/ModeHandler with a target that yields no dependencies: an empty feature, not a failure.
 */
class ModeNoDependenciesTest {

    @TempDir
    Path tmp;

    @Test
    void targetWithoutDependenciesGivesAnEmptyFeature() throws IOException {
        File project = new File(tmp.toFile(), "docs");
        FileUtils.writeStringToFile(new File(project, "readme.txt"), "hello\n", StandardCharsets.UTF_8);
        // Pairs each phase with the featureType its feature must carry: Phase_1 gives offline,
        // Phase_12 gives online.
        String[][] phases = {{"Phase_1", "offline"}, {"Phase_12", "online"}};
        for (String[] phase : phases) {
            // A separate output folder per phase stops the second run from overwriting the first
            // run's readme.txt.json.
            File out = new File(tmp.toFile(), phase[0]);
            new CliStartup().start(new String[] {"--cliMode", "collectfeature", "--phase", phase[0], "--filePath",
                project.getPath(), "--collectOut", out.getPath()});
            JSONObject feature = JSON.parseObject(
                    FileUtils.readFileToString(new File(out, "readme.txt.json"), StandardCharsets.UTF_8));
            assertEquals(phase[1], feature.getString("featureType"));
            assertEquals(0, feature.getJSONArray("dependencies").size());
        }
    }

    @Test
    void mergedOnlineFeatureSkipsAPartWithoutDependencies() throws Exception {
        FeatureHolder<String> holder = new FeatureHolder<>();
        // This first part has an empty dependencies list and errLogs, yet the merge must still put
        // the second part's pom.xml first.
        holder.addFeature("{\"dependencies\":[],\"errLogs\":[]}");
        holder.addFeature("{\"dependencies\":[{\"fileName\":\"pom.xml\"}]}");
        JSONObject merged = JSON.parseObject(holder.mergeFeatures("Phase_12"));
        assertEquals("pom.xml", merged.getJSONArray("dependencies").getJSONObject(0).getString("fileName"));
    }
}
