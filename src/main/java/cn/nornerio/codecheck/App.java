/*
 * Runs a dependency scan through Engine and hands back the resulting Dependency arrays, either as
 * a command-line tool or through public methods called by other code. The command-line path parses
 * options with CliParser, copies them into the shared Settings, then resolves the input paths,
 * scans the matched files and runs the two analysis phases. The public variants reuse the same
 * steps for a single path, an existing Dependency array or a PomParseConfig, and return null
 * instead of an exit code when they fail. Most entry points release the Settings and close the
 * engine in finally. getEngine and getEngineOneStep instead hand back an open engine, which the
 * caller releases with clear. The last successful call leaves Gradle trees, error logs and
 * repository lists in fields for the getters.
 */
package cn.nornerio.codecheck;

import cn.nornerio.codecheck.analyzer.AbstractFileTypeAnalyzer;
import cn.nornerio.codecheck.analyzer.FilterableAnalyzer;
import cn.nornerio.codecheck.dependency.PomModelMapper;
import cn.nornerio.codecheck.exception.CpeDataException;
import cn.nornerio.codecheck.exception.ExceptionCollection;
import cn.nornerio.codecheck.exception.ReportException;
import cn.nornerio.codecheck.pom.PomFileReader;
import cn.nornerio.common.CliParser;
import cn.nornerio.common.PomParseConfig;
import cn.nornerio.common.data.nexus.GradleNode;
import cn.nornerio.common.data.nexus.MavenArtifact;
import cn.nornerio.common.dependency.Confidence;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.dependency.naming.PackageURL;
import cn.nornerio.common.dependency.naming.PackageURLBuilder;
import cn.nornerio.common.dependency.naming.PurlIdentifier;
import cn.nornerio.common.exception.InvalidSettingException;
import cn.nornerio.common.repository.DbService;
import cn.nornerio.common.nornerio.model.ErrLog;
import cn.nornerio.common.utils.Utils;
import cn.nornerio.common.vo.Settings;

import com.github.packageurl.MalformedPackageURLException;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.cli.ParseException;
import org.apache.maven.model.Model;
import org.apache.tools.ant.DirectoryScanner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StopWatch;

public class App {

    private static final Logger LOGGER = LoggerFactory.getLogger(App.class);

    /**
     * One Settings instance per App, shared by every Engine built here. Most entry points call
     * cleanup on it when they finish, yet the same object stays in the field for later calls.
     */
    private Settings settings;

    /**
     * Set only by analysisData and read by run when it builds its Engine. The other entry points
     * take their own DbService argument instead.
     */
    private DbService databaseService;


    //Gradle依赖树
    private List<GradleNode> dependencyTrees = Lists.newArrayList();
    /**
     * Starts empty and is replaced by the engine's error logs after the PomParseConfig and
     * getDependencyProcess runs.
     */
    private List<ErrLog> errLogs = Lists.newArrayList();
    /**
     * Filled from the engine's PomParseConfig after a PomParseConfig scan. The getter turns a null
     * or empty value into a fresh empty list.
     */
    private List<String> nexusRepositories = Lists.newArrayList();

    /**
     * Calls the path-based getDependency once on a fixed local folder, with a null DbService.
     */
    public static void main(String[] args) {

        App app = new App();
        //单包测试
        String folder = "C:\\Users\\user\\Desktop\\demo\\PHPMailer";
        Dependency[] dependency = app.getDependency(null, folder);

    }


    /**
     * Main CLI entry point.
     *
     * @param args the command-line arguments
     */
    public void analysisData(DbService cveDbSqliteService, String[] args) {
        // Must be stored before run, because run builds its Engine from this field rather than
        // from a parameter.
        this.databaseService = cveDbSqliteService;

        int retval = run(args);
        LOGGER.debug("退出码: {}", retval);
        // Ends the JVM with run's code. 0 means success or a non-scan mode, and each negative
        // value marks one failure kind set in run.
        System.exit(retval);
    }

    /**
     * Creates a new CLI instance.
     */
    public App() {
        // Each App gets its own fresh Settings, which later receives the properties-file and
        // option values.
        this.settings = new Settings();
    }

    /**
     * CLI version of main that allows testing.
     *
     * @param args CLI args.
     * @return Exit code.
     */
    public int run(String[] args) {
        // Stays 0 for the purge, version, update-only and help branches. Only the scan branch sets
        // -11, -13 or -14; the other failures return at once with -1 to -4 or -12.
        int retCode = 0;
        final CliParser cli = new CliParser(settings);
        // A missing referenced file gives -1 and any other parse error gives -2. Both print help
        // first.
        try {
            cli.parse(args);
        } catch (FileNotFoundException ex) {
            System.err.println(ex.getMessage());
            cli.printHelp();
            return -1;
        } catch (ParseException ex) {
            System.err.println(ex.getMessage());
            cli.printHelp();
            return -2;
        }
        // Purge is refused with -3 when a connection string was given. Otherwise this branch only
        // applies the settings.
        if (cli.isPurge()) {
            if (cli.getConnectionString() != null) {
                LOGGER.error("使用非默认连接字符串时无法清除数据库");
                return -3;
            } else {
                try {
                    applySettings(cli);
                } catch (InvalidSettingException ex) {
                    LOGGER.error(ex.getMessage());
                    LOGGER.debug("加载配置文件时出错", ex);
                    return -4;
                }
            }
        } else if (cli.isGetVersion()) {
            // Version mode only prints and leaves retCode at 0.
            cli.printVersionInfo();
        } else if (cli.isUpdateOnly()) {
            // Update-only mode applies the settings, and its only non-zero result is -4 for an
            // invalid setting.
            try {
                applySettings(cli);
            } catch (InvalidSettingException ex) {
                LOGGER.error(ex.getMessage());
                LOGGER.debug("加载配置文件时出错", ex);
                return -4;
            }
        } else if (cli.isRunScan()) {

            // Settings have to be applied before the Engine is created, because the Engine is
            // built from the same Settings object.
            try {
                applySettings(cli);
            } catch (InvalidSettingException ex) {
                LOGGER.error(ex.getMessage(), ex);
                LOGGER.debug("加载配置文件时出错", ex);
                return -4;
            }
            Engine engine = null;
            try {
                final String[] scanFiles = cli.getScanFiles();
                // With no scan files the error is logged and retCode stays 0.
                if (scanFiles != null) {
                    engine = new Engine(databaseService, settings);
                    scanAndAnalyze(engine, scanFiles, cli.getExcludeList(), cli.getSymLinkDepth());
                    cli.getFailOnCVSS();
                    // Runs the second analysis phase on what scanAndAnalyze collected, and closes
                    // the engine.
                    analyzeDependencies(engine);
                } else {
                    LOGGER.error("未配置扫描文件");
                }
            } catch (CpeDataException ex) {
                LOGGER.error(ex.getMessage());
                LOGGER.debug("数据库异常", ex);
                retCode = -11;
            } catch (ReportException ex) {
                LOGGER.error(ex.getMessage());
                LOGGER.debug("报告异常", ex);
                // This return still runs the finally block, so settings.cleanup happens on this
                // path too.
                return -12;
            } catch (ExceptionCollection ex) {
                // Fatal collections map to -13 and non-fatal ones to -14. In both cases every
                // contained exception with a non-null message is logged.
                if (ex.fatal) {
                    retCode = -13;
                    LOGGER.error("发生一个或多个致命错误");
                } else {
                    retCode = -14;
                }
                for (Throwable e : ex.exceptions) {
                    if (e.getMessage() != null) {
                        LOGGER.error(e.getMessage());
                        LOGGER.debug("意外的错误", e);
                    }
                }
            } finally {
                // Runs for every outcome of the scan branch, including the early return of -12.
                settings.cleanup();
            }
        } else {
            // With no recognised mode set, help is printed and 0 is returned.
            cli.printHelp();
        }

        return retCode;
    }

    /**
     * Scan the given files and directories. Any dependencies found will be
     * recorded for analysis.
     *
     * @param engine the core dependency-check engine
     * @param files an array of file and/or directory names
     * @param excludes an array of exclusion patterns using the Ant glob pattern
     * @param symLinkDepth the number of symbolic directory links to follow when
     * searching for files to scan.
     */
    private static Engine scanAndAnalyze(Engine engine, String[] files, String[] excludes, int symLinkDepth) throws ExceptionCollection, ReportException {

        // Works on a copy, so files keeps the caller's original entries; files[0] is read again
        // below as the root. files must hold at least one entry.
        final String[] newFile = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            String value = files[i];
            // A .pom file is moved into a new sibling directory named by a random UUID and renamed
            // pom.xml. For example, /a/b/lib-1.0.pom becomes /a/b/<uuid>/pom.xml and no longer
            // exists at its old path.
            if (value.endsWith(".pom")) {
                //将工件重命名为pom.xml
                File pom = new File(value);
                File pomParentFile = new File(pom.getParentFile() + File.separator + UUID.randomUUID());
                pomParentFile.mkdirs();
                File newPomFile = new File(pomParentFile, "pom.xml");
                boolean renameTo = pom.renameTo(newPomFile);
                if (renameTo) {
                    value = newPomFile.getAbsolutePath();
                } else {
                    // If the rename fails, the original .pom path is kept and scanned as it is.
                    LOGGER.error("XX.pom文件转换为pom.xml文件失败");
                }

            }
            newFile[i] = value;
        }


        // Each entry becomes an absolute forward-slash path, with any trailing wildcard kept.
        // findFiles then expands each entry into concrete files.
        final List<String> antStylePaths = normalizePaths(newFile);
        final Set<File> paths = findFiles(antStylePaths, symLinkDepth, excludes);
        engine.scan(paths);


        // The root is built from the caller's first entry as given, not from the possibly renamed
        // path in newFile.
        engine.setRootFile(new File(files[0]));
        // analyze the dependencies (scanning jars)
        ExceptionCollection ex = null;
        try {
            // true selects the first analysis phase. A fatal collection is rethrown at once. A
            // non-fatal one is rethrown afterwards only if its exception list is non-empty, so an
            // empty non-fatal collection is ignored.
            engine.analyzeDependenciesPhases(true);
        } catch (ExceptionCollection exception) {
            ex = exception;
            if (exception.fatal) {
                throw ex;
            }
        }
        if (ex != null && !ex.exceptions.isEmpty()) {
            throw ex;
        }
        return engine;
    }

    /**
     * Runs the remaining analysis phases on the engine's dependencies and
     * closes the engine afterwards.
     *
     * @param engine the core dependency-check engine
     * @throws ExceptionCollection thrown if there are one or more exceptions
     * processing the target
     */
    private static Engine analyzeDependencies(Engine engine) throws ExceptionCollection {
        try {
            ExceptionCollection ex = null;
            try {
                // false selects the remaining phases, with the same rethrow rules as in
                // scanAndAnalyze.
                engine.analyzeDependenciesPhases(false);
            } catch (ExceptionCollection exception) {
                ex = exception;
                if (exception.fatal) {
                    throw ex;
                }
            }
            if (ex != null && !ex.exceptions.isEmpty()) {
                throw ex;
            }

        } finally {
            // The engine is closed even when a phase throws. After this method it must not be
            // scanned again.
            engine.close();
        }
        return engine;
    }

    /**
     * Recursively finds all of the files and directories matching at least one
     * include pattern and not matching any of the exclude patterns.
     *
     * @param paths an array of Ant style paths to search
     * @param symLinkdepth the number of symbolic directory links to follow when
     * searching for files to scan.
     * @param excludes the file patterns to exclude from the scan
     * @return the array of files found
     */
    private static Set<File> findFiles(List<String> paths, int symLinkdepth, String[] excludes) {
        final Set<File> files = new HashSet<>();
        for (String path : paths) {
            LOGGER.debug("正在扫描 {}文件", path);
            // A new scanner is used for each path, so base directories and include patterns never
            // mix between entries.
            final DirectoryScanner scanner = new DirectoryScanner();
            final String antPath = path.replace('\\', '/');
            // This is the last '/' before the first wildcard. The paths come from normalizePaths,
            // so they are absolute and hold a '/', which keeps pos non-negative for the substring
            // calls.
            final int pos = lastSeparatorIndex(antPath);
            File baseDir = null;
            final String includePattern;
            final String baseName = antPath.substring(0, pos);
            final String wildCardFile = antPath.substring(pos + 1);
            if ((wildCardFile.indexOf('*') < 0 && wildCardFile.indexOf('?') < 0) && !new File(antPath).isFile()) {
                baseDir = new File(baseName, wildCardFile);
                includePattern = "**/*";
            } else {
                baseDir = new File(baseName);
                includePattern = wildCardFile;
            }
            scanner.setBasedir(baseDir);
            scanner.setIncludes(new String[]{includePattern});
            // A depth of zero or less also turns symlink following off entirely. Every caller here
            // except run passes 0.
            scanner.setMaxLevelsOfSymlinks(symLinkdepth);
            if (symLinkdepth <= 0) {
                scanner.setFollowSymlinks(false);
            }
            // Exclude patterns are Ant patterns matched relative to baseDir, like the include
            // pattern.
            if (excludes != null && excludes.length > 0) {
                scanner.addExcludes(excludes);
            }
            scanner.scan();
            if (scanner.getIncludedFilesCount() > 0) {
                for (String s : scanner.getIncludedFiles()) {
                    // Included names are relative to baseDir, so they are rebuilt into full files.
                    // The HashSet drops files reached by more than one path.
                    final File f = new File(baseDir, s);
                    LOGGER.debug("找到文件 {}", f.toString());
                    files.add(f);
                }
            }
        }
        return files;
    }

    /**
     * Keeps the input order and yields exactly one normalized path per candidate.
     */
    private static List<String> normalizePaths(String[] candidates) {
        final List<String> paths = new ArrayList<>();
        for (String path : candidates) {
            paths.add(normalizePath(path));
        }
        return paths;
    }

    /**
     * Option values are copied into settings after the properties file is merged, so an option
     * given on the command line overrides the file. The IfNotNull and IfNotEmpty setters leave a
     * key unchanged when its option is absent. The plain setBoolean calls always write, so each
     * analyzer flag ends as the negation of its disable switch, whatever the file held.
     */
    private void applySettings(CliParser cli) throws InvalidSettingException {
        final String proxyServer = cli.getProxyServer();
        final String proxyPort = cli.getProxyPort();
        final String proxyUsername = cli.getProxyUsername();
        final String proxyPassword = cli.getProxyPassword();
        final String connectionTimeout = cli.getConnectionTimeout();
        final String hintsFile = cli.getHintsFile();
        final Integer cveValidForHours = cli.getCveValidForHours();


        final String[] suppressionFiles = cli.getSuppressionFiles();

        final Boolean autoUpdate = cli.isAutoUpdate();

        final Boolean experimentalEnabled = cli.isExperimentalEnabled();
        final Boolean retiredEnabled = cli.isRetiredEnabled();
        cli.getDataDirectory();
        final File propertiesFile = cli.getPropertiesFile();
        // A missing or unreadable properties file becomes an InvalidSettingException, which run
        // turns into exit code -4.
        if (propertiesFile != null) {
            try {
                settings.mergeProperties(propertiesFile);
            } catch (FileNotFoundException e1) {
                throw new InvalidSettingException("找不到properties文件 '" + propertiesFile.getPath() + "'", e1);
            } catch (IOException e2) {
                throw new InvalidSettingException("读取properties文件出错 '" + propertiesFile.getPath() + "'", e2);
            }
        }

        settings.setBooleanIfNotNull("odc.autoupdate", autoUpdate);
        settings.setStringIfNotEmpty("proxy.server", proxyServer);
        settings.setStringIfNotEmpty("proxy.port", proxyPort);
        settings.setStringIfNotEmpty("proxy.username", proxyUsername);
        settings.setStringIfNotEmpty("proxy.password", proxyPassword);
        settings.setStringIfNotEmpty("connection.timeout", connectionTimeout);

        settings.setStringIfNotEmpty("hints.file", hintsFile);
        settings.setIntIfNotNull("cve.check.validforhours", cveValidForHours);
        settings.setArrayIfNotEmpty("suppression.file", suppressionFiles);

        settings.setBooleanIfNotNull("analyzer.experimental.enabled", experimentalEnabled);
        settings.setBooleanIfNotNull("analyzer.retired.enabled", retiredEnabled);
        settings.setBoolean("analyzer.jar.enabled", !cli.isJarDisabled());
        settings.setBoolean("analyzer.archive.enabled", !cli.isArchiveDisabled());
        settings.setBoolean("analyzer.python.distribution.enabled", !cli.isPythonDistributionDisabled());
        settings.setBoolean("analyzer.python.package.enabled", !cli.isPythonPackageDisabled());
        settings.setBoolean("analyzer.autoconf.enabled", !cli.isAutoconfDisabled());
        settings.setBoolean("analyzer.cmake.enabled", !cli.isCmakeDisabled());
        settings.setBoolean("analyzer.nuspec.enabled", !cli.isNuspecDisabled());
        settings.setBoolean("analyzer.nugetconf.enabled", !cli.isNugetconfDisabled());
        settings.setBoolean("analyzer.assembly.enabled", !cli.isAssemblyDisabled());
        settings.setBoolean("analyzer.bundle.audit.enabled", !cli.isBundleAuditDisabled());
        settings.setBoolean("analyzer.openssl.enabled", !cli.isOpenSSLDisabled());
        settings.setBoolean("analyzer.composer.lock.enabled", !cli.isComposerDisabled());
        settings.setBoolean("analyzer.golang.dep.enabled", !cli.isGolangDepAnalyzerDisabled());
        settings.setBoolean("analyzer.golang.mod.enabled", !cli.isGolangModDisabled());
        settings.setStringIfNotNull("analyzer.golang.path", cli.getPathToGo());
        settings.setBoolean("analyzer.node.package.enabled", !cli.isNodeJsDisabled());
        settings.setBoolean("analyzer.node.audit.enabled", !cli.isNodeAuditDisabled());
        settings.setBoolean("analyzer.node.audit.use.cache", !cli.isNodeAuditCacheDisabled());
        settings.setBoolean("analyzer.retirejs.enabled", !cli.isRetireJSDisabled());
        settings.setBooleanIfNotNull("odc.reports.pretty.print", cli.isPrettyPrint());


        settings.setStringIfNotNull("analyzer.retirejs.repo.js.url", cli.getRetireJSUrl());
        settings.setBoolean("analyzer.swift.package.manager.enabled", !cli.isSwiftPackageAnalyzerDisabled());
        settings.setBoolean("analyzer.cocoapods.enabled", !cli.isCocoapodsAnalyzerDisabled());
        settings.setBoolean("analyzer.ruby.gemspec.enabled", !cli.isRubyGemspecDisabled());
        settings.setBoolean("analyzer.central.enabled", !cli.isCentralDisabled());
        settings.setBoolean("analyzer.central.use.cache", !cli.isCentralCacheDisabled());
        settings.setBooleanIfNotNull("analyzer.nexus.enabled", cli.isNexusEnabled());
        settings.setBoolean("analyzer.ossindex.enabled", !cli.isOssIndexDisabled());
        settings.setBoolean("analyzer.ossindex.use.cache", !cli.isOssIndexCacheDisabled());
        // Written on every call with the parser's value, unlike the conditional setters around it.
        settings.setFloat("junit.fail.on.cvss", cli.getJunitFailOnCVSS());

        // Artifactory is marked enabled whenever the enableArtifactory argument is present; no
        // value is read for it.
        settings.setBooleanIfNotNull("analyzer.artifactory.enabled", cli.hasArgument("enableArtifactory"));
        settings.setBooleanIfNotNull("analyzer.artifactory.parallel.analysis", cli.getBooleanArgument("artifactoryParallelAnalysis"));
        settings.setBooleanIfNotNull("analyzer.artifactory.proxy", cli.getBooleanArgument("artifactoryUseProxy"));
        settings.setStringIfNotEmpty("analyzer.artifactory.url", cli.getStringArgument("artifactoryUrl"));
        settings.setStringIfNotEmpty("analyzer.artifactory.api.username", cli.getStringArgument("artifactoryUsername"));
        settings.setStringIfNotEmpty("analyzer.artifactory.api.token", cli.getStringArgument("artifactoryApiToken"));
        settings.setStringIfNotEmpty("analyzer.artifactory.bearer.token", cli.getStringArgument("artifactoryBearerToken"));

        settings.setStringIfNotEmpty("analyzer.bundle.audit.path", cli.getPathToBundleAudit());
        settings.setStringIfNotEmpty("analyzer.bundle.audit.working.directory",
                cli.getPathToBundleAuditWorkingDirectory());
        settings.setStringIfNotEmpty("analyzer.nexus.url", cli.getNexusUrl());
        settings.setStringIfNotEmpty("analyzer.nexus.username", cli.getNexusUsername());
        settings.setStringIfNotEmpty("analyzer.nexus.password", cli.getNexusPassword());
        settings.setBoolean("analyzer.nexus.proxy", cli.isNexusUsesProxy());

        final String databaseDriverName = cli.getDatabaseDriverName();
        settings.setStringIfNotEmpty("data.driver_name", databaseDriverName);
        final String databaseDriverPath = cli.getDatabaseDriverPath();
        settings.setStringIfNotEmpty("data.driver_path", databaseDriverPath);
        final String connectionString = cli.getConnectionString();
        settings.setStringIfNotEmpty("data.connection_string", connectionString);
        final String databaseUser = cli.getDatabaseUser();
        settings.setStringIfNotEmpty("data.user", databaseUser);
        final String databasePassword = cli.getDatabasePassword();
        settings.setStringIfNotEmpty("data.password", databasePassword);

        final String additionalZipExtensions = cli.getAdditionalZipExtensions();
        settings.setStringIfNotEmpty("extensions.zip", additionalZipExtensions);
        final String pathToCore = cli.getPathToCore();
        settings.setStringIfNotEmpty("analyzer.assembly.dotnet.path", pathToCore);
        final String baseCveUrl = cli.getBaseCveUrl();
        // The modified-CVE URL is written only together with a non-empty base URL. Without a base
        // URL, neither key is touched.
        if (baseCveUrl != null && !baseCveUrl.isEmpty()) {
            settings.setString("cve.url.base", baseCveUrl);
            final String modifiedCveUrl = cli.getModifiedCveUrl();
            settings.setString("cve.url.modified", modifiedCveUrl);
        }


    }

    /**
     * Copies only the analyzer on/off switches, and also analyzer.pom.parse.enabled, which
     * applySettings does not set. It merges no properties file and sets no proxy or database
     * values. Callers first point the parser at this App's settings.
     */
    private void applyAnalyzerSettings(CliParser cli) {


        settings.setBooleanIfNotNull("analyzer.experimental.enabled", cli.isExperimentalEnabled());
        settings.setBooleanIfNotNull("analyzer.retired.enabled", cli.isRetiredEnabled());
        settings.setBoolean("analyzer.jar.enabled", !cli.isJarDisabled());
        settings.setBoolean("analyzer.archive.enabled", !cli.isArchiveDisabled());
        settings.setBoolean("analyzer.pom.parse.enabled", !cli.isPomParseDisabled());
        settings.setBoolean("analyzer.python.distribution.enabled", !cli.isPythonDistributionDisabled());
        settings.setBoolean("analyzer.python.package.enabled", !cli.isPythonPackageDisabled());
        settings.setBoolean("analyzer.autoconf.enabled", !cli.isAutoconfDisabled());
        settings.setBoolean("analyzer.cmake.enabled", !cli.isCmakeDisabled());
        settings.setBoolean("analyzer.nuspec.enabled", !cli.isNuspecDisabled());
        settings.setBoolean("analyzer.nugetconf.enabled", !cli.isNugetconfDisabled());
        settings.setBoolean("analyzer.assembly.enabled", !cli.isAssemblyDisabled());
        settings.setBoolean("analyzer.bundle.audit.enabled", !cli.isBundleAuditDisabled());
        settings.setBoolean("analyzer.openssl.enabled", !cli.isOpenSSLDisabled());
        settings.setBoolean("analyzer.composer.lock.enabled", !cli.isComposerDisabled());
        settings.setBoolean("analyzer.golang.dep.enabled", !cli.isGolangDepAnalyzerDisabled());
        settings.setBoolean("analyzer.golang.mod.enabled", !cli.isGolangModDisabled());
        settings.setBoolean("analyzer.node.package.enabled", !cli.isNodeJsDisabled());
        settings.setBoolean("analyzer.node.audit.enabled", !cli.isNodeAuditDisabled());
        settings.setBoolean("analyzer.retirejs.enabled", !cli.isRetireJSDisabled());

        settings.setBoolean("analyzer.swift.package.manager.enabled", !cli.isSwiftPackageAnalyzerDisabled());
        settings.setBoolean("analyzer.cocoapods.enabled", !cli.isCocoapodsAnalyzerDisabled());
        settings.setBoolean("analyzer.ruby.gemspec.enabled", !cli.isRubyGemspecDisabled());
        settings.setBoolean("analyzer.central.enabled", !cli.isCentralDisabled());
        settings.setBooleanIfNotNull("analyzer.nexus.enabled", cli.isNexusEnabled());
        settings.setBoolean("analyzer.ossindex.enabled", !cli.isOssIndexDisabled());

        settings.setBooleanIfNotNull("analyzer.artifactory.enabled", cli.hasArgument("enableArtifactory"));


    }

    /**
     * Correctly formats a path. The result will be an absolute path with all
     * slashes being forward slashes; a trailing wildcard part is kept.
     *
     * @param path the directory path to normalize
     * @return the correctly formatted path
     */
    private static String normalizePath(String path) {
        final String basePath;
        final String wildCard;
        // Backslashes become '/' first so Windows paths split the same way. A wildcard path with
        // no '/' before its first wildcard is taken relative to the current directory.
        final String normalizedPath = path.replace('\\', '/');
        if (normalizedPath.contains("*") || normalizedPath.contains("?")) {
            final int pos = lastSeparatorIndex(normalizedPath);
            if (pos < 0) {
                basePath = ".";
                wildCard = normalizedPath;
            } else {
                basePath = normalizedPath.substring(0, pos + 1);
                wildCard = normalizedPath.substring(pos + 1);
            }
        } else {
            // A path with no wildcard is taken whole as the base. C:\x\y comes back as C:/x/y once
            // made canonical.
            basePath = normalizedPath;
            wildCard = null;
        }

        File file = new File(basePath);
        try {
            // Canonicalising resolves . and .. and makes the base absolute. If it throws, the
            // wildcard is never appended and the result is just the base path made absolute.
            file = file.getCanonicalFile();
            if (wildCard != null) {
                file = new File(file, wildCard);
            }
        } catch (IOException ex) {
            LOGGER.warn("提供的路径无效：{}。", path);
        }
        return file.getAbsolutePath().replace('\\', '/');
    }

    /**
     * Returns the index of the last file separator.
     *
     * @param path The path to calculate the index of the last file separator
     * @return The index of the last file separator
     */
    private static int lastSeparatorIndex(String path) {
        // A wildcard at index 0 is treated as absent (>0 test). For *.jar, both positions become
        // the length, lastIndexOf finds no '/' and returns -1, and normalizePath then uses "." as
        // the base.
        if (path.contains("*") || path.contains("?")) {
            final int ast = path.indexOf('*');
            final int que = path.indexOf('?');
            // Whichever wildcard comes first bounds the search. For /a/b*c?d, ast is 4 and que is
            // 6, so the search starts at 4 and returns 2, the '/' before b.
            final int pos1 = (ast > 0) ? ast : path.length();
            final int pos2 = (que > 0) ? que : path.length();
            return path.lastIndexOf('/', (pos1 < pos2) ? pos1 : pos2);
        } else {
            // Without wildcards this is simply the last '/', or -1 when there is none.
            return path.lastIndexOf('/');
        }
    }

    /**
     * 接口方法，获取依赖列表
     *
     * @param cveDbService 数据库操作对象
     * @param dependencies 依赖数组
     * @return 分析后的依赖数组，失败时返回null
     */
    public Dependency[] getDependency(DbService cveDbService, Dependency[] dependencies) {
        Engine engine = null;
        try {
            // This skips scanning entirely: the supplied dependencies go straight into the second
            // analysis phase. Any exception, including a null array, is printed and gives null.
            engine = new Engine(cveDbService, settings);
            engine.setDependencies(Arrays.asList(dependencies));
            analyzeDependencies(engine);
            dependencies = engine.getDependencies();
            return dependencies;
        } catch (Exception ex) {
            ex.printStackTrace();
        }finally {
            // Runs on success and failure alike, after the return value has been taken.
            settings.cleanup();
            if (engine != null) {
                engine.close();
            }
        }
        return null;
    }

    /**
     * Same as the array variant, but first enables the named file-type analyzers and passes in
     * Python inputs prepared by the caller. A null rootPath fails at the File constructor and the
     * method returns null.
     */
    public Dependency[] getDependency(DbService cveDbService, Dependency[] dependencies, String fileTypeAnalyzerNames,
                                      Set<String> pythonImportSetStr, Set<String> pythonClassPathContents, Map<String,String> requires, Map<String,String> pipfileLock, Map<String,String> importFileAndPath, String rootPath) {
        Engine engine = null;
        try {
            engine = new Engine(cveDbService, settings);
            engine.setDependencies(Arrays.asList(dependencies));
            enableFileTypeAnalyzers(fileTypeAnalyzerNames,engine);
            //设置python分析器准备的结果
            engine.setPythonImportSet(pythonImportSetStr);
            engine.setPythonClassPathContents(pythonClassPathContents);
            engine.setPythonRequirements(requires);
            engine.setPythonPipFileLock(pipfileLock);
            engine.setPythonImportFilePath(importFileAndPath);
            engine.setRootFile(new File(rootPath));
            analyzeDependencies(engine);
            //Gradle依赖树
            dependencyTrees = engine.getGradleDependencyTrees();
            dependencies = engine.getDependencies();
            return dependencies;
        } catch (Exception ex) {
            ex.printStackTrace();
        }finally {
            settings.cleanup();
            if (engine != null) {
                engine.close();
            }
        }
        return null;
    }

    /**
     * The comma-separated names are matched case-insensitively against the engine's analyzers and
     * are not trimmed, so " jar" does not match "jar". Names with no match are ignored, and a null
     * or empty string changes nothing.
     */
    private void enableFileTypeAnalyzers(String activatedFileTypeAnalyzers,Engine engine) {
        final Set<FilterableAnalyzer> fileTypeAnalyzers = engine.getFileTypeAnalyzers();
        if (Utils.isNotEmpty(activatedFileTypeAnalyzers)) {
            final String[] fileTypeAnalyzerList = activatedFileTypeAnalyzers.split(",");
            Arrays.stream(fileTypeAnalyzerList).forEach(className -> {
                for (FilterableAnalyzer fileTypeAnalyzer : fileTypeAnalyzers) {
                    if (className.equalsIgnoreCase(fileTypeAnalyzer.getName())) {
                        // Only AbstractFileTypeAnalyzer instances are re-initialised from the
                        // shared settings. The break ends the inner search after the first one
                        // matched for this name.
                        if (fileTypeAnalyzer instanceof AbstractFileTypeAnalyzer) {
                            final AbstractFileTypeAnalyzer abstractFileTypeAnalyzer = (AbstractFileTypeAnalyzer) fileTypeAnalyzer;
                            abstractFileTypeAnalyzer.initializeEnabled(settings);
                            break;
                        }
                    }
                }
            });
        }
    }


    /**
     * 接口方法，依赖项目解压后检测
     * @param cveDbService 数据库操作对象
     * @param fileForCheck 待检测路径
     * @return 检测到的依赖数组，失败时返回null
     */
    public Dependency[] getDependency(DbService cveDbService, String fileForCheck) {
        Engine engine = null;
        try {
            // A single path is scanned with no excludes and a symlink depth of 0. A path ending in
            // .pom is moved as described in scanAndAnalyze.
            final String[] scanFiles = {fileForCheck};
            try {
                engine = new Engine(cveDbService, settings);
                scanAndAnalyze(engine, scanFiles, null, 0);
                analyzeDependencies(engine);
                dependencyTrees = engine.getGradleDependencyTrees();
                return engine.getDependencies();
            } catch (CpeDataException ex) {
                LOGGER.error(ex.getMessage());
                LOGGER.debug("数据库异常", ex);
            }catch (ReportException ex) {
                LOGGER.error(ex.getMessage());
                LOGGER.debug("报告异常", ex);
            } catch (ExceptionCollection ex) {
                if (ex.fatal) {
                    LOGGER.error("发生一个或多个致命错误");
                }
                for (Throwable e : ex.exceptions) {
                    if (e.getMessage() != null) {
                        LOGGER.error(e.getMessage());
                        LOGGER.debug("意外的错误", e);
                    }
                }
            }

        } finally {
            settings.cleanup();
            if (engine != null){
                engine.close();
            }

        }
        return null;
    }

    /**
     * 接口方法
     * @param cveDbService 数据库操作对象
     * @param mavenConfig 解析配置
     * @return 检测到的依赖数组，失败时返回null
     */
    public Dependency[] getDependency(DbService cveDbService,PomParseConfig mavenConfig) {
        Engine engine = null;

        //任务执行耗时统计
        StopWatch stopWatch = new StopWatch("getDependencyCheckInfo");

        try {
            stopWatch.start("preparSettings");
            final String[] scanFiles = {mavenConfig.getFilePath()};
            CliParser cliParser = mavenConfig.getCliParser();

            // setSettings makes the parser work against this App's Settings before the analyzer
            // switches are copied in. Without a parser, the current settings are used as they are.
            if (cliParser != null) {
                cliParser.setSettings(this.settings);
                applyAnalyzerSettings(cliParser);
            }
            engine = new Engine(cveDbService, settings);
            engine.setPomParseConfig(mavenConfig);
            stopWatch.stop();

            stopWatch.start("evidenceCollection");
            scanAndAnalyze(engine, scanFiles, null, 0);
            stopWatch.stop();

            stopWatch.start("evidenceProcessing");
            analyzeDependencies(engine);
            stopWatch.stop();

            // Results are kept on the App so the getters can read them after this method returns.
            this.setDependencyTrees(engine.getGradleDependencyTrees());
            this.errLogs = engine.getErrLogs();
            //仓库信息
            nexusRepositories = engine.getPomParseConfig().getNexusRepositories();

            stopWatch.start("handleRelatedDependencies");
            //处理当前的relatedDependencies
            // 获取依赖列表
            try {
                Dependency[] dependencies = engine.getDependencies();
                List<Dependency> dependencyList = Arrays.asList(dependencies);
                // Only dependencies with at least one related dependency take part in the merging
                // below.
                List<Dependency> dependenciesByRelatedDeps = dependencyList.stream()
                    .filter(dependency -> {
                        if (dependency.getRelatedDependencies().size() > 0) {
                            return true;
                        }
                        return false;
                    })
                    .collect(Collectors.toList());
                dependenciesByRelatedDeps.stream()
                    .forEach(parentDep -> {
                        Set<Dependency> relatedDependencies = parentDep.getRelatedDependencies();
                        for (Dependency relatedDependency : relatedDependencies) {
                            //收集所有relatedDependency的依赖项
                            parentDep.getDepAll().addAll(relatedDependency.getDepAll());
                            List<MavenArtifact> mavenArtifactList = parentDep.getMavenArtifactList();
                            if (Utils.isNotEmpty(mavenArtifactList)) {
                                MavenArtifact mavenArtifact = mavenArtifactList.get(0);
                                if (relatedDependency.getSoftwareIdentifiers().size() == 0) {
                                    PurlIdentifier purlIdentifier;
                                    try {
                                        purlIdentifier = new PurlIdentifier();
                                        if (parentDep.getEcosystem().equalsIgnoreCase("java")) {
                                            purlIdentifier.setPurl(new PackageURL("pkg:maven/"+mavenArtifact.getGroupId()+"/"+mavenArtifact.getArtifactId()+"@"+mavenArtifact.getVersion())  );
                                        } else {
                                            final PackageURL packageURL = PackageURLBuilder.aPackageURL()
                                                .withType(parentDep.getEcosystem())
                                                .withName(parentDep.getName())
                                                .withVersion(parentDep.getVersion())
                                                .build();
                                            purlIdentifier = new PurlIdentifier(packageURL, Confidence.HIGHEST);
                                        }
                                        Set<PurlIdentifier> purlIdentifiers = new HashSet<>(Arrays.asList(purlIdentifier));
                                        relatedDependency.addSoftwareIdentifiers(purlIdentifiers);
                                    } catch (MalformedPackageURLException e) {
                                        LOGGER.debug(  "无法为{}构建PackageURL，原因：{}" ,relatedDependency.getName(),e);
                                    }
                                }
                            } else {
                                //判断依赖和relatedDependencies是不是相等
                                if (relatedDependency.getSha1sum().equalsIgnoreCase(parentDep.getSha1sum())) {
                                    //relatedDep=[]
                                    Set<Dependency> newDependencySet = new HashSet<>();
                                    parentDep.setRelatedDependencies(newDependencySet);
                                }

                            }
                        }
                    });
            }catch (Exception e){
                LOGGER.info("处理当前的relatedDependencies失败：{}",e.getMessage());
            }

            stopWatch.stop();
            LOGGER.info("检测依赖数量：{}个", engine.getDependencies().length);
            LOGGER.info(stopWatch.prettyPrint());

            return engine.getDependencies();
        } catch (CpeDataException ex) {
            LOGGER.error(ex.getMessage());
            LOGGER.debug("数据库异常", ex);
        }catch (ReportException ex) {
            LOGGER.error(ex.getMessage());
            LOGGER.debug("报告异常", ex);
        } catch (ExceptionCollection ex) {
            if (ex.fatal) {
                LOGGER.error("发生一个或多个致命错误");
            }
            for (Throwable e : ex.exceptions) {
                if (e.getMessage() != null) {
                    LOGGER.error(e.getMessage());
                    LOGGER.debug("意外的错误", e);
                }
            }
        }catch (Exception e){
            LOGGER.error(e.getMessage());
            LOGGER.debug("exception",e);
        } finally {
            settings.cleanup();
            if (engine != null){
                engine.close();
            }

        }
        return null;
    }






    /**
     * 接口方法，获取pom信息
     * @param config 解析配置
     * @return 扫描到的依赖数组，失败时返回null
     */
    public Dependency[] getDependencyExtractFile(PomParseConfig config) {
        // Builds an Engine without a DbService and runs only the scan and first analysis phase.
        // setDepTmpPath is applied to the result before it is returned.
        Engine engine = null;
        try {
            final String[] scanFiles = {config.getFilePath()};
            CliParser cliParser = config.getCliParser();
            if (cliParser != null) {
                cliParser.setSettings(this.settings);
                applyAnalyzerSettings(cliParser);
            }
            engine = new Engine(this.settings);
            engine.setPomParseConfig(config);
            scanAndAnalyze(engine, scanFiles, null, 0);
            //设置临时分析路径
            engine.setDepTmpPath();
            return engine.getDependencies();
        }catch (CpeDataException ex) {
            LOGGER.error(ex.getMessage());
            LOGGER.debug("数据库异常", ex);
        }catch (ReportException ex) {
            LOGGER.error(ex.getMessage());
            LOGGER.debug("报告异常", ex);
        } catch (ExceptionCollection ex) {
            if (ex.fatal) {
                LOGGER.error("发生一个或多个致命错误");
            }
            for (Throwable e : ex.exceptions) {
                if (e.getMessage() != null) {
                    LOGGER.error(e.getMessage());
                    LOGGER.debug("意外的错误", e);
                }
            }
        }catch (Exception e){
            LOGGER.error(e.getMessage());
            LOGGER.debug("异常：",e);
        } finally {
            settings.cleanup();
            if (engine != null){
                //删除解压的临时文件
                engine.delResourceFiles();
                engine.close();
            }
        }
        return null;
    }

    /**
     * 分析已有的依赖
     * @param cveDbService 数据库操作对象
     * @param dependencies 依赖数组
     * @param pomParseConfig 解析配置
     * @return 分析后的依赖数组，失败时返回null
     */
    public Dependency[] getDependencyProcess(DbService cveDbService, Dependency[] dependencies,PomParseConfig pomParseConfig) {
        Engine engine = null;
        try {
            engine = new Engine(cveDbService, this.settings);
            // Every analyzer name known to the engine is joined and passed on, so each one that is
            // an AbstractFileTypeAnalyzer is re-initialised. This happens before the parser's
            // switches are copied into settings below.
            String fileTypeAnalyzerNames = engine.getAnalyzers().stream()
                    .map(analyzer -> analyzer.getName())
                    .collect(Collectors.joining(","));
            enableFileTypeAnalyzers(fileTypeAnalyzerNames,engine);

            CliParser cliParser = pomParseConfig.getCliParser();

            if (cliParser != null) {
                cliParser.setSettings(this.settings);
                applyAnalyzerSettings(cliParser);
            }


            engine.setPomParseConfig(pomParseConfig);


            // The given dependencies replace any scan, and only the second analysis phase runs on
            // them. A root file is set only when the config carries a path.
            engine.setDependencies(Arrays.asList(dependencies));
            String filePath = pomParseConfig.getFilePath();
            System.out.println(filePath);
            if (filePath != null) {
                engine.setRootFile(new File(filePath));
            }

            analyzeDependencies(engine);
            dependencyTrees = engine.getGradleDependencyTrees();
            errLogs = engine.getErrLogs();
            dependencies = engine.getDependencies();
            return dependencies;
        } catch (Exception ex) {
            ex.printStackTrace();
        }finally {
            settings.cleanup();
            if (engine != null) {
                engine.close();
            }
        }
        return null;
    }



    /**
     * Runs the scan and first phase without a DbService and returns the engine open, for the
     * caller to release with clear. The config's file path is overwritten with fileForCheck before
     * the engine receives it.
     */
    public Engine getEngineOneStep(String fileForCheck,String mavenHome,PomParseConfig mavenConfig) {
        Engine engine = null;
        try {
            final String[] scanFiles = {fileForCheck};
            engine = new Engine( settings);
            if(Utils.isNotEmpty(mavenHome)){
                engine.setMavenHome(mavenHome);
            }
            mavenConfig.setFilePath(fileForCheck);
            engine.setPomParseConfig(mavenConfig);
            scanAndAnalyze(engine, scanFiles, null, 0);
            Dependency[] dependencies = engine.getDependencies();
            //匹配解析pom信息放入编译过的jar中
            if (dependencies != null && dependencies.length >0){
                for (Dependency dependency : dependencies) {
                    if (dependency.getActualFilePath().endsWith(".jar")) {
                        Model model = PomFileReader.readModel(dependency.getActualFile());
                        if (model != null) {
                            //通过pom创建mavenartifact
                            MavenArtifact pomMavenArtifact= PomModelMapper.toMavenArtifact(model);
                            dependency.setExtractPomMavenArtifact(pomMavenArtifact);
                        }
                    }
                }

            }
            return engine;
        } catch (CpeDataException ex) {
            LOGGER.error(ex.getMessage());
            LOGGER.debug("数据库异常", ex);
        }catch (ReportException ex) {
            LOGGER.error(ex.getMessage());
            LOGGER.debug("报告异常", ex);
        } catch (ExceptionCollection ex) {
            if (ex.fatal) {
                LOGGER.error("发生一个或多个致命错误");
            }
            for (Throwable e : ex.exceptions) {
                if (e.getMessage() != null) {
                    LOGGER.error(e.getMessage());
                    LOGGER.debug("意外的错误", e);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Releases the shared settings and, when one is given, closes the engine. A null engine is
     * accepted.
     */
    public void clear(Engine engine){
        settings.cleanup();
        if (engine != null) {
            engine.close();
        }
    }

    /**
     * On success the engine is returned open, and the caller releases it with clear. A null array
     * or a failure gives null, and then the engine and the shared settings are released here.
     */
    public Engine getEngine(String[] fileForCheck) {
        Engine engine = null;
        boolean scanned = false;
        try {
            if (fileForCheck != null) {

                engine = new Engine( settings);
                scanAndAnalyze(engine, fileForCheck, null, 0);
                // The flag is set only after the scan succeeds, so the finally block can tell a
                // successful return from a failure. An empty array fails at files[0] in
                // scanAndAnalyze; that exception is not caught, but clear still runs before it
                // propagates.
                scanned = true;
                return engine;
            }
        } catch (CpeDataException ex) {
            LOGGER.error(ex.getMessage());
            LOGGER.debug("数据库异常", ex);
        }catch (ReportException ex) {
            LOGGER.error(ex.getMessage());
            LOGGER.debug("报告异常", ex);
        } catch (ExceptionCollection ex) {
            if (ex.fatal) {
                LOGGER.error("发生一个或多个致命错误");
            }
            for (Throwable e : ex.exceptions) {
                if (e.getMessage() != null) {
                    LOGGER.error(e.getMessage());
                    LOGGER.debug("意外的错误", e);
                }
            }
        }finally {
            if (!scanned) {
                clear(engine);
            }
        }
        return null;
    }

    /**
     * Returns the field itself, holding the trees from the last successful run, or the initial
     * empty list.
     */
    public List<GradleNode> getDependencyTrees() {
        return dependencyTrees;
    }

    public void setDependencyTrees(List<GradleNode> dependencyTrees) {
        this.dependencyTrees = dependencyTrees;
    }

    public List<ErrLog> getErrLogs() {
        return errLogs;
    }

    public List<String> getNexusRepositories() {
        // A null or empty value is replaced by a new empty list, so callers never receive null.
        if (Utils.isEmpty(nexusRepositories)){
            nexusRepositories = Lists.newArrayList();
        }
        return nexusRepositories;
    }
}
