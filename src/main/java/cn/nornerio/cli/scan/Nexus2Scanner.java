/*
 * Collects Nexus 2 jar paths through FileCollector and turns each one that
 * ArtifactParser.parseNexus2 understands into a ScanResult. In GA merge mode the results are
 * grouped in resultsByGroup under the artifact key. In any other mode they go flat into results,
 * labelled groupId_artifactId_version.
 */
package cn.nornerio.cli.scan;

import cn.nornerio.cli.tool.memory.Cache;
import cn.nornerio.fileio.ArtifactParser;
import cn.nornerio.fileio.OutputUtils;
import cn.nornerio.model.cli.ScanResult;
import cn.nornerio.model2.Nexus2Artifact;
import cn.nornerio.model2.ScanParam;

import com.google.common.collect.Lists;

import java.util.List;

public final class Nexus2Scanner extends ScanTask {

    @Override
    public final void doScan(ScanParam scanParam, Cache cache) {

        List<String> scanFilePaths;
        // Returns early when nothing was collected, leaving both result containers untouched.
        if (OutputUtils.isEmpty(scanFilePaths = new FileCollector("nexus2", cache).collectFiles(scanParam.scanPath))) {
            return;
        }

        //按GA
        if ("GA".equalsIgnoreCase(scanParam.mergeMode)) {
            scanFilePaths.stream().forEach(e -> {
                Nexus2Artifact nexus2Artifact;
                if ((nexus2Artifact = ArtifactParser.parseNexus2(e)) != null) {
                    //该GA尚无分组
                    if (!resultsByGroup.keySet().contains(nexus2Artifact.getKey())) {
                        resultsByGroup.put(
                                nexus2Artifact.getKey(),
                                Lists.newArrayList(new ScanResult(e, nexus2Artifact.getKey()))
                        );
                    } else {
                        resultsByGroup.get(nexus2Artifact.getKey()).add(new ScanResult(e, nexus2Artifact.getKey()));
                    }
                }
            });
        } else {
            scanFilePaths.stream().forEach(e -> {
                Nexus2Artifact nexus2Artifact;
                if ((nexus2Artifact = ArtifactParser.parseNexus2(e)) != null) {
                    //放进results
                    results.add(new ScanResult(e, nexus2Artifact.groupId + "_" + nexus2Artifact.artifactId + "_" + nexus2Artifact.version));
                }
            });
        }
    }

}
