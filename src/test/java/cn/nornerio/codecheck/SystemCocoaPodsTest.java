/*
 * Checks Package.swift, Podfile.lock and podspec manifests, each zipped in folder D by
 * ProjectJobs.zip and run through phase12. Results are compared as sets from dependencies and
 * sortedTrees, so output order does not matter.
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
 * Swift Package Manager and CocoaPods manifests through the in-process collect-feature job.
 */
class SystemCocoaPodsTest {

    @TempDir
    Path tmp;

    @Test
    void packageSwiftGivesItsPackages() throws IOException {
        // SwiftyJSON is pinned with .exact and Alamofire with from:, and both versions are taken
        // as written.
        JSONObject feature = ProjectJobs.phase12(ProjectJobs.zip(tmp, "D", Map.of("Package.swift",
                "// swift-tools-version:5.5\nimport PackageDescription\n\nlet package = Package(\n"
                        + "    name: \"Demo\",\n    dependencies: [\n"
                        + "        .package(name: \"SwiftyJSON\", url: \"https://github.com/SwiftyJSON/SwiftyJSON.git\", .exact(\"5.0.1\")),\n"
                        + "        .package(name: \"Alamofire\", url: \"https://github.com/Alamofire/Alamofire.git\", from: \"5.4.0\"),\n"
                        + "    ],\n    targets: [.target(name: \"Demo\")]\n)\n")));
        // Swift packages carry the cocoapods:swift prefix, which keeps them apart from pods.
        assertEquals(Set.of("cocoapods:swift Alamofire 5.4.0", "cocoapods:swift SwiftyJSON 5.0.1"),
                ProjectJobs.dependencies(feature));
        // The root is the folder name D with version unknown, and the children are sorted by name.
        assertEquals(Set.of("D@unknown(Alamofire@5.4.0,SwiftyJSON@5.0.1)"), ProjectJobs.sortedTrees(feature));
    }

    @Test
    void podfileLockGivesLockedPodsAndTheirTree() throws IOException {
        // In the lock, AFNetworking 4.0.1 requires its Reachability subspec. The Podfile and the
        // DEPENDENCIES section give only ranges.
        JSONObject feature = ProjectJobs.phase12(ProjectJobs.zip(tmp, "D", Map.of("Podfile.lock",
                "PODS:\n  - AFNetworking (4.0.1):\n    - AFNetworking/Reachability (= 4.0.1)\n"
                        + "  - AFNetworking/Reachability (4.0.1)\n  - SDWebImage (5.12.1)\n\n"
                        + "DEPENDENCIES:\n  - AFNetworking (~> 4.0)\n  - SDWebImage\n\nCOCOAPODS: 1.11.2\n",
                "Podfile", "pod 'AFNetworking', '~> 4.0'\npod 'SDWebImage'\n")));
        // Versions come from the PODS section, not from ~> 4.0, and the subspec is counted as a
        // package of its own.
        assertEquals(Set.of("cocoapods AFNetworking 4.0.1", "cocoapods AFNetworking/Reachability 4.0.1",
                "cocoapods SDWebImage 5.12.1"), ProjectJobs.dependencies(feature));
        // The subspec nests under AFNetworking instead of sitting at top level.
        assertEquals(Set.of("D@unknown(AFNetworking@4.0.1(AFNetworking/Reachability@4.0.1),SDWebImage@5.12.1)"),
                ProjectJobs.sortedTrees(feature));
    }

    @Test
    void podspecGivesItsDependencies() throws IOException {
        JSONObject feature = ProjectJobs.phase12(ProjectJobs.zip(tmp, "D", Map.of("Demo.podspec",
                "Pod::Spec.new do |s|\n  s.name = 'DemoKit'\n  s.version = '0.3.0'\n"
                        + "  s.dependency 'Masonry', '~> 1.1'\nend\n")));
        // Only the dependency is reported. Its ~> 1.1 range gives version 1.1, and DemoKit itself
        // is not listed.
        assertEquals(Set.of("cocoapods Masonry 1.1"), ProjectJobs.dependencies(feature));
    }
}
