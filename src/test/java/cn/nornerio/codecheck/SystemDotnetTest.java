/*
 * Checks that .csproj, packages.config and .nuspec files, zipped and run through phase12, give
 * nuget dependencies. It also checks that a broken .csproj leaves an error log while the other
 * files still count.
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

/**
 * .NET manifests through the in-process collect-feature job.
 */
class SystemDotnetTest {

    @TempDir
    Path tmp;

    @Test
    void csprojPackageReferencesGiveNugetDependencies() throws IOException {
        // Newtonsoft.Json gives its version as an attribute, and Serilog gives it as a nested
        // Version element.
        JSONObject feature = ProjectJobs.phase12(ProjectJobs.zip(tmp, "D", Map.of("App.csproj",
                "<Project Sdk=\"Microsoft.NET.Sdk\">\n  <ItemGroup>\n"
                        + "    <PackageReference Include=\"Newtonsoft.Json\" Version=\"13.0.1\" />\n"
                        + "    <PackageReference Include=\"Serilog\">\n      <Version>2.10.0</Version>\n"
                        + "    </PackageReference>\n  </ItemGroup>\n</Project>\n")));
        // Both version forms yield the same "nuget name version" shape.
        assertEquals(Set.of("nuget Newtonsoft.Json 13.0.1", "nuget Serilog 2.10.0"), ProjectJobs.dependencies(feature));
    }

    @Test
    void packagesConfigGivesNugetDependencies() throws IOException {
        // Each package id and version are read, and targetFramework plays no part in the result.
        JSONObject feature = ProjectJobs.phase12(ProjectJobs.zip(tmp, "D", Map.of("packages.config",
                "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<packages>\n"
                        + "  <package id=\"EntityFramework\" version=\"6.4.4\" targetFramework=\"net48\" />\n"
                        + "  <package id=\"log4net\" version=\"2.0.12\" targetFramework=\"net48\" />\n</packages>\n")));
        assertEquals(Set.of("nuget EntityFramework 6.4.4", "nuget log4net 2.0.12"), ProjectJobs.dependencies(feature));
    }

    @Test
    void nuspecGivesItsDependenciesUnderThePackage() throws IOException {
        // The nuspec has an XML namespace and its own id and version. Its dependencies sit in a
        // group for one framework.
        JSONObject feature = ProjectJobs.phase12(ProjectJobs.zip(tmp, "D", Map.of("Demo.nuspec",
                "<?xml version=\"1.0\"?>\n"
                        + "<package xmlns=\"http://schemas.microsoft.com/packaging/2013/05/nuspec.xsd\">\n"
                        + "  <metadata>\n    <id>Demo.Lib</id>\n    <version>1.2.3</version>\n    <dependencies>\n"
                        + "      <group targetFramework=\"netstandard2.0\">\n"
                        + "        <dependency id=\"Polly\" version=\"7.2.2\" />\n"
                        + "        <dependency id=\"Dapper\" version=\"2.0.90\" />\n"
                        + "      </group>\n    </dependencies>\n  </metadata>\n</package>\n")));
        assertEquals(Set.of("nuget Dapper 2.0.90", "nuget Polly 7.2.2"), ProjectJobs.dependencies(feature));
        // The tree root is the nuspec's own id and version, not the folder D, and its children are
        // sorted.
        assertEquals(Set.of("Demo.Lib@1.2.3(Dapper@2.0.90,Polly@7.2.2)"), ProjectJobs.sortedTrees(feature));
    }

    @Test
    void nuspecDependenciesOutsideAGroupOrOnOneLineAreRead() throws IOException {
        // Flat puts its dependency straight under dependencies. Compact has everything on one
        // line, with a group and a self-closing dependency.
        JSONObject feature = ProjectJobs.phase12(ProjectJobs.zip(tmp, "D", Map.of(
                "Flat.nuspec", "<package><metadata><id>Flat</id><version>1.0.0</version><dependencies>\n"
                        + "  <dependency id=\"Polly\" version=\"7.2.2\" />\n</dependencies></metadata></package>\n",
                "Compact.nuspec", "<package><metadata><id>Compact</id><version>1.0.0</version><dependencies>"
                        + "<group><dependency id=\"Dapper\" version=\"2.0.90\"/></group>"
                        + "</dependencies></metadata></package>\n")));
        // Each file contributes its single dependency.
        assertEquals(Set.of("nuget Dapper 2.0.90", "nuget Polly 7.2.2"), ProjectJobs.dependencies(feature));
    }

    @Test
    void malformedCsprojGivesAnErrorLog() throws IOException {
        // App.csproj is unclosed XML, while packages.config is complete.
        JSONObject feature = ProjectJobs.phase12(ProjectJobs.zip(tmp, "D",
                Map.of("App.csproj", "<Project><ItemGroup>\n", "packages.config",
                        "<packages><package id=\"log4net\" version=\"2.0.12\"/></packages>")));
        // The csproj failure does not stop log4net from being read out of packages.config.
        assertEquals(Set.of("nuget log4net 2.0.12"), ProjectJobs.dependencies(feature));
        // The error log names the MSBuild Project Analyzer.
        assertTrue(feature.getJSONArray("errLogs").toJSONString().contains("MSBuild Project Analyzer"));
    }
}
