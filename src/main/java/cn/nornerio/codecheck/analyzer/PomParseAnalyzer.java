/*
 * Builds dependency trees for the Maven and Gradle build files among the engine's dependencies and
 * attaches them to the engine. prepareFileTypeAnalyzer picks the Gradle executable and the local
 * Maven repository and ranks the configured repositories by probe time. It then calls
 * analyzeDependencyFiles, which sorts the files, derives SHA-1 cache keys and runs one ParseTask
 * per build file on a pool. Each task takes its tree from Redis or from mvn dependency:tree or
 * gradle dependencies output, falling back to stripping failing dependencies and then to reading
 * declared dependencies from downloaded poms. parseGradleNode flattens each tree into
 * PomDependency entries, and closeAnalyzer deletes the recorded temporary files.
 */
package cn.nornerio.codecheck.analyzer;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.codecheck.command.ShellCommand;
import cn.nornerio.codecheck.dependency.GradleCatalogParser;
import cn.nornerio.codecheck.exception.AnalysisException;
import cn.nornerio.codecheck.utils.AppHolder;
import cn.nornerio.codecheck.utils.CommandExecutor;
import cn.nornerio.codecheck.utils.DependencyFileProcessor;
import cn.nornerio.codecheck.utils.FileFilterBuilder;
import cn.nornerio.codecheck.utils.GradleDependencyParser;
import cn.nornerio.codecheck.utils.MavenVersionResolver;
import cn.nornerio.codecheck.utils.ResourceDownloader;
import cn.nornerio.codecheck.utils.ThreadPools;
import cn.nornerio.common.PomParseConfig;
import cn.nornerio.common.data.nexus.GradleNode;
import cn.nornerio.common.data.nexus.MavenArtifact;
import cn.nornerio.common.dependency.PomDependency;
import cn.nornerio.common.exception.InsufficientMemoryException;
import cn.nornerio.common.nornerio.model.ErrLog;
import cn.nornerio.common.utils.Checksum;
import cn.nornerio.common.utils.Utils;
import cn.nornerio.common.vo.Settings;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import fr.dutra.tools.maven.deptree.core.InputType;
import fr.dutra.tools.maven.deptree.core.Node;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.concurrent.ThreadSafe;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.maven.model.DependencyManagement;
import org.apache.maven.model.Model;
import org.apache.maven.model.Parent;
import org.apache.maven.model.Repository;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.apache.maven.model.io.xpp3.MavenXpp3Writer;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.data.redis.core.RedisTemplate;
import org.w3c.dom.NodeList;

/**
 * 解析pom的依赖关系
 */
@ThreadSafe
public class PomParseAnalyzer extends AbstractFileTypeAnalyzer {

	/**
	 * Picks group:artifact:jar:version coordinates out of Maven [ERROR] console lines. The last
	 * character class matches one comma, pipe, colon, whitespace or asterisk, so a match such as
	 * "com.foo:bar:jar:1.0:" keeps a trailing character. collectErrorDependencies then trims it,
	 * strips brackets and commas and drops a final colon, leaving "com.foo:bar:jar:1.0".
	 */
	private static final Pattern dependencyLinePattern = Pattern.compile("\\S*:\\S*:jar:\\S*[,|:|\\s*]");
	/**
	 * Filled by resolveKotlinNode per .kts file and replayed into the engine by that file's task.
	 */
	private final Map<File, Set<cn.nornerio.common.dependency.Dependency>> cachedDependencies = new ConcurrentHashMap<>();

    /**
     * Built from Versions.kt and Dependencies.kt by GradleCatalogParser only when such files are
     * present, otherwise left null; handleGradleParseError hands it to
     * GradleDependencyParser.nodesByName for the fallback parse of build files.
     */
    private Map<String, GradleNode> gradleNodeMap;

    /**
     * Maps "groupId:artifactId" to a version gathered by fetchGlobalDependencies from each Gradle
     * file in turn, so a later file overwrites an earlier file's entry for the same key. It is
     * filled in the sequential loop of analyzeDependencyFiles before any Gradle task starts, and
     * is read through GradleDependencyParser.dependencySetMap.
     */
    private Map<String, String> gradleVersionMap = new HashMap();

    private static final Logger LOGGER = LoggerFactory.getLogger(PomParseAnalyzer.class);
	private FileFilter fileFilter = new FileFilterBuilder().addNames("pom.xml", "build.gradle", "build.gradle.kts",
			"Dependencies.kt", "Versions.kt", "gradle-wrapper.properties").build();
	private static final AnalysisPhase analysisPhase = AnalysisPhase.PRE_INFORMATION_COLLECTION;
	/**
	 * Progress counters for updateSchedule. totalFileCount is the number of queued pom and Gradle
	 * files, while completedFileCount also rises once per module pom in handleModulesPom, so
	 * updates after it passes the total are dropped.
	 */
	private int totalFileCount = 0;
	private int completedFileCount = 0;
	/**
	 * Shared by all tasks only for the "n of total" log line, and reset before the Gradle batch so
	 * its numbering restarts at 1.
	 */
	private AtomicInteger processedTaskCount = new AtomicInteger(0);
	/**
	 * appSchedule, redisTemplate and packageName are set in prepareFileTypeAnalyzer, which also
	 * runs the whole analysis; packageName only labels log lines.
	 */
	private AppHolder appSchedule;
	private RedisTemplate redisTemplate;
	private String packageName;
	/** 临时解压目录 */
	private String tempDirPath;
	/** 命令输出文件及下载的pom等临时文件路径 */
	private List<String> tempFilePaths = Collections.synchronizedList(new ArrayList<>());
	/** gradle 可执行文件路径 */
	private String gradleBuildPath;
	/** maven 本地仓库 */
	private String localRepositoryPath = System.getProperty("user.home") + "/.m2/repository";

	@Override
	protected final FileFilter getFileFilter() {
		return fileFilter;
	}

	@Override
	public String getName() {
		return "Pom parse Analyzer";
	}

	@Override
	public AnalysisPhase getAnalysisPhase() {
		return analysisPhase;
	}

	@Override
	protected final String getAnalyzerEnabledSettingKey() {
		return "analyzer.pom.parse.enabled";
	}

	/**
	 * 暂无需要实现的
	 */
	@Override
	public void analyzeDependency(cn.nornerio.common.dependency.Dependency dependency, Engine engine) {
	}

	@Override
	public void prepareFileTypeAnalyzer(Engine engine) {
		// Temporary directory that closeAnalyzer removes again.
		this.tempDirPath = DependencyFileProcessor.toLocalPath(engine.getTmpPath());
		this.redisTemplate = engine.getPomParseConfig().getRedisTemplate();
		this.packageName = engine.getPomParseConfig().getPackageName();
		this.appSchedule = engine.getAppSchedule();
		// An explicit build plus buildVersion wins: the path becomes the gradle.dir setting, then
		// that version, then bin/gradle, e.g. "/opt/gradle/" and "7.4" give
		// "/opt/gradle/7.4/bin/gradle" on Unix. Otherwise a non-empty buildPath found earlier in
		// the engine's tmpDepInfo is used. With neither, runDependencyCommand falls back to plain
		// gradle on the PATH.
		String gradleBuildPath = null;
		// 传入
		if (Utils.isNotEmpty(engine.getPomParseConfig().getBuildVersion())
				&& Utils.isNotEmpty(engine.getPomParseConfig().getBuild())) {
			LOGGER.info("PomParseConfig buildVersion:{}", engine.getPomParseConfig().getBuildVersion());
			gradleBuildPath = new Settings().getString("gradle.dir") + engine.getPomParseConfig().getBuildVersion()
					+ File.separator + "bin" + File.separator + "gradle";
		} else {
			// 前置解析
			if (engine.getTmpDepInfo().containsKey("buildPath")
					&& Utils.isNotEmpty(engine.getTmpDepInfo().get("buildPath").toString())) {
				LOGGER.info("TmpDepInfo buildVersion:{}:", engine.getTmpDepInfo().get("buildPath").toString());
				gradleBuildPath = engine.getTmpDepInfo().get("buildPath").toString();
			}
		}
		this.gradleBuildPath = gradleBuildPath;
		// Reads localRepository from the Maven installation's conf/settings.xml. A missing file, a
		// missing element or a directory that does not exist keeps the default, and a parse error
		// is only logged at debug level.
		String settingXMLPath = engine.getMavenHome() + File.separator + "conf" + File.separator + "settings.xml";
		try {
			File f = new File(settingXMLPath);
			if (f.exists()) {
				Element ele = new SAXReader().read(f).getRootElement().element("localRepository");
				if (ele != null) {
					String  localRepositoryPath = ele.getText();
					if (new File(localRepositoryPath).exists()) {
						this.localRepositoryPath = ele.getText();
					}
				}
			}
		} catch (DocumentException e) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("从本地仓库路径{}======失败，原因：{}【{}】", settingXMLPath, e.getMessage(), packageName);
			}
		}
		// Repository URL mapped to probe time in milliseconds. It is written from a parallel
		// stream, hence the concurrent map.
		Map<String, Long> costMap = new ConcurrentHashMap<>();
		List<String> nexusRepositories = engine.getPomParseConfig().getNexusRepositories();
		// When Maven Central answers, both public Central URLs are appended to the configured list
		// itself. A mirror URL is seeded at 800 ms so it ranks after faster hosts even when it is
		// not configured; probing it below, if configured, overwrites that figure with the
		// measured time.
		if (Utils.hasNetWork("https://repo1.maven.org/maven2/")) {
			nexusRepositories.add("https://repo1.maven.org/maven2/");
			nexusRepositories.add("https://repo.maven.apache.org/maven2/");
			costMap.put("https://maven.aliyun.com/repository/public/", 800L);
		}
		nexusRepositories.parallelStream().map(url -> {
			if (StringUtils.isEmpty(url)) {
				return url;
			}
			String newUrl = url.trim();
			if (!newUrl.endsWith("/")) {
				newUrl = newUrl + "/";
			}
			return newUrl;
		}).distinct().forEach(url -> {
			// A URL marked in Redis after a failed probe is skipped without probing.
			// getCachedValue returns null on Redis errors, so probing still happens when the cache
			// is down. Apart from the seeded mirror, only URLs that answer get a cost, so
			// unreachable and marked ones drop out of the final list.
			if (StringUtils.isNotEmpty(url) && StringUtils.isEmpty((String) getCachedValue(url))) {
				long sTime = System.currentTimeMillis();
				if (Utils.hasNetWork(url)) {
					long cost = System.currentTimeMillis() - sTime;
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("当前{}响应时间为-----{}", url, cost);
					}
					costMap.put(url, cost);
				} else {
					try {
						// 12小时内不再探测
						redisTemplate.opsForValue().set(url, "1", 12, TimeUnit.HOURS);
					} catch (Exception e1) {
						LOGGER.error("设置缓存失败，原因：{}", e1.getMessage());
					}
				}
			}
		});
		// 按响应时间排序
		List<String> urls = costMap.entrySet().stream().sorted(Map.Entry.comparingByValue()).map(Map.Entry::getKey)
				.collect(Collectors.toList());
		engine.getPomParseConfig().getNexusRepositories().clear();
		engine.getPomParseConfig().getNexusRepositories().addAll(urls);

		LOGGER.info("Java检测中");
		// All parsing happens here during preparation; analyzeDependency is empty, so nothing more
		// is done per dependency.
		this.analyzeDependencyFiles(engine);
	}
	//分析 pom.xml 文件并收集其中的依赖关系，解析依赖项，并准备生成和记录依赖树。它还处理不同类型的文件（如 Gradle 和 Kotlin 文件）以收集其他依赖关系。
	private void analyzeDependencyFiles(Engine engine) {
		// models collects every readable pom plus each followed parent pom. It is the pool that
		// appendPomHash, the version resolution and the per-pom tasks search for parent models.
		List<Model> models = Lists.newArrayList();
		List<File> pomFiles = Lists.newArrayList();
		List<File> gradleFiles = Lists.newArrayList();
		List<File> kotlinFiles = Lists.newArrayList();
		List<File> modulePomFiles = Lists.newArrayList();
		for (cn.nornerio.common.dependency.Dependency dependency : engine.getDependencies()) {
			File file = dependency.getActualFile();
			String fileName = file.getName();
			// Every .xml file is read as a pom, not only pom.xml. A pom without a groupId or
			// version inherits the parent's value before it is stored, so later coordinate matches
			// in findParentModel see the effective values.
			if (fileName.endsWith(".xml")) {
				Model pomModel = readPomModel(file);
				File parentPomFile = null;
				if (pomModel != null) {
					if (Utils.isEmpty(pomModel.getGroupId())) {
						pomModel.setGroupId(pomModel.getParent() == null ? pomModel.getGroupId()
								: pomModel.getParent().getGroupId());
					}
					if (Utils.isEmpty(pomModel.getVersion())) {
						pomModel.setVersion(pomModel.getParent() == null ? pomModel.getVersion()
								: pomModel.getParent().getVersion());
					}
					models.add(pomModel);
					// Aggregator poms that list modules are run first by handleModulesPom, so
					// their tree files exist before the per-pom tasks start.
					if (Utils.isNotEmpty(pomModel.getModules())) {
						modulePomFiles.add(file);
					}
					Parent parent = pomModel != null ? pomModel.getParent() : null;
					if (parent != null) {
						String relativePath = parent.getRelativePath();
						// Only a non-empty relativePath not ending in ".xml" that names a file is
						// followed, resolved against this pom's directory with "./" removed. Maven's
						// default "../pom.xml" and a folder such as ".." are therefore not followed.
						if (Utils.isEmpty(relativePath) || relativePath.endsWith(".xml")) {
							parentPomFile = null;
						} else {
							String parentPathDir = file.getAbsolutePath().replace(file.getName(),
									"");
							File pFile = new File(parentPathDir, relativePath.replace("./", ""));
							parentPomFile = pFile.isFile() ? pFile : null;
						}
					}
					if (parentPomFile != null) {
						models.add(this.readPomModel(parentPomFile));
					}
				}
				// Only files named exactly pom.xml are queued for tasks, together with a followed
				// parent pom. collectPomFile ignores null and any pom failing isValidPomFile, and
				// stores the accepted content in the engine's file map.
				if ("pom.xml".equals(fileName)) {
					collectPomFile(file, pomFiles,engine.getFileContentMap());
					collectPomFile(parentPomFile, pomFiles,engine.getFileContentMap());
				}
			}
			if ("Versions.kt".equals(file.getName()) || "Dependencies.kt".equals(file.getName())) {
				kotlinFiles.add(file);
			}
			// build.gradle is queued wherever it sits, build.gradle.kts only outside a directory
			// named buildSrc.
			if ("build.gradle".equals(file.getName())
					|| ("build.gradle.kts".equals(file.getName()) && !"buildSrc".equals(file.getParentFile().getName()))) {
				gradleFiles.add(file);
				engine.getFileContentMap().put(file.getAbsolutePath(),Utils.getFileContent(file));
			}
		}

		// 物料包 直接解析 gradle 对照合并
		if ("product".equals(engine.getPomParseConfig().getPackageType())) {
			LOGGER.info("物料包处理====");
			// There is nothing to compare without a build file or without any .jar dependency.
			if ((Utils.isEmpty(pomFiles) && Utils.isEmpty(gradleFiles))
					|| Utils.isEmpty(Arrays.stream(engine.getDependencies()).filter(dependency -> dependency.getActualFilePath().endsWith(".jar")).collect(Collectors.toList()))) {
				return;
			}
			List<MavenArtifact> mavenArtifactList = Lists.newArrayList();
			collectPomDependencies(pomFiles, mavenArtifactList);
			parseGradleDirectDeps(gradleFiles, mavenArtifactList);
			if (!Utils.isEmpty(mavenArtifactList)) {
				Arrays.stream(engine.getDependencies()).filter(dependency -> dependency.getActualFilePath().endsWith(".jar")).forEach(dependency -> {
					String jarFileName = dependency.getActualFile().getName();
					// 匹配  maven 坐标 和 jar包
					boolean isDirect = mavenArtifactList.stream().anyMatch(m -> {
						// The artifactId, taken literally, starts the jar name, e.g. guava matches
						// guava-31.1-jre.jar. For a jar that matches nothing, all its dependencies
						// are marked 间接依赖.
						if (Pattern.matches(Pattern.quote(m.getArtifactId())+"-\\S*.jar",jarFileName)) {
							return true;
						}
						return false;
					});
					// A jar that matches no declared artifactId is treated as pulled in
					// transitively.
					if(!isDirect){
						dependency.getDepAll().forEach(dep -> {
							dep.setDepRank("间接依赖");
						});
					}
				});
			}
			return;
		}

		if (!Utils.isEmpty(kotlinFiles)) {
			//构造gradle3种依赖关系
			gradleNodeMap  = new GradleCatalogParser(kotlinFiles).loadDependencies();
		}
		// Denominator for progress in updateSchedule.
		this.totalFileCount = gradleFiles.size() + pomFiles.size();
		// Per-run map from a build file's absolute path to its cache key material, the chained
		// SHA-1 text built by appendPomHash. It is distinct from the engine's file content map,
		// and a file without an entry bypasses the Redis cache.
		Map<String, String> fileContentMap = Maps.newConcurrentMap();
		if (Utils.isNotEmpty(pomFiles)) {
			LOGGER.info("需解析的pom文件数量：{}【{}】", pomFiles.size(), packageName);
			// 首先获取pom hash值 可能和gradle hash值一样
			CountDownLatch pomHashCountDownLatch = new CountDownLatch(pomFiles.size());
			for (int i = 0; i < pomFiles.size(); i++) {
				final int j = i;
				// Hashing runs on the artifact pool while this thread goes on to handleModulesPom.
				// A failure is printed and leaves no entry for the file, and the finally block
				// counts down in every case, so the await below does not wait on it.
				ThreadPools.getMavenArtifactExecutor().execute(() -> {
					try {
						File file = pomFiles.get(j);
						StringBuilder filePathSb = new StringBuilder();
						LOGGER.debug("{} getPomHash start==【{}/{}】", file.getAbsolutePath(),
								pomFiles.size() - pomHashCountDownLatch.getCount(), pomFiles.size());
						long start = System.currentTimeMillis();
						// 获取 pom path hash
						appendPomHash(file, models, filePathSb,engine);
						LOGGER.debug("{} getPomHash end==used {}ms 【{}/{}】", file.getAbsolutePath(),
								System.currentTimeMillis() - start, pomFiles.size() - pomHashCountDownLatch.getCount(),
								pomFiles.size());
						fileContentMap.put(file.getAbsolutePath(), filePathSb.toString());
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						pomHashCountDownLatch.countDown();
					}
				});
			}
			// 处理含modules标签的pom
			handleModulesPom(modulePomFiles, engine);
			long t1 = System.currentTimeMillis();
			try {
				// 等待 pom hash 计算完成，缓存的查找和写入都用它作键
				pomHashCountDownLatch.await();
				runParseTasks("pom", pomFiles, engine,models,gradleFiles,fileContentMap);
			} catch (Exception e) {
				LOGGER.error("pom执行任务超时,err={}【{}】", e.getMessage(), packageName);
			}
			LOGGER.info("处理pom耗时{}ms【{}】", (System.currentTimeMillis() - t1), packageName);
		}
		if (Utils.isNotEmpty(gradleFiles)) {
			LOGGER.debug("需解析的gradle文件数量：{}【{}】", gradleFiles.size(), packageName);
			// 从gradle、pom 生成filePath + hash 的对应关系
			for (File file : gradleFiles) {
				StringBuilder filePathSb = new StringBuilder();
				appendPomHash(file, models, filePathSb, engine);
				filePathSb.append(file.getParentFile().getName());
				fileContentMap.put(file.getAbsolutePath(), filePathSb.toString());
				// 获取gradle 3中依赖关系，并合并
				this.fetchGlobalDependencies(file);
				// build.gradle 中没有 repositories 时写入私服地址
				if (!Utils.isEmpty(engine.getPomParseConfig().getNexusRepositories()) && !file.getName().equals("build.gradle.kts")) {
					GradleDependencyParser gradleDependencyParser = new GradleDependencyParser();
					try {
						List<String> repositoryList = FileUtils.readLines(file).stream().filter(
								line -> line.trim().startsWith("repositories") && line.trim().matches("repositories\\s*\\{")).collect(Collectors.toList());
						if (Utils.isEmpty(repositoryList)) {
							LOGGER.info("-----------------文件：{}，设置私服地址ing--------------------------",file.getAbsolutePath());
							List<String> nexusRepoLs = engine.getPomParseConfig().getNexusRepositories();
							InputStream is = null;
							InputStreamReader isr = null;
							BufferedReader br = null;
							try {
								is = new FileInputStream(file);
								isr = new InputStreamReader(is, "UTF-8");
								br = new BufferedReader(isr);
								// 写入私服地址
								gradleDependencyParser.injectRepositories(file, br, nexusRepoLs);
							} catch (UnsupportedEncodingException e) {
								// 不支持的编码异常
								e.printStackTrace();
							} catch (FileNotFoundException e) {
								// 文件未找到异常
								e.printStackTrace();
							} catch (IOException e) {
								// IO异常
								e.printStackTrace();
							} finally {
								if (br != null) {
									try {
										br.close();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								if (isr != null) {
									try {
										isr.close();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								if (is != null) {
									try {
										is.close();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}
					} catch (IOException e) {
						LOGGER.error("读取{}文件失败，原因：{}", file.getAbsolutePath(), e.getMessage());
					}
				}
			}
			long t1 = System.currentTimeMillis();
			processedTaskCount.set(0);
			try {
				// Gradle tasks start only after every Gradle file has its cache key and global
				// versions, and after the pom batch has finished or timed out, so
				// linkProjectVersions can find the pom trees already added.
				runParseTasks("gradle", pomFiles, engine,models,gradleFiles,fileContentMap);
			} catch (Exception e) {
				LOGGER.error("gradle执行任务超时,原因：{}【{}】", e.getMessage(), packageName);
			}
			LOGGER.info("处理gradle任务，耗时{}ms【{}】", (System.currentTimeMillis() - t1), packageName);
		}
	}

	//收集pom文件
	private static void collectPomFile(File file, List<File> pomFiles, Map<String, String> fileContentMap) {
		// Null arrives when a pom has no followed parent.
		if(file == null){
			return;
		}
		if (isValidPomFile(file)) {
			pomFiles.add(file);
			fileContentMap.put(file.getAbsolutePath(), Utils.getFileContent(file));
		}
	}

	//处理 Gradle 文件中的直接依赖项
	private static void parseGradleDirectDeps(List<File> gradleFiles, List<MavenArtifact> mavenArtifactList) {
		// Only the exact names build.gradle and build.gradle.kts are parsed. A read or parse
		// failure is logged and the loop moves on, so the result holds whatever succeeded.
		for (File tempFile : gradleFiles) {
			try {
				BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(tempFile), "UTF-8"));
				try {
					Set<MavenArtifact> artifactSet = new HashSet<>();
					GradleDependencyParser gradleDependencyParser = new GradleDependencyParser();
					if(tempFile.getName().equals("build.gradle")){
						artifactSet = gradleDependencyParser.parseArtifacts(br);
					}else if(tempFile.getName().equals("build.gradle.kts")){
						artifactSet = gradleDependencyParser.parseKotlinArtifacts(br);
					}
					mavenArtifactList.addAll(artifactSet);
				} finally {
					br.close();
				}
			} catch (Exception e) {
				LOGGER.error("{} parseGradleDirectDep err:{}", tempFile.getAbsolutePath(), e.getMessage());
				LOGGER.debug(e.getMessage(), e);
			}
		}
	}

	//收集pom.xml中的坐标
	private static void collectPomDependencies(List<File> pomFiles, List<MavenArtifact> mavenArtifactList) {
		// Adds each declared dependency with its raw coordinates, so a version may be null or an
		// unresolved ${...} expression. Only the artifactId is compared later, in the
		// product-package jar match.
		for (File tempFile : pomFiles) { // pom.xml
			Model pomModel;
			if ((pomModel = readPomModel(tempFile)) == null) {
				continue;
			}
			List<org.apache.maven.model.Dependency> dependencyList = pomModel.getDependencies();
			dependencyList.forEach(d -> {
				MavenArtifact artifact = new MavenArtifact(d.getGroupId(),d.getArtifactId(),d.getVersion());
				mavenArtifactList.add(artifact);
			});
		}
	}

	//验证pom文件
	private static boolean isValidPomFile(File pomFile) {
		// Rejects missing or unreadable poms, a groupId or artifactId with characters outside
		// letters, digits, underscore, hyphen and dot, and any pom whose path contains src/test,
		// e.g. module/src/test/resources/pom.xml.
		if (!pomFile.exists()) {
			return false;
		}
		Model model = null;
		if ((model = readPomModel(pomFile)) == null) {
			return false;
		}
		String groupId = model.getGroupId();
		String artifactId = model.getArtifactId();
		if (Utils.isNotEmpty(groupId) && hasNonStandardChars(groupId)) {
			return false;
		}
		if (Utils.isNotEmpty(artifactId) && hasNonStandardChars(artifactId)) {
			return false;
		}
		String testClasspath = "src" + File.separator + "test";
		if (pomFile.getAbsolutePath().contains(testClasspath)) {
			return false;
		}
		return true;
	}

	//检查字符是否为非法
	private static boolean hasNonStandardChars(String gaId) {
		// Counts the allowed characters and compares the count with the length. "com.foo" has 7 of
		// 7 and passes, while "${g}" has only 1 of 4 and is reported as non-standard, which keeps
		// unresolved property expressions out.
		if (Utils.isEmpty(gaId)) {
			return false;
		}
		int count = 0;
		Matcher matcher = Pattern.compile("[A-Za-z0-9_\\-.]").matcher(gaId);
		while (matcher.find()) {
			count++;
		}
		if (count != gaId.length()) {
			return true;
		}
		return false;
	}

	//处理 Pom 文件中的模块依赖
	private void handleModulesPom(List<File> modulesPomFiles, Engine engine) {
		if (!Utils.isNotEmpty(modulesPomFiles)) {
			return;
		}
		// 按路径长度升序，先处理上层pom
		Collections.sort(modulesPomFiles, new Comparator<File>() {
			@Override
			public int compare(File o1, File o2) {
				return o1.getAbsolutePath().length()-o2.getAbsolutePath().length();
			}
		});
		for (int i=0;i<modulesPomFiles.size();i++) {
			File pomFile = modulesPomFiles.get(i);
			// Advances progress once per module pom, in addition to the per-task updates.
			this.updateSchedule(engine.getPomParseConfig());
			try {
				LOGGER.info("{} handleModulesPom start==【{}/{}】", pomFile.getAbsolutePath(), i+1, modulesPomFiles.size());
				// 包含modules标签
				String txtFileName = pomFile.getParent() + File.separator + getLogFileName(pomFile);
				// An existing .log tree file means Maven already ran for this pom, so neither the
				// repository rewrite nor the command is repeated.
				if (!new File(txtFileName).exists()) {
					applyNexusRepositories(pomFile, engine);
					runDependencyCommand(pomFile, true,gradleBuildPath);
				}
				LOGGER.info("{} handleModulesPom end==【{}/{}】", pomFile.getAbsolutePath(),i+1, modulesPomFiles.size());
			}catch (InsufficientMemoryException e) {
				throw e;
			} catch (Exception e) {
				LOGGER.error("handleModulesPom:{} err:{} 【{}/{}】", pomFile.getAbsolutePath(), e.getMessage(),i+1, modulesPomFiles.size());
			}
		}
	}

	//获取全局依赖
	private void fetchGlobalDependencies(File file) {
		// Reads the dependency sets GradleDependencyParser finds in one build file and records
		// each as "groupId:artifactId" to version in gradleVersionMap, overwriting any earlier
		// value. Read errors are logged at debug level only.
		if(LOGGER.isDebugEnabled()){
			LOGGER.debug("获取全局依赖---------------------{}",file.getAbsolutePath());
		}
		InputStream is = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		try {
			is = new FileInputStream(file);
			isr = new InputStreamReader(is, "UTF-8");
			br = new BufferedReader(isr);
			// 读取文件内容，并解析依赖关系
			GradleDependencyParser gradleDependencyParser = new GradleDependencyParser();
			Set<GradleNode> nodeSet = gradleDependencyParser.parseDependencySets(br);
			if (nodeSet.size() > 0) {
				for (GradleNode node : nodeSet) {
					StringBuilder sb = new StringBuilder();
					sb.append(node.getGroupId()).append(":").append(node.getArtifactId());
					String key = sb.toString();
					gradleVersionMap.put(key,node.getVersion());
				}
			}
		} catch (UnsupportedEncodingException e) {
			// 不支持的编码异常
			LOGGER.debug("不支持的编码：{}", e.getMessage());
		} catch (FileNotFoundException e) {
			// 文件未找到异常
			LOGGER.debug("文件未找到：{}", e.getMessage());
		} catch (IOException e) {
			// IO异常
			LOGGER.debug("IO异常：{}", e.getMessage());
		}
	}

	/**
	 * 关闭analyzer时删除临时文件夹及临时文件
	 */
	@Override
	public void closeAnalyzer() {
		// Deletes the temporary directory first, then every recorded temporary path. A path listed
		// more than once is deleted on its first visit, and later visits only log that it is gone.
		if (Utils.isNotEmpty(this.tempDirPath)) {
			File tempDirFile = new File(this.tempDirPath);
			if (tempDirFile.exists()) {
				boolean tf = cn.nornerio.common.utils.FileUtils.delete(tempDirFile);
				LOGGER.debug("删除文件 {} {}", this.tempDirPath, tf);
			} else {
				LOGGER.debug("pom parse Analyzer关闭，不存在临时文件{}", tempDirFile.exists());
			}
		}
		if (!Utils.isNotEmpty(tempFilePaths)) {
			return;
		}
		tempFilePaths.forEach(p -> {
			File file = new File(p);
			if (file.exists()) {
				boolean tf = cn.nornerio.common.utils.FileUtils.delete(file);
				LOGGER.debug("删除文件 {} {}", p, tf);
			} else {
				LOGGER.info("pom parse Analyzer关闭，不存在临时文件{}", file.exists());
			}
		});
	}

	/**
	 * Appends this file's SHA-1, then recursively that of its parent chain. The parent is looked
	 * up among the given models first; otherwise downloadPom fetches its pom into this file's
	 * directory. E.g. child hash C, a known parent with hash P, and a grandparent that cannot be
	 * fetched give "CP". An exception ends the chain but keeps what was appended.
	 */
	private void appendPomHash(File file, List<Model> parentPoms, StringBuilder filePathSb, Engine engine) {
		try {
			filePathSb.append(Checksum.getSHA1Checksum(file));
			Model pomModel = null;
			Parent parent = (pomModel = readPomModel(file)) != null ? pomModel.getParent() : null;
			if (pomModel != null && parent != null) {
				// 父模块存在传入列表
				Model model = findParentModel(parent, parentPoms);
				if (model != null) {
					appendPomHash(model.getPomFile(), parentPoms, filePathSb, engine);
				} else {
					MavenArtifact parentArtifact = new MavenArtifact(parent.getGroupId(), parent.getArtifactId(), parent.getVersion());
					List<String> paentPomFiles = Lists.newArrayList();
					boolean downloaded = downloadPom(parentArtifact, file.getParentFile().getAbsolutePath(), paentPomFiles,engine);
					if (downloaded) {
						appendPomHash(new File(paentPomFiles.get(0)), parentPoms, filePathSb, engine);
					}
				}
			}
		} catch (Exception e) {
			LOGGER.warn("getPomHash failed:{} err={}", file.getAbsolutePath(), e.getMessage());
		}
	}

	/**
	 * Requires an exact match on groupId, artifactId and version, and the first hit wins. The
	 * parent coordinates must be non-null; if one is null the comparison throws, and appendPomHash
	 * catches it.
	 */
	private static Model findParentModel(Parent parent, List<Model> parentPoms) {
		Model model = null;
		for (Model candidate : parentPoms) {
			if (parent.getGroupId().equals(candidate.getGroupId())
					&& parent.getArtifactId().equals(candidate.getArtifactId())
					&& parent.getVersion().equals(candidate.getVersion())) {
				model = candidate;
				break;
			}
		}
		return model;
	}

	private void runParseTasks(String taskType, List<File> pomFiles, Engine engine,List<Model> models,List<File> gradleFiles,Map<String, String> fileContentMap) {
		// Pom tasks carry only the pom file. Gradle tasks carry their build file and the single
		// gradle.properties path from findGradleProperties, which all of them share.
		List<ParseTask> parseTasksList = new ArrayList<>();
		if ("pom".equals(taskType)) {
			pomFiles.stream().map(f -> new ParseTask(taskType,f, engine, pomFiles.size(),models,null, null,fileContentMap)).forEach(t -> {
				parseTasksList.add(t);
			});
		}
		if ("gradle".equals(taskType)) {
			String gradlePropsPath = findGradleProperties(gradleFiles);
			gradleFiles.stream().map(f -> new ParseTask(taskType,null, engine,gradleFiles.size(),models,f,gradlePropsPath,fileContentMap)).forEach(t -> {
				parseTasksList.add(t);
			});
		}
		ExecutorService es = ThreadPools.getJavaAnalyzerExecutor();
		try {
			// invokeAll blocks until every task ends or 300 minutes pass. Tasks still running then
			// are cancelled and their get throws, which is only logged. ParseTask.call catches
			// Exception itself, so a failing get here comes from cancellation or an Error.
			List<Future<Void>> resultList = es.invokeAll(parseTasksList, 300, TimeUnit.MINUTES);
			for (Future<?> future : resultList) {
				try {
					future.get();
				} catch (Exception e) {
					LOGGER.error(e.getMessage(), e);
				}
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag so that callers further up can see it.
			Thread.currentThread().interrupt();
			LOGGER.error(e.getMessage(), e);
		}
	}

	/**
	 * One Callable per pom or Gradle file. taskType decides which fields are used: pomFile for
	 * "pom", gradleFile and gradlePropertiesPath for "gradle".
	 */
	@ThreadSafe
	public class ParseTask implements Callable<Void> {
		/**
		 * Inner class: it reads the analyzer's packageName, gradleBuildPath, processedTaskCount
		 * and helper methods directly.
		 */
		private String taskType;
		private File pomFile;
		private Engine engine;
		private int totalTasks;
		private List<Model> models;
		private File gradleFile;
		private String gradlePropertiesPath;
		private Map<String, String> fileContentMap;
		/**
		 * Starts at 0 and is only passed on as the starting failure count for parsePomTree and
		 * handleGradleParseError.
		 */
		private int retryCount;

		public ParseTask(String taskType, File pomFile, Engine engine, int totalTasks, List<Model> models, File gradleFile, String gradlePropertiesPath, Map<String, String> fileContentMap) {
			this.taskType = taskType;
			this.pomFile = pomFile;
			this.engine = engine;
			this.totalTasks = totalTasks;
			this.models = models;
			this.gradleFile = gradleFile;
			this.gradlePropertiesPath = gradlePropertiesPath;
			this.fileContentMap = fileContentMap;
			this.retryCount = 0;
		}

		@Override
		public Void call() {
			if ("pom".equals(taskType)) {
				try {
					LOGGER.info("处理pom任务，当前为第{}个pom， 共{}个【{}】", processedTaskCount.incrementAndGet(), totalTasks, packageName);
					if (!pomFile.getName().endsWith(".xml")) {
						LOGGER.info(pomFile.getName());
					} else {
						// Pom tasks do their work only when at least one pom model was read.
						if (Utils.isNotEmpty(models)) {
							GradleNode gradleNode = null;
							String pomFileHash = null;
							// The Redis lookup needs the hash built earlier. Without a hash the
							// task always parses and stores nothing in the cache.
							if (Utils.isNotEmpty(pomFileHash = fileContentMap.get(pomFile.getAbsolutePath()))) {
								gradleNode = getCachedGradleNode(pomFile, pomFileHash, engine);
							}
							// On a cache hit no command runs, but the pom's own repositories are
							// still probed and added to the configuration, so that later downloads
							// can use them.
							if (gradleNode != null) {
								LOGGER.debug("已存在缓存: " + pomFile.getAbsolutePath());
								// 解析pom文件，获取私仓信息
								Model model = readPomModel(pomFile);
								addNexusRepositories(engine, model);
								engine.addDependencyTree(gradleNode);
							} else {
								try {
									// isFirstLevel true makes parsePomTree add the tree to the
									// engine itself and reuse an existing .log. isParseMavenPom
									// false lets it fall back to stripping failing dependencies,
									// and then to the manual parse, instead of throwing.
									gradleNode = parsePomTree(pomFile, engine, true, retryCount, models,false);
									// 缓存
									if (Utils.isNotEmpty(pomFileHash)) {
										// Stored under the path-qualified key from buildCacheKey,
										// the same form that getCachedGradleNode reads.
										cacheGradleNode(pomFile, pomFileHash, gradleNode, engine);
									}
								} catch (InsufficientMemoryException e) {
									// Rethrown to the outer catch, which records it as a
									// high-level parse ErrLog tagged InsufficientMemoryException.
									throw e;
								}  catch (Exception e) {
									e.printStackTrace();
									LOGGER.error("---------------------------------------------------------进入了catch 代码块----------【{}】,throws:{}",packageName,e.getMessage());
								}
							}
							// Flattens the tree from depth 0 and attaches the result to the engine
							// as a PomDependency for this pom.
							Set<MavenArtifact> mavenArtifactSet = Sets.newHashSet();
							parseGradleNode(gradleNode, mavenArtifactSet, pomFile.getAbsolutePath(), "0", null, null);
							addPomDependency(engine, pomFile, mavenArtifactSet);
						}
					}
				} catch (InsufficientMemoryException e) {
					engine.addErrLog(new ErrLog(getName(),pomFile.getAbsolutePath(),"analyzer_file_parse", "high", e.getMessage(), "InsufficientMemoryException"));
				} catch (Exception e) {
					LOGGER.debug(e.getMessage(), e);
					LOGGER.error("{}解析pom依赖失败,原因：{}【{}】", pomFile.getAbsolutePath(), e.getMessage(), packageName);
					engine.addErrLog(new ErrLog(getName(), pomFile.getAbsolutePath(), "analyzer_file_parse", "high", e.getMessage()));
				}
			}
			if("gradle".equals(taskType)){
				try {
					LOGGER.info("处理gradle任务，当前为第{}个，共{}个【{}】",processedTaskCount.incrementAndGet(), totalTasks,packageName);
					// A Gradle file removed since it was queued is skipped without an error.
					if(gradleFile.exists()){
						GradleNode gradleNode = null;
						String gradeFileHash = null;
						if (Utils.isNotEmpty(gradeFileHash = fileContentMap.get(gradleFile.getAbsolutePath()))) {
							gradleNode = getCachedGradleNode(gradleFile, gradeFileHash, engine);
						}
						// 使用缓存
						if(gradleNode != null){
							LOGGER.debug("已存在缓存: " + gradleFile.getAbsolutePath());
							engine.addDependencyTree(gradleNode);
						}else{
							Set<MavenArtifact> mavenArtifactSet = new HashSet<>();
							try {
								// 执行命令生成依赖树文件
								String txtFileName = gradleFile.getParent() + File.separator + getTxtFileName(gradleFile);
								// Throws on a Gradle failure marker or on the time limit, which
								// sends the task to the catch and the manual parse below.
								runDependencyCommand(gradleFile, false, gradleBuildPath);
								if (new File(txtFileName).exists()) {
									BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(txtFileName), "UTF-8"));
									// 解析gradle依赖树
									gradleNode = new GradleDependencyParser().parseTree(br);
									// An unparseable tree still yields an empty root node, so the
									// coordinate filling below has something to fill.
									if(gradleNode == null){
										gradleNode = new GradleNode();
									}
									// Root coordinates come from the build files, not from the
									// command output.
									fillGradleNodeInfo(gradleFile, gradleNode, gradlePropertiesPath);
									// Replaces project(...) child coordinates with those of trees
									// already in the engine, so the result depends on which trees
									// were added before this one.
									linkProjectVersions(engine, gradleNode);
									// 解析后将pacage设置为maven
									setMavenPackaging(gradleNode);
									if(gradleFile.getName().equals("build.gradle.kts")){
										// 解析kotlin
										gradleNode = resolveKotlinNode(gradleNode,gradleFile,engine);
									}
									// Added here with isFirstLevel false, unlike the pom path,
									// where parsePomTree adds its own tree.
									engine.addDependencyTree(gradleNode,false);
									// 缓存
									if (Utils.isNotEmpty(gradeFileHash)) {
										cacheGradleNode(gradleFile, gradeFileHash, gradleNode, engine);
									}
								} else {
									// Without a console file the task fails into the fallback; the
									// message names the configured executable when one exists on
									// disk, otherwise plain gradle.
									if(Utils.isNotEmpty(gradleBuildPath) && new File(gradleBuildPath).exists()){
										throw new Exception("执行"+gradleBuildPath+" --no-daemon dependencies命令失败");
									}else{
										throw new Exception("执行gradle --no-daemon dependencies命令失败");
									}
								}
							} catch (Exception e) {
								// 命令行解析失败，进入硬解流程
								gradleNode = handleGradleParseError(gradleFile, gradlePropertiesPath,engine, mavenArtifactSet, retryCount, e);
							}
						}
						// 解析依赖关系
						Set<MavenArtifact> mavenArtifactSet = Sets.newHashSet();
						// 多个节点收集依赖关系
						parseGradleNode(gradleNode, mavenArtifactSet, gradleFile.getAbsolutePath(), "0", null, null);
						addPomDependency(engine,gradleFile, mavenArtifactSet);
						// cachedDependencies holds what resolveKotlinNode collected for this file;
						// a cached tree brings none.
						if(gradleFile.getName().equals("build.gradle.kts")){
							addCachedDependencies(engine, gradleFile);
						}
					}
				} catch (Exception e) {
					LOGGER.error("处理gradle 依赖{}失败,原因：{}【{}】", gradleFile.getAbsolutePath(),e.getMessage(), packageName);
					engine.addErrLog(new ErrLog(getName(), gradleFile.getAbsolutePath(), "analyzer_file_parse", "high",e.getMessage()));
				}
			}
			// Progress advances after either branch, including after a caught failure.
			updateSchedule(engine.getPomParseConfig());
			return null;
		}
	}

	//更新进度条
	public synchronized void updateSchedule(PomParseConfig pomParseConfig) {
		// Synchronized because tasks finish on several threads. Progress scales linearly between
		// the Archive Analyzer and Pom parse Analyzer checkpoints with integer division, e.g.
		// archive 20, pom 60 and 3 of 6 files done give (60 - 20) * 3 / 6 + 20 = 40. Portal runs
		// push the value to the context; other runs only log it.
		completedFileCount++;
		if (completedFileCount <= totalFileCount) {
			AppHolder appHolder = this.appSchedule;
			int archiveSchedule = appHolder.scheduleDelegate.getSchedule("Archive Analyzer");
			int schedule = (appHolder.scheduleDelegate.getSchedule("Pom parse Analyzer") - archiveSchedule) * completedFileCount
					/ totalFileCount + archiveSchedule;
			if (PomParseConfig.PORTAL_PARSE == pomParseConfig.getParseFrom()) {
				appHolder.context.notifyStatus(appHolder.appName, Integer.valueOf(schedule));
				AppHolder.LOGGER.info("当前应用【appUuid={}】的进度：{}%", appHolder.appName, schedule);
			} else {
				AppHolder.LOGGER.info("当前文件【{}】解析进度：{}%", pomParseConfig.getFilePath(), schedule);
			}
		}
	}

	//获取缓存的 Gradle 节点
	private GradleNode getCachedGradleNode(File file, String key, Engine engine) {
		// An entry written under the bare hash is moved to the path-qualified key from
		// buildCacheKey, and then that key is read, so a hit can come from either form. Any Redis
		// failure returns null so the caller parses instead, and adds a redis_link ErrLog unless
		// one is already recorded.
		try {
			GradleNode node = (GradleNode) redisTemplate.opsForValue().get(key);
			if (node != null) {
				// 移除旧的key值 重新添加一份
				redisTemplate.delete(key);
				redisTemplate.opsForValue().set(buildCacheKey(file, key), node);
			}
			return (GradleNode) redisTemplate.opsForValue().get(buildCacheKey(file, key));
		} catch (Exception e) {
			LOGGER.debug(e.getMessage());
			if (!hasRedisLinkError(engine.getErrLogs())) {
				engine.addErrLog(new ErrLog(getName(), null, "redis_link", "middle",
						"连接缓存失败：" + e.getMessage()));
			}
			return null;
		}
	}

	/**
	 * Returns null on any Redis failure, which prepareFileTypeAnalyzer reads as "not marked".
	 */
	private Object getCachedValue(String key) {
		try {
			return redisTemplate.opsForValue().get(key);
		} catch (Exception e) {
			return null;
		}
	}

	//检查 Redis 链接错误
	private static boolean hasRedisLinkError(List<ErrLog> errLogs) {
		// True when a redis_link entry is already recorded, which lets callers skip adding
		// another.
		boolean hasRedisLinkError = false;
		for (ErrLog errLog : errLogs) {
			if ("redis_link".equals(errLog.getStep())) {
				hasRedisLinkError = true;
				break;
			}
		}
		return hasRedisLinkError;
	}

	//查找 gradle.properties 文件
	private static String findGradleProperties(List<File> gradleFiles) {
		// Returns the first gradle.properties found beside any listed build file, in list order,
		// or null; every Gradle task uses this one file.
		for (File gradleFile : gradleFiles) {
			File gradlePropFile = new File(gradleFile.getParentFile(), "gradle.properties");
			if (gradlePropFile.exists()) {
				return gradlePropFile.getAbsolutePath();
			}
		}
		return null;
	}

	//读取pomModel
	private static Model readPomModel(File pom) {
		// Returns null on any read or parse failure. It attaches the source file to the model,
		// which appendPomHash uses to hash a parent found among the models.
		MavenXpp3Reader xpp = new MavenXpp3Reader();
		InputStream fis = null;
		Model model = null;
		try {
			fis = new FileInputStream(pom);
			model = xpp.read(fis);
			model.setPomFile(pom);
		} catch (Exception e) {
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
			}
		}
		return model;
	}

	private static void addNexusRepositories(Engine engine, Model pomModel) {
		// Only repository URLs that are not yet listed and that answer a network probe are added.
		// The comparison is on exact strings, so a URL that differs only by a trailing slash
		// counts as new.
		if (pomModel != null && Utils.isNotEmpty(pomModel.getRepositories())) {
			for (Repository rar : pomModel.getRepositories()) {
				String repositoryUrl = rar.getUrl();
				if (!engine.getPomParseConfig().getNexusRepositories().contains(repositoryUrl)) {
					if (Utils.hasNetWork(repositoryUrl)) {
						engine.getPomParseConfig().addNexusRepositorie(repositoryUrl);
					}
				}
			}
		}
	}

	//设置 Maven 项目的打包方式
	private void setMavenPackaging(GradleNode gradleNode) {
		// Marks the whole subtree as Maven packaging, depth first.
		gradleNode.setPackaging("MAVEN");
		gradleNode.getChildren().forEach(node -> {
			setMavenPackaging(node);
		});
	}

	private synchronized void addPomDependency(Engine engine, File file, Set<MavenArtifact> mavenArtifactSet) {
		// An empty set adds nothing. Depth and display path are copied from the engine dependency
		// with the same file, with depth "0" when there is none. The engine's dependency array is
		// copied, extended and set back, and synchronized serialises this copy-extend-replace
		// across tasks.
		if (mavenArtifactSet.size() > 0) {
			PomDependency dependency = new PomDependency(file);
			String depth = "0";
			List<cn.nornerio.common.dependency.Dependency> dependencyList = Arrays.stream(engine.getDependencies())
					.filter(d -> file.getAbsolutePath().equals(d.getActualFilePath())).collect(Collectors.toList());
			if (Utils.isNotEmpty(dependencyList)) {
				depth = dependencyList.get(0).getDepth();
			}
			dependency.setDepth(depth);
			List<cn.nornerio.common.dependency.Dependency> fileDependencies = Arrays.asList(engine.getDependencies()).stream()
					.filter(d -> d.getActualFile().equals(dependency.getActualFile()))
					.collect(Collectors.toList());
			if (Utils.isNotEmpty(fileDependencies)) {
				dependency.setFilePath(fileDependencies.get(0).getFilePath());
			}
			dependency.setMavenArtifactSet(mavenArtifactSet);
			List<cn.nornerio.common.dependency.Dependency> dependencies = new ArrayList<>(
					Arrays.asList(engine.getDependencies()));
			dependencies.add(dependency);
			engine.setDependencies(dependencies);
		}
	}

	private static String findDependencyFilePath(Engine engine, File file) {
		// Empty string when the engine holds no dependency for the file; the result is used as the
		// ErrLog path.
		String filePath = "";
		List<cn.nornerio.common.dependency.Dependency> dependencyList = Arrays.stream(engine.getDependencies())
				.filter(d -> file.getAbsolutePath().equals(d.getActualFilePath())).collect(Collectors.toList());
		if (Utils.isNotEmpty(dependencyList)) {
			filePath = dependencyList.get(0).getFilePath();
		}
		return filePath;
	}

	//处理 Gradle 解析错误
	private GradleNode handleGradleParseError(File gradleFile, String gradlePropertiesPath, Engine engine,
			Set<MavenArtifact> mavenArtifactSet, int retryCount, Exception e) throws Exception {
		String txtFileName;
		String gradleOutput ;
		txtFileName = gradleFile.getParent() + File.separator + getTxtFileName(gradleFile);
		gradleOutput = readFileContent(txtFileName);
		// The command output, possibly empty, goes into a high-level command-parse ErrLog before
		// the manual parse starts.
		engine.addErrLog(new ErrLog(getName(), findDependencyFilePath(engine, gradleFile),
				"analyzer_command_parse", "high", e.getMessage(), gradleOutput));
		LOGGER.error("build.gradle文件命令行解析失败，路径：{}，原因：{}，【{}】", gradleFile.getAbsolutePath(),
				e.getMessage(), packageName);
		// 进入硬解解析流程
		GradleNode parentNode = new GradleNode();
		fillGradleNodeInfo(gradleFile, parentNode, gradlePropertiesPath);
		// The root keeps the filled coordinates but starts without children.
		GradleNode gradleNode = new GradleNode(parentNode.getGroupId(), parentNode.getArtifactId(),
				parentNode.getPackaging(), null, parentNode.getVersion(), null, null, false);
		GradleDependencyParser gradleDependencyParser = new GradleDependencyParser();
		// 解析gradle文件获取依赖
		Set<MavenArtifact> mavenArtifacts = mavenArtifactSet;
		InputStream is = new FileInputStream(gradleFile);
		InputStreamReader isr = new InputStreamReader(is, "UTF-8");
		BufferedReader br = new BufferedReader(isr);
		// The global versions and catalog nodes gathered earlier let the parser resolve versions
		// that are declared elsewhere.
		gradleDependencyParser.dependencySetMap = gradleVersionMap;
		gradleDependencyParser.nodesByName = gradleNodeMap;
		if(gradleFile.getName().equals("build.gradle")){
			mavenArtifacts = gradleDependencyParser.parseArtifacts(br);
		}else if(gradleFile.getName().equals("build.gradle.kts")){
			mavenArtifacts = gradleDependencyParser.parseKotlinArtifacts(br);
		}

		// gradlePropertiesPath comes from findGradleProperties.
		if (Utils.isNotEmpty(gradlePropertiesPath)) {
			resolveVersionVariables(mavenArtifacts, gradlePropertiesPath);
		}
		if (CollectionUtils.isNotEmpty(mavenArtifacts)) {
			List<String> pomFilePaths = Lists.newArrayList();
			// Each coordinate is fetched as a pom; one that cannot be fetched becomes a bare child
			// plus a low-level ErrLog.
			for (MavenArtifact artifact : mavenArtifacts) {
				// 下载pom文件
				boolean succes = downloadPom(artifact, gradleFile.getParentFile().getAbsolutePath(), pomFilePaths,
						engine);
				if (!succes) {
					// 下载失败，直接作为子节点添加
					gradleNode.addChildNode(
							new GradleNode(artifact.getGroupId(), artifact.getArtifactId(), artifact.getPackaging(),
									null, artifact.getVersion(), null, null, false));
					engine.addErrLog(new ErrLog(getName(), gradleFile.getAbsolutePath(),
							"analyzer_file_parse", "low",
							String.format("%s:%s:%s Gradle下载pom失败", artifact.getGroupId(),
									artifact.getArtifactId(), artifact.getVersion())));
				}
			}
			if (Utils.isNotEmpty(pomFilePaths)) {
				List<GradleNode> firstLevelNodes = new ArrayList<>();
				List<GradleNode> retryNodes = new ArrayList<>();
				// Bare nodes for every fetched pom, kept for the case where too many full parses
				// fail.
				collectPomNodes(pomFilePaths, firstLevelNodes);
				// Each fetched pom gets a full Maven tree, and isParseMavenPom true makes a
				// failure throw. Failures one to six add a bare node from that pom to retryNodes;
				// the seventh adds every bare first-level node and stops. E.g. with seven failing
				// poms, retryCount ends at 7, so the check below leaves the six retry nodes out.
				for (String firstLevelPom : pomFilePaths) {
					try {
						// 一级依赖
						GradleNode subNode = this.parsePomTree(new File(firstLevelPom), engine, false,
								retryCount, null, true);
						gradleNode.addChildNode(subNode);
					} catch (Exception e1) {
						// 二级依赖仍旧存在 无法解析的pom
						retryCount++;
						LOGGER.error("pom文件的一级依赖命令解析解析失败，{}，当前失败次数：{}，【{}】", firstLevelPom, retryCount, packageName);
						if (retryCount <= 6) {
							Model pomModel = readPomModel(new File(firstLevelPom));
							addModelNode(pomModel, retryNodes);
						} else {
							// 失败次数超过6次
							addChildNodes(gradleNode, firstLevelNodes);
							break;
						}
					}
				}
				if (retryNodes.size() > 0 && retryCount <= 6) {
					for (GradleNode retryNode : retryNodes) {
						gradleNode.addChildNode(retryNode);
					}
				}
			}
		}
		setMavenPackaging(gradleNode);
		// 如果是kotlin文件 求所有依赖版本。
		if(gradleFile.getName().equals("build.gradle.kts")){
			// 解析kotlin
			gradleNode = resolveKotlinNode(gradleNode,gradleFile,engine);
		}
		// Returns whatever addDependencyTree gives back for the tree, which the task then
		// flattens.
		return engine.addDependencyTree(gradleNode,false);
	}

	private static void collectPomNodes(List<String> pomFilePaths, List<GradleNode> firstLevelNodes) {
		// Builds one bare node per readable pom, taking the groupId from the parent when the pom
		// has none.
		for (String firstLevelPom : pomFilePaths) {
			Model model = readPomModel(new File(firstLevelPom));
			if (model != null) {
				String groupId = model.getGroupId();
				if (Utils.isEmpty(groupId)) {
					groupId = model.getParent().getGroupId();
				}
				GradleNode subLvlNode = new GradleNode(groupId, model.getArtifactId(),
						model.getPackaging(), null, model.getVersion(), null, null, false);
				firstLevelNodes.add(subLvlNode);
			}
		}
	}

	private static String readFileContent(String url) {
		// Reads with the platform default charset and returns an empty string on failure.
		String gradleOutput = "";
		try {
			gradleOutput = FileUtils.readFileToString(new File(url), Charset.defaultCharset());
		} catch (IOException e1) {
			LOGGER.error("getFileContent err:{}", e1.getMessage());
		}
		return gradleOutput;
	}

	private void addCachedDependencies(Engine engine, File gradleFile){
		// remove hands the set over once and clears it from the map.
		Set<cn.nornerio.common.dependency.Dependency> dependencies = cachedDependencies.remove(gradleFile);
		if(dependencies == null || dependencies.size() == 0){
			return;
		}
		for (cn.nornerio.common.dependency.Dependency dependency :dependencies) {
			engine.addDependency(dependency);
		}
	}
	
	/**
	 * 逐个解析pom文件并挂到父节点下，命令行解析失败时改为从pom声明中收集依赖
	 * @param parentnode     父节点
	 * @param mavenArtifactSet    收集到的依赖
	 * @param pomFilePaths        pom文件路径
	 */
	public void getDependencyByPomFile(Engine engine, GradleNode parentnode, Set<MavenArtifact> mavenArtifactSet,
			List<String> pomFilePaths) {
		// For each pom a Maven tree is tried first, with failures thrown rather than handed to the
		// fallback chain. On failure, the declared dependencies resolved against that pom alone
		// become children of a bare node for it and are also added to mavenArtifactSet. Errors in
		// that fallback are only logged.
		if (!Utils.isNotEmpty(pomFilePaths)) {
			return;
		}
		for (String firstLevelPom : pomFilePaths) {
			Set<MavenArtifact> pomArtifactSet = new HashSet<>();
			try {
				// 一级依赖
				GradleNode subNode = this.parsePomTree(new File(firstLevelPom), engine, false, 0, null,true);
				parentnode.addChildNode(subNode);
			} catch (Exception e) {
				LOGGER.error("解析pom文件失败：{}，原因：{}【{}】", firstLevelPom, e.getMessage(), packageName);
				try {
					List<Model> parentModels = Lists.newArrayList();
					Model model = readPomModel(new File(firstLevelPom));
					if (model != null) {
						parentModels.add(model);
						collectDeclaredArtifacts(parentModels, pomArtifactSet, model, engine);
						mavenArtifactSet.addAll(pomArtifactSet);
						// 二级子依赖 
						String groupId = model.getGroupId();
						if (Utils.isEmpty(groupId)) {
							groupId = model.getParent().getGroupId();
						}
						GradleNode subLvlNode = new GradleNode(groupId, model.getArtifactId(), model.getPackaging(),
								null, model.getVersion(), null, null, false);
						for (MavenArtifact mavenArtifact : pomArtifactSet) {
							subLvlNode.addChildNode(new GradleNode(mavenArtifact.getGroupId(),
									mavenArtifact.getArtifactId(), null, null, mavenArtifact.getVersion(), null, null,
									false));
						}
						parentnode.addChildNode(subLvlNode);
					}
				} catch (Exception e1) {
					LOGGER.error("硬解pom文件失败：{}，原因：{}【{}】", firstLevelPom, e1.getMessage(), packageName);
				}
			}
		}
	}
	
	private void cacheGradleNode(File file, String key, GradleNode node, Engine engine) {
		try {
			// Write failures are logged and reported the same way as read failures in
			// getCachedGradleNode.
			redisTemplate.opsForValue().set(buildCacheKey(file, key), node);
		} catch (Exception e) {
			LOGGER.error("设置缓存失败，原因：{}", e.getMessage());
			if (!hasRedisLinkError(engine.getErrLogs())) {
				engine.addErrLog(new ErrLog(getName(), null, "redis_link", "middle",
						"连接缓存失败：" + e.getMessage()));
			}
		}
	}

	//构建缓存键
	private String buildCacheKey(File file, String hashKey) {
		// Removes the temporary directory prefix, splits on either separator and drops the first
		// three segments; a "gitsvnfile" segment is dropped together with the one after it. E.g.
		// "/a/b/src/app/pom.xml" splits into ["", a, b, src, app, pom.xml] and gives
		// "pomfile:src/app/pom.xml:<hash>" on Unix, and "/a/b/gitsvnfile/r/app/pom.xml" gives
		// "pomfile:app/pom.xml:<hash>".
		String spliter = "/|\\\\";
		String filePath  = null;
		try {
			filePath = file.getAbsolutePath().replace(settings.getTempDirectory().getAbsolutePath(),"");
		} catch (IOException e) {
			e.printStackTrace();
		}
		String [] patternArr = filePath.split(spliter);
		StringBuilder cachePath = new StringBuilder();
		if(patternArr.length > 2){
			for (int i = 3; i < patternArr.length; i++) {
				String patternStr = patternArr[i];
				if("gitsvnfile".equals(patternStr)){
					++i; // 跳过 gitsvnfile 及其后一级目录
					continue;
				}
				cachePath.append(patternStr);
				if(i < patternArr.length -1){
					cachePath.append(File.separator);
				}
			}
		}
		return String.format("%s:%s:%s", "pomfile", cachePath, hashKey);
	}

	private void resolveVersionVariables(Set<MavenArtifact> mavenArtifacts, String gradlePropertiesPath) {
		// Only versions containing "$" are looked up. "$project." is removed and the rest is used
		// as a gradle.properties key, e.g. "$project.springVersion" with the line "springVersion =
		// 5.3.1" becomes "5.3.1". A version with no matching line keeps its original text.
		try {
			File gradlePropFile = new File(gradlePropertiesPath);
			GradleDependencyParser gradleDependencyParser = new GradleDependencyParser();
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(gradlePropFile), "UTF-8"));
			List<String> lines = gradleDependencyParser.readTrimmedLines(br);
			for (MavenArtifact mavenArtifact : mavenArtifacts) {
				String version = mavenArtifact.getVersion();
				if (!version.contains("$")) {
					continue;
				}
				version = version.replace("$project.", "");
				version = findVersionValue(lines, version);
				if (Utils.isNotEmpty(version)) {
					mavenArtifact.setVersion(version);
				}
			}
		} catch (IOException e) {
			LOGGER.error("处理版本数据失败，原因：{}【{}】", e.getMessage(), packageName);
		}
	}

	private String resolveGroupOrVersion(String key, String gradlePropertiesPath, String defaultVal) {
		// Looks up "key = value" in gradle.properties, and returns defaultVal when the key is
		// missing or empty or the file cannot be read.
		File gradlePropFile = new File(gradlePropertiesPath);
		BufferedReader br = null;
		try {
			GradleDependencyParser gradleDependencyParser = new GradleDependencyParser();
			br = new BufferedReader(new InputStreamReader(new FileInputStream(gradlePropFile), "UTF-8"));
			List<String> lines = gradleDependencyParser.readTrimmedLines(br);
			String value = findVersionValue(lines, key);
			return Utils.isNotEmpty(value) ? value : defaultVal;
		} catch (IOException e) {
			LOGGER.error("处理groupName、version字段失败，原因：{}【{}】", e.getMessage(), packageName);
		}
		return defaultVal;
	}

	//如果本地没有去对应的网络地址获取然后放到本地磁盘
	public boolean downloadPom(MavenArtifact artifact, String tempFileDir, List<String> pomFiles, Engine engine) {
		// The target name joins the coordinates without separators, e.g. com.foo:bar:1.0 becomes
		// com.foobar1.0.xml in tempFileDir, and it is recorded for deletion before any fetch. A
		// local copy, or a file left by an earlier call, returns true at once.
		String tempFileName = tempFileDir + File.separator + artifact.getGroupId() + artifact.getArtifactId()
				+ artifact.getVersion() + ".xml";
		tempFilePaths.add(tempFileName);
		boolean local = copyLocalPom(artifact, tempFileName);
		if (local) {
			pomFiles.add(tempFileName);
			return true;
		}
		List<String> nexusRepositories = engine.getPomParseConfig().getNexusRepositories();
		if (!Utils.isEmpty(nexusRepositories)) {
			File file = new File(tempFileName);
			// One count per repository; the wait below lasts at most 30 minutes.
			CountDownLatch countDownLatch = new CountDownLatch(nexusRepositories.size());
			List<String> succesList = Collections.synchronizedList(new ArrayList<>());
			// Every repository is tried in parallel into the same target file, which
			// ResourceDownloader writes only while it is empty (locked on this one File). After
			// the wait, any success adds tempFileName to pomFiles once.
			for (String baseUrl : nexusRepositories) {
				ThreadPools.getDownloaderExecutor().execute(() -> {
					String nexusRepositoryBaseUrl = "";
					String url = "";
					try {
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("获取pom文件=====开始：g={} a={} v={}--------【{}】",
									artifact.getGroupId(), artifact.getArtifactId(), artifact.getVersion(), packageName);
						}
						ResourceDownloader resourceDownloader = new ResourceDownloader(new Settings());
						// Standard repository layout, e.g. com.foo:bar:1.0 gives
						// com/foo/bar/1.0/bar-1.0.pom under each base URL.
						String path = artifact.getGroupId().trim().replace(".", "/") + "/"
								+ artifact.getArtifactId().trim() + "/" + artifact.getVersion().trim() + "/"
								+ artifact.getArtifactId().trim() + "-" + artifact.getVersion().trim() + ".pom";
						if (!baseUrl.endsWith("/")) {
							nexusRepositoryBaseUrl = baseUrl + "/";
						} else {
							nexusRepositoryBaseUrl = baseUrl;
						}
						url = nexusRepositoryBaseUrl + path;
						URL u = new URL(url);
						resourceDownloader.download(u, file, true);
						if (file.length() == 0 && LOGGER.isDebugEnabled()) {
							LOGGER.debug("【{}】文件未下载成功。", tempFileName);
						}
						// A download that returns without throwing counts as a success even when
						// the file stayed empty; that case is only noted at debug level.
						succesList.add("succes");
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("获取pom文件=====结束：g={} a={} v={}--------【{}】", artifact.getGroupId(),
									artifact.getArtifactId(), artifact.getVersion(), packageName);
						}
					} catch (Exception e) {
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("找不到pom文件,url：{}【{}】", nexusRepositoryBaseUrl, packageName);
						}
					} finally {
						countDownLatch.countDown();
					}
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("找不到pom文件,url：{}【{}】", url, packageName);
					}
				});
			}
			try {
				countDownLatch.await(30, TimeUnit.MINUTES);
			} catch (InterruptedException e) {
			}
			// One success from any repository is enough, and the path is added once however many
			// succeeded.
			if (succesList.size() > 0) {
				pomFiles.add(tempFileName);
				return true;
			}
		} else {
			LOGGER.debug("当前无网络，没有配置私服，找不到pom文件");
		}
		return false;
	}

	private boolean copyLocalPom(MavenArtifact artifact, String tempFileName) {
		// Copies from the local repository layout, where the dots in groupId and artifactId become
		// directories, e.g. com.foo:bar:1.0 reads <repo>/com/foo/bar/1.0/bar-1.0.pom. An existing
		// target file counts as found without copying.
		File f = new File(tempFileName);
		if (f.exists()) {
			return true;
		}
		String localPomFileName = "";
		InputStream in = null;
		OutputStream out = null;
		try {
			localPomFileName = localRepositoryPath + File.separator + artifact.getGroupId().trim().replace(".", "/")
					+ File.separator + artifact.getArtifactId().trim().replace(".", "/") + File.separator
					+ artifact.getVersion() + File.separator + artifact.getArtifactId() + "-" + artifact.getVersion()
					+ ".pom";
			File tempFile = new File(localPomFileName);
			if (tempFile.exists()) {
				in = new FileInputStream(tempFile);
				out = new FileOutputStream(tempFileName);
				IOUtils.copy(in, out);
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("从本地仓库获取pom文件{}======成功【{}】", localPomFileName, packageName);
				}
				return true;
			} else {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("从本地仓库获取pom文件{}======失败【{}】", localPomFileName, packageName);
				}
			}
		} catch (Exception e) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("从本地仓库获取pom文件{}======失败，原因：{}【{}】", localPomFileName, e.getMessage(), packageName);
			}
		}
		return false;
	}

	/**
	 * 执行mvn dependency:tree命令，获取pom依赖树 解析依赖树，添加依赖
	 **/
	private GradleNode parsePomTree(File pomFile, Engine engine, boolean isFirstLevel, int retryCount,
			List<Model> parentModels,boolean isParseMavenPom) throws Exception {
		// Two files sit beside the pom: the .log with the tree that Maven writes, and the .txt
		// with the console output, e.g. pom.log and pom.txt for pom.xml. Both are recorded for
		// deletion.
		String txtFileName = pomFile.getParent() + File.separator + getLogFileName(pomFile);
		tempFilePaths.add(txtFileName);
		String outputFileTxt = pomFile.getParent() + File.separator + getTxtFileName(pomFile);
		tempFilePaths.add(outputFileTxt);
		File txtFile = new File(txtFileName);
		// 首层解析且依赖树文件已存在时不再执行命令
		if (!txtFile.exists() || !isFirstLevel) {
			// The ranked repositories are written into the pom and Maven runs.
			// runDependencyCommand returns at once when the .log already exists, so a
			// non-first-level pom with an existing tree is not rebuilt.
			applyNexusRepositories(pomFile, engine);
			try {
				runDependencyCommand(pomFile, true,gradleBuildPath);
			} catch (InsufficientMemoryException e) {
				throw e;
			} catch (Exception e) {
				// Command failures are only logged here; whether a .log appeared decides what
				// follows.
				LOGGER.debug("pom文件 命令行执行失败:{}，{}，【{}】", e.getMessage(), pomFile.getAbsolutePath(), packageName);
			}
			if (!txtFile.exists()) {
				// With no tree, a file named pom.xml records its console output in an ErrLog. Then
				// either the fallback chain runs or, with isParseMavenPom, the caller gets an
				// exception.
				if (pomFile.getAbsolutePath().endsWith("pom.xml")) {
					String outputTxt = pomFile.getParent() + File.separator + getTxtFileName(pomFile);
					engine.addErrLog(new ErrLog(getName(), findDependencyFilePath(engine, pomFile),
							"analyzer_command_parse", "high", "pom文件 命令行执行失败", readFileContent(outputTxt)));
				}
				if(!isParseMavenPom){
					// 剔除错误依赖后重试，仍失败则硬解
					return parsePomWithFallback(pomFile, retryCount, engine, parentModels);
				}else{
					throw new Exception("执行mvn dependency:tree命令失败");
				}
			}
		}
		// 解析pom文件，获取私仓信息
		Model model = readPomModel(pomFile);
		try {
			addNexusRepositories(engine, model);
		} catch (Exception e2) {
			LOGGER.error(" collect nexus repositories failed...");
		}
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(txtFileName), "UTF-8"));
		// The .log is parsed as Maven text tree output by the deptree parser, then copied into
		// GradleNode form with placeholders replaced by unknown.
		Node node = InputType.TEXT.newParser().parse(br);
		GradleNode gradleNode = new GradleNode();
		copyNodeTree(node, gradleNode);
		setMavenPackaging(gradleNode);
		// Only first-level trees are added here; nested ones are returned for the caller to
		// attach.
		if (isFirstLevel) {
			engine.addDependencyTree(gradleNode,isFirstLevel);
		}
		return gradleNode;
	}

	private GradleNode parsePomWithFallback(File pomFile, int retryCount, Engine engine, List<Model> parentModels) {
		// Coordinates from [ERROR] lines are removed from a copy of the pom, and Maven runs once
		// more on that copy. When none are found, or the copy cannot be made, the manual parse
		// takes over.
		Set<String> errorDependencies = null;
		File txtFile = new File(pomFile.getParentFile(), getTxtFileName(pomFile));
		errorDependencies = collectErrorDependencies(pomFile, txtFile);
		if (CollectionUtils.isEmpty(errorDependencies)) {
			return parsePomManually(pomFile, retryCount, engine, parentModels);
		}
		//去除错误依赖项
		List<org.apache.maven.model.Dependency> removeDepList = errorDependencies.stream().map(dep -> {
			// Splits group:artifact:type:version, e.g. "com.foo:bar:jar:1.0" gives com.foo, bar
			// and 1.0; the type segment is dropped.
			String groupId = StringUtils.substringBefore(dep, ":");
			String artifactId = StringUtils.substringAfter(dep, ":");
			artifactId = StringUtils.substringBefore(artifactId, ":");
			String version = StringUtils.substringAfterLast(dep, ":");
			org.apache.maven.model.Dependency removedDep = new org.apache.maven.model.Dependency();
			removedDep.setGroupId(groupId);
			removedDep.setArtifactId(artifactId);
			removedDep.setVersion(version);
			return removedDep;
		}).collect(Collectors.toList());
		File newPomFile = null;
		try {
			// Writes new.pom<N>.xml beside the original, with N the count before the increment
			// below, e.g. new.pom0.xml on the first retry.
			newPomFile = removeDependenciesToFile(removeDepList, pomFile, retryCount);
		} catch (AnalysisException e) {
			// 生成 new.pom.xml 失败，进入硬解流程
			LOGGER.info("{}，【{}】",e.getMessage(),packageName);
			return parsePomManually(pomFile, retryCount, engine, parentModels);
		}
		GradleNode pomTreeNode = null;
		try {
			retryCount = retryCount + 1;
			// The copy is retried as first level, so its tree goes to the engine, and with
			// isParseMavenPom true, so a second failure throws into the manual parse instead of
			// recursing.
			pomTreeNode = parsePomTree(newPomFile, engine, true, retryCount, parentModels,true);
			if (pomTreeNode != null) {
				// The stripped dependencies come back as direct children so they are still
				// reported.
				addDependencyChildren(pomTreeNode, removeDepList, pomFile, parentModels);
			}
		} catch (Exception e) {
			return parsePomManually(pomFile, retryCount, engine, parentModels);
		}
		return pomTreeNode;
	}

	//硬解pom依赖
	private GradleNode parsePomManually(File pomFile, int retryCount, Engine engine, List<Model> parentModels) {
		// Builds a tree without Maven's own resolution. The root comes from the pom, with groupId
		// and version inherited from the parent and ${...} versions resolved from this pom or the
		// parent models. Each resolved declared dependency is fetched as a pom and parsed with
		// Maven in parallel; one that cannot be fetched becomes a bare child.
		LOGGER.error("解析pom文件失败,开启硬解流程：{},【{}】",pomFile.getAbsolutePath(),packageName);
		Model model = readPomModel(pomFile);
		List<GradleNode> firstLevelNodes = new ArrayList<>();
		List<GradleNode> retryNodes = new ArrayList<>();
		String groupId = model.getGroupId();
		String version = model.getVersion();
		if (model.getParent() != null) {
			groupId = Utils.isNotEmpty(groupId) ? groupId : model.getParent().getGroupId();
			version = Utils.isNotEmpty(version) ? version : model.getParent().getVersion();
		}
		if (Utils.isNotEmpty(version) && version.contains("$")) {
			// 当前版本中解析有无 替换变量
			version = MavenVersionResolver.resolveProperty(version, model);
			if(version.contains("$")){
				version = MavenVersionResolver.resolveVersionFromParents(version, model,parentModels);
			}
		}
		GradleNode gradleNode =  new GradleNode(groupId, model.getArtifactId(), model.getPackaging(), null,
				version, null, null, false);
		// 解析pom文件获取 依赖
		Set<MavenArtifact> mavenArtifacts = new HashSet<>();
		collectDeclaredArtifacts(parentModels, mavenArtifacts, model, engine);
		if (CollectionUtils.isNotEmpty(mavenArtifacts)) {
			List<String> pomFiles = new ArrayList<>();
			for (MavenArtifact artifact : mavenArtifacts) {
				boolean succes = downloadPom(artifact, pomFile.getParentFile().getAbsolutePath(), pomFiles,engine);
				if (!succes) {
					// 下载失败，直接作为子节点添加
					gradleNode.addChildNode(
							new GradleNode(artifact.getGroupId(), artifact.getArtifactId(), artifact.getPackaging(),
									null, artifact.getVersion(), null, null, false));
				}
			}
			if (Utils.isNotEmpty(pomFiles)) {
				// 避免重复解析 如相同cdn地址 坐标
				pomFiles = pomFiles.parallelStream().distinct().collect(Collectors.toList());
				// Bare first-level nodes, for the case where submitting tasks fails too often.
				buildNodesFromPoms(pomFiles, parentModels, firstLevelNodes);
				CountDownLatch countDownLatch = new CountDownLatch(pomFiles.size());
				for (String firstLevelPom : pomFiles) {
					// The catch below sees only failures to submit a task. A child whose command
					// fails inside a task is kept as a bare node from its own pom (retryNodes).
					try {
						final int finalRetry = retryCount;
						// Children are attached from pool threads as their parses finish, so their
						// order varies between runs.
						ThreadPools.getMavenArtifactExecutor().execute(() -> {
							try {
								// 一级依赖
								GradleNode subNode = this.parsePomTree(new File(firstLevelPom), engine, false,
										finalRetry, parentModels,true);
								gradleNode.addChildNode(subNode);
							} catch (Exception e1) {
								e1.printStackTrace();
								// retryNodes is a plain list shared by all the pool tasks, so
								// additions to it are serialised on the list itself.
								synchronized (retryNodes) {
									addModelNode(readPomModel(new File(firstLevelPom)), retryNodes);
								}
							} finally {
								countDownLatch.countDown();
							}
						});
					} catch (Exception e1) {
						// 二级依赖仍旧存在 无法解析的pom
						retryCount++;
						LOGGER.error("pom文件的一级依赖命令解析解析失败，{}，当前失败次数：{}，【{}】", firstLevelPom, retryCount, packageName);
						if (retryCount <= 6) {
							Model pomModel = readPomModel(new File(firstLevelPom));
							addModelNode(pomModel, retryNodes);
						} else {
							addChildNodes(gradleNode, firstLevelNodes);
							break;
						}
					}
				}
				try {
					// Waits at most ten minutes, then continues with whatever children have
					// arrived.
					countDownLatch.await(10, TimeUnit.MINUTES);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				// retryCount rises only when a submission fails, so the retry nodes are added
				// unless more than six submissions failed.
				if (retryNodes.size() > 0 && retryCount <= 6) {
					for (GradleNode retryNode : retryNodes) {
						gradleNode.addChildNode(retryNode);
					}
				}
			}
		}
		setMavenPackaging(gradleNode);
		return engine.addDependencyTree(gradleNode,false);
	}

	private static List<String> readOutputLines(File source) {
		// Reads UTF-8 lines and returns whatever was read, possibly nothing, when the file is
		// missing or unreadable. runDependencyCommand polls with it while the process may still be
		// writing.
		List<String> lines = Lists.newArrayList();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(source), "UTF-8"));
			String line;
			while ((line = br.readLine()) != null) {
				lines.add(line);
			}
		} catch (Exception e) {

		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}
		}
		return lines;
	}

	private static String getTxtFileName(File pomFile) {
		// Replaces the last extension with .txt, e.g. pom.xml gives pom.txt and new.pom0.xml gives
		// new.pom0.txt.
		String pomFileExtension = org.apache.maven.shared.utils.io.FileUtils.getExtension(pomFile.getName());
		pomFileExtension = "." + pomFileExtension;
		return pomFile.getName().replace(pomFileExtension, ".txt");
	}

	private static String getLogFileName(File pomFile) {
		// Same rule with .log, e.g. pom.xml gives pom.log, the file that dependency:tree writes
		// through outputFile.
		String pomFileExtension = org.apache.maven.shared.utils.io.FileUtils.getExtension(pomFile.getName());
		pomFileExtension = "." + pomFileExtension;
		return pomFile.getName().replace(pomFileExtension, ".log");
	}

	private void copyNodeTree(Node node, GradleNode gradleNode) {
		// Copies the properties both node types share, replaces missing or placeholder coordinates
		// with unknown, then rebuilds the children recursively in the same order.
		BeanUtils.copyProperties(node, gradleNode);
		fillUnknownFields(gradleNode);

		node.getChildNodes().stream().forEach(n -> {
			GradleNode child = new GradleNode();
			copyNodeTree(n, child);
			gradleNode.getChildren().add(child);
		});
	}

	private static void fillUnknownFields(GradleNode gradleNode) {
		// Empty coordinates become "unknown", and so do those still holding a "$", e.g. the
		// version "${spring.version}" becomes "unknown".
		if (Utils.isEmpty(gradleNode.getGroupId())) {
			gradleNode.setGroupId("unknown");
		}
		if (Utils.isEmpty(gradleNode.getArtifactId())) {
			gradleNode.setArtifactId("unknown");
		}
		if (Utils.isEmpty(gradleNode.getVersion())) {
			gradleNode.setVersion("unknown");
		}
		if (gradleNode.getGroupId().contains("$")) {
			gradleNode.setGroupId("unknown");
		}
		if (gradleNode.getArtifactId().contains("$")) {
			gradleNode.setArtifactId("unknown");
		}
		if (gradleNode.getVersion().contains("$")) {
			gradleNode.setVersion("unknown");
		}
	}

	/**
	 * Replaces the node with the one the parser builds from the .kts file. Stores the parser's
	 * dependency list in cachedDependencies under the .kts file.
	 */
	private GradleNode resolveKotlinNode(GradleNode gradleNode,File gradleFile,Engine engine){

		GradleDependencyParser gradleDependencyParser = new GradleDependencyParser();
		GradleNode gradleNodeNew = gradleDependencyParser.parseGradleFile(gradleNode , gradleFile, engine);
		// A later call for the same file replaces the earlier set.
		cachedDependencies.put(gradleFile, gradleDependencyParser.dependencies);
		return gradleNodeNew;
	}

	private static void linkProjectVersions(Engine engine, GradleNode gradleNode) {
		// Children with groupId "project" take their groupId and version from the first engine
		// tree with the same artifactId, e.g. project:core with a tree com.foo:core:1.2 becomes
		// com.foo:core:1.2. Without trees or a match, they stay as they are.
		List<GradleNode> treeNodes = engine.getGradleDependencyTrees();
		if (Utils.isEmpty(treeNodes)) {
			return;
		}
		List<GradleNode> projects = gradleNode.getChildren().stream().filter(n -> "project".equals(n.getGroupId()))
				.collect(Collectors.toList());
		for (GradleNode project : projects) {
			List<GradleNode> filterNodes = treeNodes.stream()
					.filter(treeNode -> project.getArtifactId().equals(treeNode.getArtifactId()))
					.collect(Collectors.toList());
			if (Utils.isNotEmpty(filterNodes)) {
				project.setGroupId(filterNodes.get(0).getGroupId());
				project.setVersion(filterNodes.get(0).getVersion());
			}
		}
	}

	private String inferGradleGroupId(File gradleFile) {
		// Derives a package from the first source path found below the build file's directory. The
		// part after the first separator plus "java" is split, and up to three segments after the
		// empty first one are joined, e.g. src/main/java/com/foo/bar/App.java gives "com.foo.bar".
		// A split shorter than three elements gives null.
		File sourceFilePath = gradleFile.getParentFile();
		// 确保文件路径存在
		if (!sourceFilePath.exists() || !sourceFilePath.isDirectory()) {
			return null;
		}

		File[] directoryFiles = sourceFilePath.listFiles();

		List<String> path = new ArrayList<>();

		collectSourceDirs(directoryFiles, path);

		if(Utils.isNotEmpty(path)){
			String javaFilePath = StringUtils.substringAfter(path.get(0), File.separator + "java");
			String[] arr = javaFilePath.split(Pattern.quote(System.getProperty("file.separator")));
			LOGGER.info("getGradleGroupId=====arr.size:{},arr:{}",arr.length,arr);
			if(arr != null && arr.length >= 3){
				if(arr.length == 3 ){
					StringBuilder sb = new StringBuilder(arr[1]);
					sb.append(".").append(arr[2]);
					return sb.toString();
				}else if(arr.length >= 4){
					StringBuilder sb = new StringBuilder(arr[1]);
					sb.append(".").append(arr[2]).append(".").append(arr[3]);
					return sb.toString();
				}
			}
		}
		return null;
	}

	private void collectSourceDirs(File[] directoryFiles , List<String> path){
		// Descends only into directories named src, main or java, or lying under a path that
		// contains "java". It records the first empty directory or file it reaches beneath such a
		// path and returns from that level; only the first recorded entry is used.
		if (directoryFiles == null || directoryFiles.length == 0) {
			return;
		}

		for (File file : directoryFiles) {
			if (file.isDirectory() && (file.getName().equals("src") || file.getName().equals("main") || file.getName().equals("java") || file.getParent().contains("java"))) {
				if(file.listFiles() == null || file.listFiles().length <= 0){
					path.add(file.getAbsolutePath());
					return;
				}
				File[] javaDir = file.listFiles();
				collectSourceDirs(javaDir , path);
			}else if(file.isFile() && file.getParent().contains("java")){
				path.add(file.getAbsolutePath());
				return;
			}
		}
	}

	private void fillGradleNodeInfo(File gradleFile, GradleNode gradleNode, String gradlePropertiesPath) throws IOException {
		// The groupId comes from the inferred package, else from a group line. The version comes
		// from a version line, and the artifactId from rootProject.name in a settings.gradle
		// beside the file, else from the directory name. Empty values become "unknown", and an
		// unknown group or version is then looked up in gradle.properties.
		GradleDependencyParser gradleDependencyParser = new GradleDependencyParser();
		List<String> lines;
		lines = gradleDependencyParser.readTrimmedLines(
				new BufferedReader(new InputStreamReader(new FileInputStream(gradleFile), "UTF-8")));
		String groupId = "";

		String inferGradleGroupId = inferGradleGroupId(gradleFile);
		if (Utils.isEmpty(inferGradleGroupId)) {
			groupId = findGradleProperty(lines, "group");
		}else{
			groupId = inferGradleGroupId;
		}

		String version = findGradleProperty(lines, "version");
		String artifactId = "";
		File settingsGradle = new File(gradleFile.getParentFile(), "settings.gradle");
		if (settingsGradle.exists()) {
			lines = gradleDependencyParser.readTrimmedLines(
					new BufferedReader(new InputStreamReader(new FileInputStream(settingsGradle), "UTF-8")));
			artifactId = findGradleProperty(lines, "rootProject.name");
		}
		if (Utils.isEmpty(artifactId)) {
			artifactId = gradleFile.getParentFile().getName();
		}
		gradleNode.setGroupId(Utils.isEmpty(groupId) ? "unknown" : groupId);
		gradleNode.setArtifactId(Utils.isEmpty(artifactId) ? "unknown" : artifactId);
		gradleNode.setVersion(Utils.isEmpty(version) ? "unknown" : version);
		if ("unknown".equals(gradleNode.getGroupId()) && Utils.isNotEmpty(gradlePropertiesPath)) {
			groupId = resolveGroupOrVersion("group", gradlePropertiesPath, gradleNode.getGroupId());
			gradleNode.setGroupId(groupId);
		}
		if ("unknown".equals(gradleNode.getVersion()) && Utils.isNotEmpty(gradlePropertiesPath)) {
			version = resolveGroupOrVersion("version", gradlePropertiesPath, gradleNode.getVersion());
			gradleNode.setVersion(version);
		}
	}

	private static String findGradleProperty(List<String> lines, String property) {
		// The pattern has three alternatives: property, spaces, optional equals signs and a single
		// quote; a double quote, non-spaces and a single quote; or a lone double quote. So any
		// quoted line passes, and the value is the text between the first two quotes, e.g. group =
		// 'com.foo' gives com.foo. A line without quotes, such as versionCode = 3, is skipped.
		for (String line : lines) {
			if (!line.startsWith(property)) {
				continue;
			}
			String regex = property + "\\s*=*\\s*'|\"\\S*'|\"";
			Pattern pattern = Pattern.compile(regex);
			if (pattern.matcher(line).find()) {
				return line.split("'|\"")[1];
			}
		}
		return null;
	}

	private String findVersionValue(List<String> lines, String depVersion) {
		// The first line that starts with the key and contains "key = value" wins, and the text
		// after its first equals sign is trimmed, e.g. springVersion=5.3.1 gives 5.3.1. Returns
		// null when no line matches.
		try {
			for (String line : lines) {
				if (line.startsWith(depVersion)) {
					String regex = depVersion + "\\s*=\\s*\\S*";
					Pattern pattern = Pattern.compile(regex);
					if (pattern.matcher(line).find()) {
						return line.split("=")[1].trim();
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error("获取版本值失败，原因：{}【{}】", e.getMessage(), packageName);
		}
		return null;
	}

	private static void applyNexusRepositories(File pomFile, Engine engine) throws IOException {
		// Rewrites the pom on disk with the ranked repositories added; each call adds the full
		// list again under fresh random ids.
		List<String> nexusLs = engine.getPomParseConfig().getNexusRepositories();
		if (Utils.isNotEmpty(nexusLs)) {
			List<String> lines = readPomWithRepositories(pomFile, nexusLs);
			writeLines(lines, pomFile);
		}
	}

	private static List<String> readPomWithRepositories(File pomFile, List<String> repositories) throws IOException {
		// dom4j only decides whether the root has a repositories element. The text is then copied
		// line by line, and the entries go onto each line holding </repositories> or, without that
		// element, into a new block before </project>. A file dom4j cannot read is tried with the
		// JDK DOM parser, which counts repositories elements at any depth.
		List<String> lines = new ArrayList<>();
		BufferedReader br = null;
		try {
			SAXReader saxReader = new SAXReader();
			// 禁止解析外部实体
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			org.dom4j.Document doc = saxReader.read(pomFile);
			Element repositoriesEle = doc.getRootElement().element("repositories");
			br = new BufferedReader(new InputStreamReader(new FileInputStream(pomFile), StandardCharsets.UTF_8));
			String line;
			while ((line = br.readLine()) != null) {
				if (repositoriesEle == null && line.contains("</project>")) {
					//不存在repositories标签 自动添加
					line = injectRepositories(line, repositories, "</project>");
				} else if (repositoriesEle != null && line.contains("</repositories>")) {
					line = injectRepositories(line, repositories, "</repositories>");
				}
				lines.add(line);
			}
		} catch (Exception e1) {
			try {
				DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
				// 禁止解析外部实体
				documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				documentBuilderFactory.setExpandEntityReferences(false);
				DocumentBuilder db = documentBuilderFactory.newDocumentBuilder();
				org.w3c.dom.Document doc = db.parse(pomFile);
				NodeList repositoriesEle = doc.getElementsByTagName("repositories");
				br = new BufferedReader(new InputStreamReader(new FileInputStream(pomFile), StandardCharsets.UTF_8));
				String line;
				while ((line = br.readLine()) != null) {
					// 不存在repositories标签 自动添加
					if (repositoriesEle.getLength() == 0 && line.contains("</project>")) {
						line = injectRepositories(line, repositories, "</project>");
					} else if (repositoriesEle.getLength() != 0 && line.contains("</repositories>")) {
						line = injectRepositories(line, repositories, "</repositories>");
					}
					lines.add(line);
				}
			} catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
			}
		} finally {
			if (br != null) {
				br.close();
			}
		}
		return lines;
	}

	private static String injectRepositories(String line, List<String> repositories, String flag) {
		// Builds one repository entry per URL with a random hex id, all on the same line, e.g. one
		// URL before </project> gives
		// <repositories><repository><id>…</id><url>URL</url></repository></repositories></project>.
		// An empty list leaves the line unchanged.
		if (Utils.isNotEmpty(repositories)) {
			StringBuilder sb = new StringBuilder();
			for (int index = 0; index < repositories.size(); ++index) {
				sb.append("<repository>")
						.append("<id>nexus-repority" + UUID.randomUUID().toString().replaceAll("-", "") + "</id>")
						.append("<url>").append(repositories.get(index)).append("</url>").append("</repository>");
			}
			if ("</repositories>".equals(flag)) {
				line = line.replace("</repositories>", sb.toString() + "</repositories>");
			}
			if ("</project>".equals(flag)) {
				line = line.replace("</project>",
						"<repositories>" + sb.toString() + "</repositories>" + "</project>");
			}
		}
		return line;
	}

	private static void writeLines(List<String> lines, File pomFile) throws IOException {
		BufferedWriter output = null;
		try {
			// Overwrites the file using the platform default charset, with a line separator after
			// every line.
			output = new BufferedWriter(new FileWriter(pomFile));
			for (String line : lines) {
				output.write(line);
				output.newLine();
			}
		} finally {
			if (output != null) {
				output.flush();
				output.close();
			}
		}
	}
	
	/**
	 * 收集pom多节点 的依赖关系
	 * 
	 * @param node
	 *            多节点依赖树信息
	 * @param allInfos
	 *            合并所有依赖节点信息
	 */
	public void parseGradleNode(GradleNode node, Set<MavenArtifact> allInfos, String inputSourcePath, String depth,
			String parentPath, String parentRelationPath) {
		MavenArtifact info = new MavenArtifact();
		// pom文件 可能存在属性${}
		info.setGroupId(node.getGroupId());
		info.setArtifactId(node.getArtifactId());
		info.setVersion(node.getVersion());
		info.setPackaging(node.getPackaging());
		info.setScope(node.getScope());
		int currentDepth = Integer.valueOf(depth);
		if (currentDepth == 0) {
			info.setPackageSelfed(true);
		} else {
			info.setDepRelation(StringUtils.defaultString(parentRelationPath) + String.format(">%s|%s@%s", node.getGroupId(), node.getArtifactId(),
					node.getVersion()));
		}
		if (currentDepth == 0 || 1 == currentDepth) {
			info.setDepRank("直接依赖");
		} else {
			info.setDepRank("间接依赖");
			info.setDepRankDetail(parentPath + ":" + info.getDepRank());
		}
		allInfos.add(info);
		List<GradleNode> children = new LinkedList<>(
				node.getChildren().stream().filter(gradleNode -> !"npm".equals(gradleNode.getPackaging()))
						.collect(Collectors.toList()));
		if (Utils.isNotEmpty(children)) {
			if (1 == currentDepth) {
				// 第一层的子节点记录当前节点坐标
				children.forEach(child -> {
					String subDepth = String.valueOf(currentDepth + 1);
					parseGradleNode(child, allInfos, inputSourcePath, subDepth,
							node.getGroupId() + "|" + node.getArtifactId() + "|" + node.getVersion(),
							info.getDepRelation());
				});
			} else {
				children.forEach(child -> {
					String subDepth = String.valueOf(currentDepth + 1);
					parseGradleNode(child, allInfos, inputSourcePath, subDepth, parentPath, info.getDepRelation());
				});
			}
		}
	}

	private void collectDeclaredArtifacts(List<Model> parentpoms, Set<MavenArtifact> dep, Model m, Engine engine) {
		collectArtifacts(m, dep, parentpoms, engine);
	}

	private void collectArtifacts(Model m, Set<MavenArtifact> dep, List<Model> parentpoms, Engine engine) {
		try {

			// dependencyManagement entries are gathered before plain dependencies, so managed
			// coordinates are collected too. Values wrapped in @ become ${...}, e.g. "@ver@" gives
			// "${ver}", and expressions are resolved from this pom and then from its parent. A
			// dependency is added only when all three coordinates end up non-empty and free of
			// "$"; any exception becomes a middle-level ErrLog.
			List<org.apache.maven.model.Dependency> dependenciesCollection = Lists.newArrayList();
			DependencyManagement dependencyMan;
			List<org.apache.maven.model.Dependency> deps = null;
			if ((dependencyMan = m.getDependencyManagement()) != null) {
				deps = dependencyMan.getDependencies();
			}

			if (deps != null && deps.size() > 0) {
				dependenciesCollection.addAll(deps);
			}

			if ((deps = m.getDependencies()) != null && deps.size() > 0) {
				dependenciesCollection.addAll(deps);
			}

			if (Utils.isNotEmpty(dependenciesCollection)) {
				dependenciesCollection.stream().forEach(dependency -> {
					MavenArtifact mavenArtifact = new MavenArtifact();
					String artifactIdStr = null;
					if (Utils.isNotEmpty(artifactIdStr = dependency.getArtifactId())
							&& artifactIdStr.startsWith("@")) {
						artifactIdStr = new StringBuilder("${").append(artifactIdStr.replace("@", "")).append("}")
								.toString();
					}
					if (Utils.isNotEmpty(artifactIdStr) && artifactIdStr.contains("$")) {
						// 当前版本中解析有无 替换变量
						artifactIdStr = resolveArtifactIdProperty(artifactIdStr, m);
						if (artifactIdStr.contains("$")) {
							artifactIdStr = resolveArtifactIdFromParent(artifactIdStr, m, parentpoms);
						}
					}
					mavenArtifact.setArtifactId(artifactIdStr);
					String versionStr = null;
					if (Utils.isNotEmpty(versionStr = dependency.getVersion()) && versionStr.startsWith("@")) {
						versionStr = new StringBuilder("${").append(versionStr.replace("@", "")).append("}")
								.toString();
					}
					// With no version, the parent's dependencyManagement is consulted, and failing
					// that the parent's own version is used. A pom without a parent leaves the
					// version empty, so the dependency is dropped.
					if (Utils.isEmpty(versionStr)) {
						if (m.getParent() != null) {
							// 在dependencyManagement 中 取version值
							versionStr = findManagedVersion(dependency, m, parentpoms);
							String parentVersion;
							//从parent取version值
							if (Utils.isEmpty(versionStr) && Utils.isNotEmpty(parentVersion = m.getParent().getVersion())) {
								versionStr = parentVersion;
							}
						}
					} else {
						if (versionStr.contains("$")) {
							// 当前版本中解析有无 替换变量
							versionStr = MavenVersionResolver.resolveProperty(versionStr, m);
							if (versionStr.contains("$")) {
								versionStr = MavenVersionResolver.resolveVersionFromParents(versionStr, m,parentpoms);
							}
						}
					}
					mavenArtifact.setVersion(versionStr);
					String groupIdStr = null;
					if (Utils.isNotEmpty(groupIdStr = dependency.getGroupId()) && groupIdStr.startsWith("@")) {
						groupIdStr = new StringBuilder("${").append(groupIdStr.replace("@", "")).append("}")
								.toString();
					}
					if (Utils.isNotEmpty(groupIdStr) && groupIdStr.contains("$")) {
						// 当前版本中解析有无 替换变量
						groupIdStr = resolveGroupIdProperty(groupIdStr, m);
						if (groupIdStr.contains("$")) {
							groupIdStr = resolveGroupIdFromParent(groupIdStr, m, parentpoms);
						}
					}
					mavenArtifact.setGroupId(groupIdStr);
					// 坐标完整且无未解析变量时才收集
					if (Utils.isNotEmpty(versionStr) && !versionStr.contains("$")
							&& Utils.isNotEmpty(groupIdStr) && !groupIdStr.contains("$")
							&& Utils.isNotEmpty(artifactIdStr) && !artifactIdStr.contains("$")) {
						dep.add(mavenArtifact);
					}
				});
			}

		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			engine.addErrLog(new ErrLog(getName(), m.getPomFile().getAbsolutePath(),"analyzer_file_parse", "middle",e.getMessage()));
		}
	}

	private String resolveGroupIdFromParent(String groupId, Model m, List<Model> parentpoms) {
		try {
			// The parent model is found by artifactId alone, and the first match wins. A pom
			// without a parent throws inside the try, and the expression comes back unchanged.
			String parentArtifactId = m.getParent().getArtifactId();
			for (Model parentModel : parentpoms) {
				if (parentArtifactId.equals(parentModel.getArtifactId())) {
					groupId = resolveGroupIdProperty(groupId, parentModel);
					break;
				}
			}
		} catch (Exception e) {
			LOGGER.error("从全局获取groupId失败，原因：{}【{}】", e.getMessage(), packageName);
		}
		return groupId;
	}

	private String resolveArtifactIdFromParent(String artifactId, Model m, List<Model> parentpoms) {
		try {
			// Same artifactId-only parent lookup as in resolveGroupIdFromParent, returning the
			// input unchanged on failure.
			String parentArtifactId = m.getParent().getArtifactId();
			for (Model parentModel : parentpoms) {
				if (parentArtifactId.equals(parentModel.getArtifactId())) {
					artifactId = resolveArtifactIdProperty(artifactId, parentModel);
					break;
				}
			}
		} catch (Exception e) {
			LOGGER.error("从全局获取artifactId失败，原因：{}【{}】", e.getMessage(), packageName);
		}
		return artifactId;
	}

	private String resolveArtifactIdProperty(String property, Model model) {
		String artifactId = null;
		try {
			// Only the first ${...} is substituted, e.g. "lib-${suffix}" with suffix=core gives
			// "lib-core". An unknown key or a malformed expression returns the input.
			int start = property.indexOf("{");
			int end = property.indexOf("}");
			String key = property.substring(start + 1, end);
			artifactId = model.getProperties().getProperty(key);
			if (Utils.isNotEmpty(artifactId)) {
				artifactId = property.replace(new StringBuilder("${").append(key).append("}").toString(),
						artifactId);
			} else {
				artifactId = property;
			}
		} catch (Exception e) {
			LOGGER.error("获取artifactId属性值失败，原因：{}【{}】", e.getMessage(), packageName);
			artifactId = property;
		}
		return artifactId;
	}

	private String resolveGroupIdProperty(String property, Model model) {
		String groupId = null;
		try {
			// Removes every "${" and "}" and uses the rest as one property key, so "${a}.${b}"
			// looks up "a.b". ${project.groupId} falls back to the pom's groupId and then to the
			// parent's; anything unresolved returns the input unchanged.
			String key = property.replace("${", "");
			key = key.replace("}", "");
			groupId = model.getProperties().getProperty(key);
			if (Utils.isNotEmpty(groupId)) {
				return groupId;
			}
			if (property.contains("project.groupId")) {
				// 获取当前的
				groupId = model.getGroupId();
				if (Utils.isNotEmpty(groupId)) {
					return groupId;
				}
				// 获取parent groupId
				groupId = model.getParent().getGroupId();
				if (Utils.isNotEmpty(groupId)) {
					return groupId;
				}
			}
		} catch (Exception e) {
			LOGGER.error("获取groupId属性值失败，原因：{}【{}】", e.getMessage(), packageName);
		}
		return property;
	}

	private String findManagedVersion(org.apache.maven.model.Dependency currentDependency, Model model,
			List<Model> parentModels) {
		// Parent models are matched on groupId and version only, and the first managed entry with
		// the same groupId and artifactId wins; its ${...} version is resolved against that
		// parent. Returns "" when nothing matches or on error.
		String version = "";
		try {
			Parent parent = model.getParent();
			for (Model parentModel : parentModels) {
				DependencyManagement management;
				if (parent.getGroupId().equals(parentModel.getGroupId())
						&& parent.getVersion().equals(parentModel.getVersion())
						&& (management = parentModel.getDependencyManagement()) != null) {
					for (org.apache.maven.model.Dependency dependency : management.getDependencies()) {
						if (currentDependency.getGroupId().equals(dependency.getGroupId())
								&& currentDependency.getArtifactId().equals(dependency.getArtifactId())) {
							version = dependency.getVersion();
							if (Utils.isNotEmpty(version) && version.contains("$")) {
								version = MavenVersionResolver.resolveProperty(version, parentModel);
							}
							return version;
						}
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error("获取版本数据失败，原因：{}【{}】", e.getMessage(), packageName);
		}
		return version;
	}

	private static void buildNodesFromPoms(List<String> pomFiles, List<Model> parentModels,
			List<GradleNode> firstLevelNodes) {
		// Like collectPomNodes, except that the version also falls back to the parent, and ${...}
		// versions are resolved from the pom and the parent models.
		for (String firstLevelPom : pomFiles) {
			Model model = readPomModel(new File(firstLevelPom));
			if (model != null) {
				String groupId = model.getGroupId();
				if (Utils.isEmpty(groupId)) {
					groupId = model.getParent().getGroupId();
				}
				String version = model.getVersion();
				if(Utils.isEmpty(version)){
					version = model.getParent().getVersion();
				}
				if (Utils.isNotEmpty(version) && version.contains("$")) {
					// 当前版本中解析有无 替换变量
					version = MavenVersionResolver.resolveProperty(version, model);
					if(version.contains("$")){
						version = MavenVersionResolver.resolveVersionFromParents(version, model,parentModels);
					}
				}
				GradleNode subLvlNode = new GradleNode(groupId, model.getArtifactId(), model.getPackaging(), null,
						version, null, null, false);
				firstLevelNodes.add(subLvlNode);
			}
		}
	}

	private static void addChildNodes(GradleNode gradleNode, List<GradleNode> firstLevelNodes) {
		// A null or empty list adds nothing.
		if (Utils.isEmpty(firstLevelNodes)) {
			return;
		}
		firstLevelNodes.forEach(node -> {
			gradleNode.addChildNode(node);
		});
	}

	private void addModelNode(Model pomModel, List<GradleNode> retryNodes) {
		// A missing groupId or version comes from the parent. A pom lacking both the value and a
		// parent throws, which is logged and adds no node.
		try {
			if (pomModel != null) {
				String groupId = pomModel.getGroupId();
				if (Utils.isEmpty(groupId)) {
					groupId = pomModel.getParent().getGroupId();
				}
				String version = pomModel.getVersion();
				if(Utils.isEmpty(version)){
					version = pomModel.getParent().getVersion();
				}
				GradleNode newGradleNode = new GradleNode(groupId, pomModel.getArtifactId(),
						pomModel.getPackaging(), null, version, null, null, false);
				retryNodes.add(newGradleNode);
			}
		} catch (Exception e3) {
			LOGGER.error("创建一级节点对象失败-----------------------原因，{}，【{}】", e3.getMessage(), packageName);
		}
	}

	/**
	 * 将剔除的依赖添加为子节点
	 * 
	 * @param gradleNode
	 */
	private static void addDependencyChildren(GradleNode gradleNode,
			List<org.apache.maven.model.Dependency> dependencies, File pomFile, List<Model> parentModels) {
		// Each stripped dependency becomes a MAVEN child, with a ${...} version resolved from the
		// original pom and then from the parent models.
		Model model = readPomModel(pomFile);
		if (model == null) {
			return;
		}
		if (Utils.isEmpty(dependencies)) {
			return;
		}
		for (org.apache.maven.model.Dependency dependency : dependencies) {
			String version = dependency.getVersion();
			if (Utils.isEmpty(version)) {
				dependency.setVersion(model.getVersion());
			}
			if (Utils.isNotEmpty(version) && version.contains("$")) {
				// 当前版本中解析有无 替换变量
				version = MavenVersionResolver.resolveProperty(version, model);
				if(version.contains("$")){
					version = MavenVersionResolver.resolveVersionFromParents(version, model,parentModels);
				}
			}
			GradleNode newGradleNode = new GradleNode(dependency.getGroupId(),
					dependency.getArtifactId(), "MAVEN", null, version, null, null, false);
			gradleNode.addChildNode(newGradleNode);
		}
	}

	private File removeDependenciesToFile(List<org.apache.maven.model.Dependency> removedDependencies, File pomFile,
			int retryCount) throws AnalysisException {
		// Drops every dependency whose artifactId matches a stripped one, whatever its group or
		// version. Throws AnalysisException when the pom declares no dependencies or nothing was
		// removed, which sends the caller to the manual parse.
		Model model = null;
		if (Utils.isEmpty((model = readPomModel(pomFile)).getDependencies())) {
			throw new AnalysisException("当前pom无dependencies节点，"+pomFile.getAbsolutePath()+",【"+packageName+"】");
		}
		int originDependencySize = model.getDependencies().size();
		List<org.apache.maven.model.Dependency> newDependencies = model.getDependencies().stream().filter(dep -> {
			for (org.apache.maven.model.Dependency removedDep : removedDependencies) {
				if (!removedDep.getArtifactId().equals(dep.getArtifactId())) {
					continue;
				}
				return false;
			}
			return true;
		}).collect(Collectors.toList());

		if (originDependencySize == newDependencies.size()) {
			throw new AnalysisException("剔除依赖失败,"+pomFile.getAbsolutePath()+",【"+packageName+"】");
		}

		model.setDependencies(newDependencies);
		MavenXpp3Writer pomWirter = new MavenXpp3Writer();
		try {
			// Written beside the original, so its tree and console files are new.pom0.log and
			// new.pom0.txt for retry 0.
			File newPom = new File(pomFile.getParent() + File.separator + "new" + ".pom" + retryCount + ".xml");
			pomWirter.write(new FileWriter(newPom), model);
			return newPom;
		} catch (IOException e) {
			throw new AnalysisException("生成 new.pom.xml 失败,"+pomFile.getAbsolutePath()+",【"+packageName+"】");
		}
	}

	private Set<String> collectErrorDependencies(File pomFile, File txtFile) {
		BufferedReader br;
		try {
			// Scans the Maven console output in the platform default charset, and only lines
			// containing [ERROR] are searched with dependencyLinePattern. Returns null when the
			// file cannot be read, and the caller treats that like an empty set.
			br = new BufferedReader(new InputStreamReader(new FileInputStream(txtFile)));
			try {
				Set<String> errorDependencys = new HashSet<>();
				String outLine;
				while ((outLine = br.readLine()) != null) {
					// 从 [ERROR] 行中提取 group:artifact:jar:version 坐标
					if (outLine.contains("[ERROR]")) {
						String removedDeps = outLine.trim().toString();
						Matcher matcher = dependencyLinePattern.matcher(removedDeps);
						while (matcher.find()) {
							String dep = matcher.group().trim();
							dep = dep.replaceAll("\\[|\\]|,", "");
							if(dep.endsWith(":")){
								dep = StringUtils.substringBeforeLast(dep, ":");
							}
							errorDependencys.add(dep);
						}
					}
				}
				return errorDependencys;
			} finally {
				br.close();
			}
		} catch (Exception e) {
			LOGGER.error("当前pom文件收集错误依赖失败，{}，原因：{},【{}】", pomFile.getAbsolutePath(), e.getMessage(), packageName);
		}
		return null;
	}

	// 对文件名做 shell 单引号转义，避免命令注入
	private static String shellQuote(String value) {
		// Wraps the value in single quotes and turns each inner quote into '\'' , e.g. a'b becomes
		// 'a'\''b'.
		return "'" + value.replace("'", "'\\''") + "'";
	}

	private void runDependencyCommand(File pomFile, boolean isMaven, String gradleHome) throws Exception {
		// Returns at once when the .log exists. Otherwise the command runs in the file's directory
		// and the .txt console file is polled every 2 seconds. A success line stops the loop; a
		// failure line stops it for Maven, leaving the caller to check the .log, and throws for
		// Gradle. Maven is stopped once the line count has stayed unchanged for over 60 seconds,
		// about 31 idle polls, and any run past 30 minutes throws. The process is destroyed in
		// every case.
		Process process = null;
		try {
			String txtFileName;
			String logFileName;
			String logFilePath;
			long timeoutMilliseconds = 6000;
			String initialCommand = "";
			String command = "";
			String outputTxtName = getTxtFileName(pomFile);
			logFileName = getLogFileName(pomFile);
			logFilePath = pomFile.getParent() + File.separator + logFileName;
			tempFilePaths.add(logFilePath);
			txtFileName = pomFile.getParent() + File.separator + outputTxtName;
			tempFilePaths.add(txtFileName);
			if (new File(logFilePath).exists()) {
				return;
			}
			if (isMaven) {
				// Example for pom.xml, run in its directory: mvn -B dependency:tree -f 'pom.xml' -D
				// outputFile='pom.log' >'pom.txt' 2>&1. The .log holds the tree read by
				// parsePomTree. The .txt holds the console output scanned below and by
				// collectErrorDependencies; -B keeps ANSI colours out of it, so its lines match.
				command = new StringBuilder().append("mvn -B dependency:tree -f ").append(shellQuote(pomFile.getName()))
						.append(" -D outputFile=").append(shellQuote(logFileName)).append(" >")
						.append(shellQuote(outputTxtName)).append(" 2>&1").toString();
				initialCommand = String.format("exec %s", command);
				timeoutMilliseconds = 60000;
			} else {
				//否则找到传入的 gradleBuildPath , 改命令编译
				if(Utils.isNotEmpty(gradleHome) && new File(gradleHome).exists()){
					// A configured executable that exists on disk is used; otherwise gradle is
					// taken from the PATH.
					command = gradleHome + " --no-daemon dependencies >" + shellQuote(outputTxtName)
							+ " 2>&1";
				}else{
					command = new StringBuilder().append("gradle --no-daemon dependencies >")
							.append(shellQuote(outputTxtName)).append(" 2>&1").toString();
				}
				initialCommand = String.format("exec %s", command);
				LOGGER.info("执行gradle命令:{}",command);
			}
			ShellCommand shellCommand = new ShellCommand(command, initialCommand, pomFile.getParentFile());
			process = CommandExecutor.startProcess(shellCommand);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("开始执行命令：{}", shellCommand.command);
			}
			List<String> oldLines = Lists.newArrayList();
			long oldModifyTimeStamp = System.currentTimeMillis();
			long logGeneraeProcessTimestamp = System.currentTimeMillis();
			File txtFile = new File(pomFile.getParentFile(), outputTxtName);
			//30分钟处理超时
			while (true) {
				if (System.currentTimeMillis() - logGeneraeProcessTimestamp > 30 * 60 * 1000) {
					throw new Exception(pomFile.getAbsolutePath() + "  解析时间大于30min,中止");
				}
				// 监听日志 如果日志 不更新多少时间 就结束掉当前进程
				try {
					LOGGER.debug("{} 监听pom/gradle生成依赖树文件日志...休眠 2s...{}", pomFile.getAbsolutePath());
					Thread.sleep(2 * 1000);
				} catch (Exception e) {
					LOGGER.debug("{} 监听pom/gradle生成依赖树文件日志...休眠失败，原因：{}", pomFile.getAbsolutePath(), e.getMessage());
				}
				List<String> outputLines;
				if (Utils.isNotEmpty(outputLines = readOutputLines(txtFile))) {
					for (String string : outputLines) {
						// 只输出新增的行
						if (oldLines.contains(string)) {
							continue;
						}
						LOGGER.debug(string);
					}
					// Maven 输出 BUILD SUCCESS，Gradle 输出 BUILD SUCCESSFUL
					if (outputLines.contains("[INFO] BUILD SUCCESS")
							|| containsLinePrefix(outputLines, "BUILD SUCCESSFUL")) {
						break;
					}
					if (outputLines.contains("[INFO] BUILD FAILURE")
							|| containsLinePrefix(outputLines, "[ERROR]")
							|| containsLinePrefix(outputLines, "BUILD FAILED")
							|| containsLine(outputLines, "sh: line 0:exec: gradle: cannot execute:")
							// dash（Debian 的 sh）找不到或无法执行命令时的输出，如 sh: 1: exec: gradle: not found
							|| containsLinePrefix(outputLines, "sh: 1: exec: ")
					) {
						if (isMaven) {
							break;
						} else {
							throw new Exception(pomFile.getAbsolutePath() + "  执行gradle --no-daemon dependencies命令失败");
						}
					}
					// 日志长时间无变化则中止 maven 进程
					if (outputLines.size() == oldLines.size()) {
						long timeStampNow = System.currentTimeMillis();
						if (isMaven && timeStampNow - oldModifyTimeStamp > timeoutMilliseconds) {
							throw new Exception(
									pomFile.getAbsolutePath() + "  日志停顿时间大于60s,中止 " + outputLines.get(outputLines.size() - 1));
						}
						continue;
					}
					// Any growth in output resets the stall clock.
					oldLines = outputLines;
					oldModifyTimeStamp = System.currentTimeMillis();
				}
			}
		} catch (InsufficientMemoryException e) {
			throw e;
		} finally {
			if (process != null) {
				process.destroy();
			}
		}
	}

	private static boolean containsLinePrefix(List<String> outputLines, String prifx) {
		// Prefix test on each line, unlike containsLine, which searches inside lines.
		for (String line : outputLines) {
			if (line.startsWith(prifx)) {
				return true;
			}
		}
		return false;
	}

	private static boolean containsLine(List<String> outputLines, String targetLine) {
		for (String line : outputLines) {
			if (line.contains(targetLine)) {
				return true;
			}
		}
		return false;
	}

}
