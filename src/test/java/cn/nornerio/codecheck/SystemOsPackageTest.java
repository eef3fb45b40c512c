/*
 * Checks that OS package databases, zipped and run through phase12, give packages keyed by
 * distribution and release. These are a dpkg available file with etc/debian_version, and an apk
 * installed file with etc/alpine-release. AVAILABLE is shared with the docker image test, so both
 * expect the same Debian entries.
 */
package cn.nornerio.codecheck;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Debian and Alpine package databases through the collect-feature job.
 */
class SystemOsPackageTest {

    /**
     * Two dpkg blocks, each ended by a blank line, and zlib1g depends on libc6 (>= 2.14).
     */
    static final String AVAILABLE = "Package: libc6\nArchitecture: amd64\nVersion: 2.36-9\n\n"
            + "Package: zlib1g\nArchitecture: amd64\nVersion: 1:1.2.13.dfsg-1\nDepends: libc6 (>= 2.14)\n\n";

    /**
     * Two apk blocks in which P gives the name, V the version and A the architecture.
     */
    private static final Map<String, String> ALPINE = Map.of("etc/alpine-release", "3.18.4\n",
            "lib/apk/db/installed", "C:Q1abc=\nP:musl\nV:1.2.4-r2\nA:x86_64\n\n"
                    + "C:Q1def=\nP:busybox\nV:1.36.1-r5\nA:x86_64\n\n");

    @TempDir
    Path tmp;

    @Test
    void dpkgAvailableGivesPackagesOfTheDebianVersion() throws IOException {
        JSONObject feature = ProjectJobs.phase12(ProjectJobs.zip(tmp, "D",
                Map.of("var/lib/dpkg/available", AVAILABLE, "etc/debian_version", "12.4\n")));
        // The Depends constraint adds a second libc6 entry at 2.14, so libc6 appears twice. Every
        // key carries debian:12.4.
        assertEquals(Set.of("debian:12.4 libc6 2.14", "debian:12.4 libc6 2.36-9", "debian:12.4 zlib1g 1:1.2.13.dfsg-1"),
                ProjectJobs.dependencies(feature));
        // The root is unknown@unknown, and libc6 2.14 nests under zlib1g.
        assertEquals(Set.of("unknown@unknown(libc6@2.36-9,zlib1g@1:1.2.13.dfsg-1(libc6@2.14))"), ProjectJobs.sortedTrees(feature));
    }

    @Test
    void dpkgBlockWithoutArchitectureIsSkippedAndTheRestKept() throws IOException {
        // A leading block without an Architecture line is skipped, and the blocks after it are
        // still read.
        JSONObject feature = ProjectJobs.phase12(ProjectJobs.zip(tmp, "D", Map.of("var/lib/dpkg/available",
                "Package: broken\nVersion: 1\n\n" + AVAILABLE, "etc/debian_version", "12.4\n")));
        assertEquals(Set.of("debian:12.4 libc6 2.14", "debian:12.4 libc6 2.36-9", "debian:12.4 zlib1g 1:1.2.13.dfsg-1"),
                ProjectJobs.dependencies(feature));
    }

    @Test
    void dpkgAvailableWithoutATrailingBlankLineKeepsItsLastPackage() throws IOException {
        // The file ends right after the Version line with no blank line, and its only block must
        // still be kept.
        String libc = "Package: libc6\nArchitecture: amd64\nVersion: 2.36-9\n";
        JSONObject one = ProjectJobs.phase12(ProjectJobs.zip(tmp, "one", Map.of("var/lib/dpkg/available", libc, "etc/debian_version", "12.4\n")));
        assertEquals(Set.of("debian:12.4 libc6 2.36-9"), ProjectJobs.dependencies(one));
        // Two blocks with a single blank line between them and none at the end, so the last block
        // is again the one at risk.
        JSONObject two = ProjectJobs.phase12(ProjectJobs.zip(tmp, "two", Map.of("var/lib/dpkg/available",
                libc + "\nPackage: zlib1g\nArchitecture: amd64\nVersion: 1:1.2.13.dfsg-1\n", "etc/debian_version", "12.4\n")));
        assertEquals(Set.of("debian:12.4 libc6 2.36-9", "debian:12.4 zlib1g 1:1.2.13.dfsg-1"), ProjectJobs.dependencies(two));
    }

    @Test
    void apkInstalledGivesPackagesOfTheAlpineVersion() throws IOException {
        JSONObject feature = ProjectJobs.phase12(ProjectJobs.zip(tmp, "D", ALPINE));
        // Release 3.18.4 is shortened to 3.18 in the keys.
        assertEquals(Set.of("alpine:3.18 busybox 1.36.1-r5", "alpine:3.18 musl 1.2.4-r2"), ProjectJobs.dependencies(feature));
        // The root is the zip file name D.zip with an empty version, unlike Debian's
        // unknown@unknown.
        assertEquals(Set.of("D.zip@(busybox@1.36.1-r5,musl@1.2.4-r2)"), ProjectJobs.sortedTrees(feature));
    }

    @Test
    void debianVersionAloneDoesNotReportTheHostsPackages() throws IOException {
        // A release file with no package database must give no packages at all, so nothing from
        // the machine running the test is reported.
        JSONObject feature = ProjectJobs.phase12(ProjectJobs.zip(tmp, "D", Map.of("etc/debian_version", "12.4\n")));
        assertEquals(Set.of(), ProjectJobs.dependencies(feature));
    }

    @Test
    void apkInstalledFromACollectedFeatureKeepsItsTreeInTheService() throws IOException {
        // collectAndProcess runs the collected feature on through processing, and the apk tree
        // must survive that step unchanged.
        JSONObject result = ProjectJobs.collectAndProcess(tmp, "D", ALPINE);
        assertEquals(Set.of("D.zip@(busybox@1.36.1-r5,musl@1.2.4-r2)"), ProjectJobs.sortedTrees(result));
    }
}
