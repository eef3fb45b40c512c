package cn.nornerio.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.nornerio.cli.CliStartup;
import cn.nornerio.common.PomParseConfig;
import cn.nornerio.common.data.nexus.GradleNode;
import cn.nornerio.model.PortalParam;
import cn.nornerio.server.config.RestTemplateProvider;
import cn.nornerio.service.AppCheckService;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.dubbo.config.ReferenceConfig;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * The analysis service as the README starts it, called by a Dubbo consumer over a direct connection.
 * Needs a Redis server on localhost:6379.
 */
class ServiceDubboTest {

    /**
     * A minimal pom for g:a:1 with one dependency, commons-beanutils 1.9.4, whose resolved tree
     * assertPomTree checks.
     */
    private static final String POM = "<project><modelVersion>4.0.0</modelVersion><groupId>g</groupId>"
            + "<artifactId>a</artifactId><version>1</version><dependencies><dependency>"
            + "<groupId>commons-beanutils</groupId><artifactId>commons-beanutils</artifactId><version>1.9.4</version>"
            + "</dependency></dependencies></project>\n";

    private static ConfigurableApplicationContext context;
    private static AppCheckService service;
    /** A loopback receiver: it records the progress form posts (200); GET answers 200 on /ok, 404 elsewhere. */
    private static HttpServer receiver;
    /**
     * Every post the receiver gets, stored as path + "?" + body. It is a copy-on-write list
     * because receiver pool threads add to it while test threads stream it.
     */
    private static final List<String> progress = new CopyOnWriteArrayList<>();
    /** Holds the progress posts of the analyses named held-*, and so the analyses themselves. */
    private static final CountDownLatch held = new CountDownLatch(1);

    @TempDir
    Path tmp;

    @BeforeAll
    static void start() throws IOException {
        int port;
        // Binding port 0 and closing the socket at once picks a currently free port and leaves it
        // unbound, so Dubbo can bind it itself.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        context = SpringApplication.run(ServiceStartup.class, "--dubbo.protocol.port=" + port, "--dubbo.protocol.host=127.0.0.1",
                "--memoryThreshold=0");
        ReferenceConfig<AppCheckService> reference = new ReferenceConfig<>();
        reference.setInterface(AppCheckService.class);
        // A URL on the reference makes Dubbo connect straight to this provider, with no registry
        // lookup.
        reference.setUrl("dubbo://127.0.0.1:" + port);
        // Analyses run a Maven resolution, so calls get up to 600 000 ms (10 minutes).
        reference.setTimeout(600_000);
        // With no retries, a slow or failing call is not sent again. A resent call would start a
        // second analysis and add its progress posts to the counts checked in
        // atMostCheckLimitAnalysesRunAtOnce.
        reference.setRetries(0);
        service = reference.get();

        // Port 0 gives a free port; backlog 0 leaves the system default.
        receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/", exchange -> {
            if ("POST".equals(exchange.getRequestMethod())) {
                String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                // For example, "/sca/app/updateAppSchedule?appUuid=app-1&schedule=..." is
                // recorded. The tests match on this combined form.
                progress.add(exchange.getRequestURI().getPath() + "?" + form);
                // Only posts whose body starts with appUuid=held- wait on the latch. Posts from
                // other tests are answered at once.
                if (form.startsWith("appUuid=held-")) {
                    try {
                        held.await();
                    } catch (InterruptedException e) {
                        // The interrupt flag is restored, and the post is still answered below
                        // rather than left open.
                        Thread.currentThread().interrupt();
                    }
                }
            }
            // Every POST gets 200. A GET gets 200 only on /ok and 404 anywhere else, which is what
            // nexusLinkIsOneOnlyFor200 relies on.
            boolean ok = "POST".equals(exchange.getRequestMethod()) || "/ok".equals(exchange.getRequestURI().getPath());
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(ok ? 200 : 404, -1);
            exchange.close();
        });
        // HttpServer runs handlers on its single dispatcher thread unless given an executor. A
        // post blocked on held would then stall every other request, including the ones that
        // release it.
        receiver.setExecutor(Executors.newCachedThreadPool());
        receiver.start();
    }

    @AfterAll
    static void stop() {
        receiver.stop(0);
        context.close();
    }

    private static String loopback(String path) {
        return "http://127.0.0.1:" + receiver.getAddress().getPort() + path;
    }

    /**
     * The pom's tree: g:a:1 → commons-beanutils 1.9.4 → commons-logging 1.2, commons-collections 3.2.2 (all
     * dependencies of this build, so Maven finds them in the local repository).
     */
    private static void assertPomTree(String result) {
        // Only the first dependency tree is checked. Titles are artifactId-version followed by
        // ".MAVEN", e.g. g:a:1 gives "a-1.MAVEN". The whole result is the failure message.
        JSONObject root = JSON.parseObject(result).getJSONArray("dependencyTrees").getJSONObject(0);
        assertEquals("a-1.MAVEN", root.getString("title"), result);
        JSONObject beanutils = root.getJSONArray("children").getJSONObject(0);
        assertEquals("commons-beanutils-1.9.4.MAVEN", beanutils.getString("title"), result);
        // The two children of beanutils are compared as a set, so their order in the answer does
        // not matter.
        assertEquals(Set.of("commons-logging-1.2.MAVEN", "commons-collections-3.2.2.MAVEN"), beanutils.getJSONArray("children")
                .stream().map(c -> ((JSONObject) c).getString("title")).collect(Collectors.toSet()), result);
    }

    @Test
    void versionIsTheShippedOne() {
        assertEquals("2.1.0", service.getVersion());
    }

    @Test
    void nexusLinkIsOneOnlyFor200() {
        String ok = loopback("/ok");
        String missing = loopback("/missing");
        // testNexusLink takes a JSON array of URLs and answers an object keyed by each URL: 1 for
        // the /ok URL (200), 0 for the /missing URL (404).
        JSONObject answer = JSON.parseObject(service.testNexusLink(JSON.toJSONString(new String[] {ok, missing})));
        assertEquals(1, answer.getIntValue(ok));
        assertEquals(0, answer.getIntValue(missing));
    }

    @Test
    void portalAnalysisOfAFolderSendsProgress() throws IOException {
        File project = new File(tmp.toFile(), "P");
        FileUtils.writeStringToFile(new File(project, "pom.xml"), POM, StandardCharsets.UTF_8);
        // The receiver answers GET on /nexus/ with 404, and this is the only repository address
        // given. Redis is later expected to hold "1" under this exact string.
        String unreachable = loopback("/nexus/");
        // The analysis gets the project folder and appUuid "app-1". That appUuid reappears in the
        // progress post matched below.
        PortalParam param = new PortalParam(null, null, project.getPath(), new ArrayList<>(List.of(unreachable)), null, new ArrayList<>(), "1", "app-1", true);
        // Points progress posts at the receiver, whose recorded path starts with
        // /sca/app/updateAppSchedule.
        param.setPortalIp("127.0.0.1:" + receiver.getAddress().getPort());

        RedisTemplate redis = context.getBean("redisTemplate", RedisTemplate.class);
        // The key is "pomfile:" + the pom path relative to the temporary folder + the SHA-1 of the
        // pom text. Deleting it first makes sure the cached tree read below was written by this
        // call, not by an earlier run.
        String treeKey = "pomfile:P/pom.xml:" + DigestUtils.sha1Hex(POM);
        redis.delete(treeKey);

        String result = service.getDependencyCheckInfo(param);

        assertPomTree(result);
        // Matching is by prefix because the schedule value varies. The progress list is the
        // failure message.
        assertTrue(progress.stream().anyMatch(p -> p.startsWith("/sca/app/updateAppSchedule?appUuid=app-1&schedule=")), progress.toString());
        assertEquals("1", redis.opsForValue().get(unreachable));
        // The cached value is a GradleNode for g:a whose first child is the beanutils dependency.
        assertEquals("commons-beanutils", ((GradleNode) redis.opsForValue().get(treeKey)).getChildren().get(0).getArtifactId());
    }

    @Test
    void sharedTemplatePostsAnObjectAsJson() {
        // The shared template is expected to send a Map as a JSON body. The receiver records it as
        // "/json?" followed by that body.
        RestTemplateProvider.build().postForObject(loopback("/json"), Map.of("appUuid", "a"), Void.class);
        // contains rather than equality, because progress also holds the posts of other tests.
        assertTrue(progress.contains("/json?{\"appUuid\":\"a\"}"), progress.toString());
    }

    @Test
    void pomParseConfigAnalysis() throws IOException {
        File project = new File(tmp.toFile(), "C");
        FileUtils.writeStringToFile(new File(project, "pom.xml"), POM, StandardCharsets.UTF_8);
        PomParseConfig config = new PomParseConfig();
        // Here filePath names the pom file itself and oriFilePath its folder. analyseFolder below
        // passes the folder for both.
        config.setFilePath(new File(project, "pom.xml").getPath());
        config.setOriFilePath(project.getPath());
        config.setParseFrom(4);

        String result = service.getDependencyCheckInfo(config);

        assertPomTree(result);
    }

    /** A jar holding only the given embedded pom. */
    private static byte[] jar(String pom) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream must be closed before toByteArray, since closing writes the zip's central
        // directory. Without it the bytes are not a readable jar.
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry("META-INF/maven/x/x/pom.xml"));
            out.write(pom.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        return bytes.toByteArray();
    }

    private String analyseFolder(File project, String packageType) {
        PomParseConfig config = new PomParseConfig();
        config.setFilePath(project.getPath());
        config.setOriFilePath(project.getPath());
        config.setParseFrom(4);
        config.setPackageType(packageType);
        return service.getDependencyCheckInfo(config);
    }

    @Test
    void jarWhosePomNamesNoGroupLeavesThePomDependencies() throws IOException {
        File project = new File(tmp.toFile(), "J");
        FileUtils.writeStringToFile(new File(project, "pom.xml"), POM, StandardCharsets.UTF_8);
        // The embedded pom gives artifactId and version but no groupId.
        FileUtils.writeByteArrayToFile(new File(project, "lib/x-1.jar"),
                jar("<project><artifactId>x</artifactId><version>1</version></project>"));
        String result = analyseFolder(project, PomParseConfig.PACKAGE_TYPE_NORMAL);
        // The top pom's dependency must still appear as its package URL despite the incomplete
        // embedded pom.
        assertTrue(result.contains("\"value\":\"pkg:maven/commons-beanutils/commons-beanutils@1.9.4\""), result);
    }

    /** A product package is not built; a placeholder in a declared artifactId is matched as text. */
    @Test
    void productPackageWithAPlaceholderArtifactId() throws IOException {
        File project = new File(tmp.toFile(), "Q");
        // Only the dependency's artifactId matches the replaced text, so it becomes
        // "commons-beanutils-${flavour}", a property the pom never defines. The project's own
        // artifactId "a" is left unchanged.
        FileUtils.writeStringToFile(new File(project, "pom.xml"), POM.replace("<artifactId>commons-beanutils</artifactId>",
                "<artifactId>commons-beanutils-${flavour}</artifactId>"), StandardCharsets.UTF_8);
        FileUtils.writeByteArrayToFile(new File(project, "lib/one-1.0.jar"),
                jar("<project><groupId>com.demo</groupId><artifactId>one</artifactId><version>1.0</version></project>"));
        JSONObject result = JSON.parseObject(analyseFolder(project, PomParseConfig.PACKAGE_TYPE_PRODUCT));
        // errLogs must be exactly an empty array. The whole answer is the failure message.
        assertEquals("[]", result.getJSONArray("errLogs").toJSONString(), result.toJSONString());
    }

    @Test
    void atMostCheckLimitAnalysesRunAtOnce() throws Exception {
        // The limit comes from the running service's check.limit property; parseInt throws if the
        // property is absent.
        int limit = Integer.parseInt(context.getEnvironment().getProperty("check.limit"));
        File project = new File(tmp.toFile(), "L");
        FileUtils.writeStringToFile(new File(project, "a.txt"), "a\n", StandardCharsets.UTF_8);
        // One caller thread per call, so all limit + 1 analyses are requested at the same time.
        ExecutorService callers = Executors.newFixedThreadPool(limit + 1);
        List<Future<String>> calls = new ArrayList<>();
        for (int i = 0; i <= limit; i++) {
            // Each call uses its own appUuid, held-i. Its progress posts then block at the
            // receiver until held is released.
            PortalParam param = new PortalParam(null, null, project.getPath(), new ArrayList<>(), null, new ArrayList<>(), "1", "held-" + i, true);
            param.setPortalIp("127.0.0.1:" + receiver.getAddress().getPort());
            calls.add(callers.submit(() -> service.getDependencyCheckInfo(param)));
        }
        // The pause gives admitted analyses time to reach their first blocked post. With a limit
        // of 2, for example, three calls start, two post and block, and the third waits for a
        // slot, so heldApps gives 2.
        Thread.sleep(5000);
        assertEquals(limit, heldApps(), progress.toString());
        // Releases every blocked post. Posts that arrive later pass the latch at once.
        held.countDown();
        for (Future<String> call : calls) {
            assertTrue(call.get().startsWith("{"));
        }
        // Once every call has returned, all limit + 1 apps, including the one that waited, must
        // have posted.
        assertEquals(limit + 1, heldApps());
        callers.shutdown();
    }

    private static long heldApps() {
        // Cuts each record at its first "&", so
        // "/sca/app/updateAppSchedule?appUuid=held-0&schedule=10" becomes "...?appUuid=held-0".
        // Several posts of one app then count once.
        return progress.stream().filter(p -> p.contains("appUuid=held-")).map(p -> p.replaceAll("&.*", "")).distinct().count();
    }

    private String feature(String sysVersion) throws IOException {
        // tmp is an instance @TempDir, so each test gets a fresh folder and F and out do not carry
        // over between tests.
        File project = new File(tmp.toFile(), "F");
        FileUtils.writeStringToFile(new File(project, "pom.xml"), POM, StandardCharsets.UTF_8);
        File out = new File(tmp.toFile(), "out");
        // The collectfeature CLI mode writes the feature of F's pom.xml to out/pom.xml.json, which
        // is read back below.
        new CliStartup().start(new String[] {"--cliMode", "collectfeature", "--filePath", project.getPath(),
                "--collectOut", out.getPath()});
        JSONObject feature = JSON.parseObject(FileUtils.readFileToString(new File(out, "pom.xml.json"), StandardCharsets.UTF_8));
        if (sysVersion != null) {
            feature.put("sysVersion", sysVersion);
        }
        return feature.toJSONString();
    }

    @Test
    void phaseOneFeatureIsProcessed() throws IOException {
        // The second argument is a comma-separated option list naming the folder that the feature
        // was collected from.
        String result = service.getDependencyCheckInfo(feature(null), "--filePath," + tmp.resolve("F") + ",--parseFrom,4,parseFrom,4");
        assertPomTree(result);
        // Every dependency in the answer must have an empty content string.
        assertTrue(JSON.parseObject(result).getJSONArray("dependencies").stream().map(JSONObject.class::cast)
                .allMatch(d -> "".equals(d.getString("content"))), result);
    }

    @Test
    void dockerTotalModeGivesAFileWithoutDetailsOneDetailOfTheNextDepth() throws IOException {
        JSONObject feature = JSON.parseObject(feature(null));
        // Sets the first dependency's depth to the text "0". Its first depAll entry is then
        // expected at "1".
        feature.getJSONArray("dependencies").getJSONObject(0).put("depth", "0");
        // Here the options are given as a JSON object rather than as a comma-separated list.
        JSONObject config = new JSONObject();
        config.put("filePath", tmp.resolve("F").toString());
        config.put("packageType", "docker");
        config.put("folder", true);
        config.put("parseFrom", 4);
        JSONObject pom = JSON.parseObject(service.getDependencyCheckInfo(feature.toJSONString(), config.toJSONString()))
                .getJSONArray("dependencies").stream().map(JSONObject.class::cast)
                .filter(d -> "pom.xml".equals(d.getString("fileName"))).findFirst().orElseThrow();
        assertEquals("1", pom.getJSONArray("depAll").getJSONObject(0).getString("depth"), pom.toJSONString());
    }

    @Test
    void featureBelowTheLowestScannerVersionIsRefused() throws IOException {
        String feature = feature("1.0.0");
        // The refusal is an Error, not an Exception. The message says the lowest supported Scanner
        // version is 2.0.0, and the feature claims sysVersion 1.0.0.
        Error e = assertThrows(Error.class, () -> service.getDependencyCheckInfo(feature, "--filePath,F,--parseFrom,4,parseFrom,4"));
        assertTrue(e.getMessage().contains("支持的Scanner 最低版本为：2.0.0"), e.getMessage());
    }
}
