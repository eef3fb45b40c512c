package cn.nornerio.codecheck;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.nornerio.cli.CliStartup;
import cn.nornerio.server.service.AppCheckServiceImpl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Debian and Alpine package databases through the collect-feature job.
 */
class SystemOsPackageTest {

    static final String AVAILABLE = "Package: libc6\nArchitecture: amd64\nVersion: 2.36-9\n\n"
            + "Package: zlib1g\nArchitecture: amd64\nVersion: 1:1.2.13.dfsg-1\nDepends: libc6 (>= 2.14)\n\n";

    private static final Map<String, String> ALPINE = Map.of("etc/alpine-release", "3.18.4\n",
            "lib/apk/db/installed", "C:Q1abc=\nP:musl\nV:1.2.4-r2\nA:x86_64\n\n"
                    + "C:Q1def=\nP:busybox\nV:1.36.1-r5\nA:x86_64\n\n");

    @TempDir
    Path tmp;

    @Test
    void dpkgAvailableGivesPackagesOfTheDebianVersion() throws IOException {
        JSONObject feature = SystemJobs.phase12(SystemJobs.zip(tmp.toFile(),
                Map.of("var/lib/dpkg/available", AVAILABLE, "etc/debian_version", "12.4\n")));
        assertEquals(Set.of("debian:12.4 libc6 2.14", "debian:12.4 libc6 2.36-9", "debian:12.4 zlib1g 1:1.2.13.dfsg-1"),
                SystemJobs.packages(feature));
        assertEquals(Set.of("unknown@unknown(libc6@2.36-9,zlib1g@1:1.2.13.dfsg-1(libc6@2.14))"), SystemJobs.trees(feature));
    }

    @Test
    void dpkgBlockWithoutArchitectureIsSkippedAndTheRestKept() throws IOException {
        JSONObject feature = SystemJobs.phase12(SystemJobs.zip(tmp.toFile(), Map.of("var/lib/dpkg/available",
                "Package: broken\nVersion: 1\n\n" + AVAILABLE, "etc/debian_version", "12.4\n")));
        assertEquals(Set.of("debian:12.4 libc6 2.14", "debian:12.4 libc6 2.36-9", "debian:12.4 zlib1g 1:1.2.13.dfsg-1"),
                SystemJobs.packages(feature));
    }

    @Test
    void apkInstalledGivesPackagesOfTheAlpineVersion() throws IOException {
        JSONObject feature = SystemJobs.phase12(SystemJobs.zip(tmp.toFile(), ALPINE));
        assertEquals(Set.of("alpine:3.18 busybox 1.36.1-r5", "alpine:3.18 musl 1.2.4-r2"), SystemJobs.packages(feature));
        assertEquals(Set.of("D.zip@(busybox@1.36.1-r5,musl@1.2.4-r2)"), SystemJobs.trees(feature));
    }

    @Test
    void debianVersionAloneDoesNotReportTheHostsPackages() throws IOException {
        JSONObject feature = SystemJobs.phase12(SystemJobs.zip(tmp.toFile(), Map.of("etc/debian_version", "12.4\n")));
        assertEquals(Set.of(), SystemJobs.packages(feature));
    }

    @Test
    void apkInstalledFromACollectedFeatureKeepsItsTreeInTheService() throws IOException {
        File zip = SystemJobs.zip(tmp.toFile(), ALPINE);
        new CliStartup().start(new String[]{"--cliMode", "collectfeature", "--filePath", zip.getPath()});
        String collected = FileUtils.readFileToString(new File(tmp.toFile(), "D.zip.json"), StandardCharsets.UTF_8);
        JSONObject result = JSON.parseObject(new AppCheckServiceImpl().getDependencyCheckInfo(collected,
                "--parseFrom,4,--cliMode,collectfeature,--filePath," + zip.getPath()));
        assertEquals(Set.of("D.zip@(busybox@1.36.1-r5,musl@1.2.4-r2)"), SystemJobs.trees(result));
    }
}
