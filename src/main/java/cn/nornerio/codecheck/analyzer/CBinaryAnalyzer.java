/*
 * Identifies native binaries with .dll, .exe or .so endings in the pre-information-collection
 * phase. For .dll and .exe paths, it asks PythonScriptRunner to detect a language. Only a "cmake"
 * result tags the dependency and reads PE version information. For .so paths, it always sets the
 * "elf-cmake" ecosystem, derives a name and version from the file name, and then hands the
 * dependency and engine to the ELF parser. Preparation does nothing.
 */
package cn.nornerio.codecheck.analyzer;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.codecheck.utils.FileFilterBuilder;
import cn.nornerio.codecheck.utils.PythonScriptRunner;
import cn.nornerio.codecheck.utils.binary2.ElfDependencyParser;
import cn.nornerio.codecheck.utils.binary2.PeDependencyParser;
import cn.nornerio.common.dependency.Dependency;

import java.io.File;
import java.io.FileFilter;

import javax.annotation.concurrent.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ThreadSafe
public class CBinaryAnalyzer extends AbstractFileTypeAnalyzer {

    /**
     * The logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(CBinaryAnalyzer.class);

    private static final String[] BINARY_EXTENSIONS = {"dll", "exe", "so"};

    private static final FileFilter fileFilter = new FileFilterBuilder()
            .addExtensions(BINARY_EXTENSIONS)
            .build();

    /**
     * A fixed phase shared by all instances, returned from getAnalysisPhase.
     */
    private static final AnalysisPhase analysisPhase = AnalysisPhase.PRE_INFORMATION_COLLECTION;

    @Override
    protected final FileFilter getFileFilter() {
        return fileFilter;
    }

    @Override
    protected void prepareFileTypeAnalyzer(Engine engine) {
    }

    @Override
    protected void analyzeDependency(Dependency dependency, Engine engine) {
        // The suffix checks are case-sensitive, so a path must end exactly in ".dll", ".exe" or
        // ".so" to reach a branch.
        if (dependency.getActualFilePath().endsWith(".dll") || dependency.getActualFilePath().endsWith(".exe")) {
            String language = PythonScriptRunner.detectLanguage(dependency.getActualFilePath());
            // For any other detected language, the dependency is left as it was.
            if ("cmake".equalsIgnoreCase(language)) {
                dependency.setEcosystem("cmake");
                PeDependencyParser.parsePeVersionInfo(dependency);
            }
        } else if (dependency.getActualFilePath().endsWith(".so")) {
            dependency.setEcosystem("elf-cmake");
            String realSoName = new File(dependency.getActualFilePath()).getName();
            // e.g. libfoo.so.1.2 -> name libfoo.so, version 1.2
            String[] nameVersionSplit = realSoName.split("\\.so\\.");
            // A file name such as "libfoo.so" contains no ".so." sequence, so the split yields one
            // element and the else branch runs.
            if (nameVersionSplit.length > 1) {
                dependency.setVersion(nameVersionSplit[1]);
                dependency.setName(nameVersionSplit[0] + ".so");
            } else {
                // Without a version in the file name, this fixed marker string is stored as the
                // version.
                dependency.setVersion("fillWithDBLatestVersion");
                String execName;
                // On a system where the separator is "/", a name such as "dir\libfoo.so" takes the
                // backslash path and becomes "libfoo.so".
                if (realSoName.lastIndexOf(File.separator) != -1) {
                    execName = realSoName.substring(realSoName.lastIndexOf(File.separator) + 1);
                } else {
                    execName = realSoName.substring(realSoName.lastIndexOf("\\") + 1);
                }
                dependency.setName(execName);
            }

            // ELF parsing runs in both branches, after the name, version and ecosystem have been
            // set.
            ElfDependencyParser.parseElf(dependency, engine);
        }
    }

    @Override
    protected final String getAnalyzerEnabledSettingKey() {
        return "analyzer.c.binary.enabled";
    }

    @Override
    public String getName() {
        return "C Binary Analyzer";
    }

    /**
     * The phase that this analyzer is intended to run in.
     *
     * @return the phase in which this analyzer runs
     */
    @Override
    public AnalysisPhase getAnalysisPhase() {
        return analysisPhase;
    }
}
