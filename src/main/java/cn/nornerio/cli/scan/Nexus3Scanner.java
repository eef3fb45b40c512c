/*
 * Collects Nexus 3 metadata paths through FileCollector and parses each with
 * ArtifactParser.parseArtifact. Each path that parses becomes a ScanResult named by the artifact's
 * appName; paths that do not parse are skipped.
 */
package cn.nornerio.cli.scan;

import cn.nornerio.cli.tool.memory.Cache;
import cn.nornerio.fileio.ArtifactParser;
import cn.nornerio.fileio.OutputUtils;
import cn.nornerio.model.cli.ScanResult;
import cn.nornerio.model2.ScanParam;
import cn.nornerio.model2.Nexus3Artifact;

import java.util.List;

public final class Nexus3Scanner extends ScanTask {

    @Override
    public final void doScan(ScanParam scanParam, Cache cache) {
        List<String> scanFilePaths;
        if (OutputUtils.isEmpty(scanFilePaths = new FileCollector("nexus3", cache).collectFiles(scanParam.scanPath))) {
            return;
        }

        scanFilePaths.stream().forEach(e -> {
            Nexus3Artifact nexus3Artifact;
            if ((nexus3Artifact = ArtifactParser.parseArtifact(e)) != null) {
                // The reported path swaps the .properties name for its .bytes counterpart, so for
                // example a/b.properties is reported as a/b.bytes.
                results.add(new ScanResult(e.replaceAll(".properties", ".bytes"), nexus3Artifact.appName));
            }
        });

    }

}
