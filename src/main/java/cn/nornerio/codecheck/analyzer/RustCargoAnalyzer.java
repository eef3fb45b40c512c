/*
 * Reads a Cargo.toml into a dependency tree and reports the crate and everything under it to the
 * engine. The [package] section gives the root's name and version, and the dependency sections add
 * children. When there are children, the sibling Cargo.lock is parsed into the same tree, and
 * cargo generates it first if it is absent. The tree is registered with the engine and then
 * flattened depth first into one CargoDependency per node. The scanned file itself is removed from
 * the engine first, and after a failure a partly built tree is still reported once unresolved
 * children are dropped.
 */
package cn.nornerio.codecheck.analyzer;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.codecheck.command.ShellCommand;
import cn.nornerio.codecheck.exception.AnalysisException;
import cn.nornerio.codecheck.cargo.CargoDependency;
import cn.nornerio.codecheck.cargo.CargoLockParser;
import cn.nornerio.codecheck.cargo.CargoTomlParser;
import cn.nornerio.codecheck.utils.CommandExecutor;
import cn.nornerio.codecheck.utils.FileFilterBuilder;
import cn.nornerio.common.data.nexus.GradleNode;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.nornerio.model.ErrLog;
import cn.nornerio.common.utils.Utils;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileFilter;
import java.util.Iterator;
import java.util.List;

import javax.annotation.concurrent.ThreadSafe;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ThreadSafe
public class RustCargoAnalyzer extends AbstractFileTypeAnalyzer {

    /**
     * The logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(RustCargoAnalyzer.class);

    private final static FileFilter cargoFileFilter = new FileFilterBuilder()
            .addNames("Cargo.toml", "Cargo.lock")
            .build();

    @Override
    public String getName() {
        return "Rust Cargo Analyzer";
    }

    @Override
    public AnalysisPhase getAnalysisPhase() {
        return AnalysisPhase.INFORMATION_COLLECTION;
    }

    @Override
    protected final String getAnalyzerEnabledSettingKey() {
        return "analyzer.rust.cargo.enabled";
    }

    @Override
    protected final FileFilter getFileFilter() {
        return cargoFileFilter;
    }

    @Override
    protected void prepareFileTypeAnalyzer(Engine engine) {

    }

    @SneakyThrows
    @Override
    protected void analyzeDependency(Dependency dependency, Engine engine) {
        // Stays null until the toml has been parsed into a tree; the catch block uses this to tell
        // a failure before parsing from one after it.
        GradleNode packageRoot = null;
        try {
            // Removed first, so the manifest or lock file itself is not reported even when parsing
            // fails or returns early.
            engine.removeDependency(dependency);
            // A lock file alone yields nothing; it is read only when its sibling Cargo.toml is
            // analysed.
            if (dependency.getActualFilePath().endsWith("Cargo.lock")) {
                return;
            }
            final File cargoToml = dependency.getActualFile();
            CargoTomlParser cargoTomlParser = new CargoTomlParser();
            List<String> lines = cargoTomlParser.readLinesTrimmed(cargoToml);
            List<String> packageSection = CargoTomlParser.sectionLines(lines, "[package]");

            // Crates carry no group, so the root node's group is empty.
            String groupId = "";
            String artifactId = cargoTomlParser.getValue(packageSection, "name");
            String version = cargoTomlParser.getValue(packageSection, "version");
            GradleNode parsedRoot = new GradleNode(groupId, artifactId, version, "cargo");
            CargoTomlParser.parseDependencies(parsedRoot, lines);
            packageRoot = parsedRoot;
            // With no dependencies the lock file is neither needed nor generated, and the tree is
            // just the root.
            if (Utils.isNotEmpty(packageRoot.getChildren())) {
                final File lockFile = new File(cargoToml.getParentFile(), "Cargo.lock");
                if (!lockFile.exists()) {
                    String path = cargoToml.getParentFile().getAbsolutePath();
                    String generateLockCommand = "cargo generate-lockfile";
                    // Runs in the manifest's directory, so the lock file appears at the path
                    // checked above and the parse below can read it.
                    CommandExecutor.execute(new ShellCommand(generateLockCommand, generateLockCommand, new File(path)));
                }

                new CargoLockParser().parse(lockFile, packageRoot);
            }
            addDependencies(packageRoot, engine, dependency);
        } catch (Exception e) {
            LOGGER.error("解析{}文件失败：{} ", dependency.getActualFilePath(), e.getMessage());
            engine.addErrLog(new ErrLog(getName(), dependency.getActualFilePath(), "analyzer_command_parse", "high", e.getMessage()));
            // Nothing was parsed, so there is nothing to salvage and the failure is rethrown.
            if (packageRoot == null) {
                throw new AnalysisException(e.getMessage());
            }
            //解析失败时仍添加已解析出的依赖
            removeUnresolvedChildren(packageRoot);
            // Reports whatever did parse, after dropping children whose version could not be
            // resolved.
            addDependencies(packageRoot, engine, dependency);
        }
    }

    /**
     * 过滤需要分析的依赖节点消除分析异常
     *
     * @param packageRoot 根节点
     */
    private static void removeUnresolvedChildren(GradleNode packageRoot) {
        Iterator<GradleNode> iterator = packageRoot.getChildren().iterator();
        while (iterator.hasNext()) {
            GradleNode node = iterator.next();
            // A version still containing "{" counts as unresolved. Only direct children of the
            // root are checked; deeper nodes stay.
            if (node.getVersion().contains("{")) {
                iterator.remove();
            }
        }
    }

    private void addDependencies(GradleNode root, Engine engine, Dependency baseDependency) {
        if (Utils.isNotEmpty(root.getChildren())) {
            // The engine may return a different root node for the tree, and the flattening below
            // walks that returned node.
            root = engine.addDependencyTree(root, false);
        }
        // The tree is flattened depth first, root first and then each child followed by its
        // descendants: a root with children A (which has child C) and B gives root, A, C, B.
        List<CargoDependency> dependencies = Lists.newArrayList();
        collectDependencies(root, dependencies);
        //添加依赖
        dependencies.forEach(cargoDependency -> engine.addDependency(cargoDependency.toDependency(baseDependency)));
    }

    private void collectDependencies(GradleNode root, List<CargoDependency> dependencies) {
        // Each node, root included, becomes one CargoDependency with its name, version and rank;
        // the empty group id is not carried over.
        dependencies.add(new CargoDependency(root.getArtifactId(), root.getVersion(), root.getRank()));
        root.getChildren().forEach(child -> collectDependencies(child, dependencies));
    }

}
