// Stands in for the SCA portal (not part of this project): POST /sca/jenkins/analyze and the progress path of properties/portal.properties.
package stubs.portal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Records each analyze request, joined from its dataPartition slices by requestId, as
 * {@code <dir>/analyze-N.json}, and each progress update as a line of {@code <dir>/schedule.log}.
 * Usage: {@code PortalStub <port> <dir>} (port 0 picks a free one; the bound port is printed).
 */
public final class PortalStub {

    private final HttpServer server;
    private final File dir;
    private final Map<String, StringBuilder> slices = new ConcurrentHashMap<>();
    private final AtomicInteger received = new AtomicInteger();

    public PortalStub(int port, File dir) throws IOException {
        this.dir = dir;
        dir.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/sca/jenkins/analyze", this::analyze);
        Properties paths = new Properties();
        try (InputStream in = PortalStub.class.getClassLoader().getResourceAsStream("properties/portal.properties")) {
            paths.load(in);
        }
        server.createContext("/" + paths.getProperty("updateAppSchedule"), this::schedule);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void analyze(HttpExchange ex) throws IOException {
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("BASIC-API:")) {
            answer(ex, status("0", "缺少 Authorization"));
            return;
        }
        Map<String, String> parts = multipart(body, contentType.substring(contentType.indexOf("boundary=") + 9));
        String flag = parts.get("dataPartitionFlag");
        String requestId = ex.getRequestHeaders().getFirst("requestId");
        String jsonStr;
        if ("partitioning".equals(flag)) {
            slices.computeIfAbsent(requestId, k -> new StringBuilder()).append(parts.get("jsonStr"));
            answer(ex, status("1", "partition received"));
            return;
        } else if ("partitioned".equals(flag)) {
            StringBuilder sb = slices.remove(requestId);
            jsonStr = (sb == null ? "" : sb.toString()) + parts.get("jsonStr");
        } else {
            jsonStr = parts.get("jsonStr");
        }
        File record = new File(dir, "analyze-" + received.incrementAndGet() + ".json");
        Files.write(record.toPath(), jsonStr.getBytes(StandardCharsets.UTF_8));
        JSONObject request = JSON.parseObject(jsonStr);
        JSONObject reply = status("1", "success");
        JSONObject config = request.getJSONObject("pomParseConfig");
        if (config != null && config.getBooleanValue("retrunCheckReport")) {
            // The stand-in holds no vulnerability or license data: its reports list the components received.
            JSONObject feature = request.getJSONObject("processJson");
            JSONArray components = new JSONArray();
            JSONArray deps = feature == null ? null : feature.getJSONArray("dependencies");
            if (deps != null) {
                for (Object o : deps) {
                    JSONObject d = (JSONObject) o;
                    JSONObject c = new JSONObject();
                    c.put("fileName", d.getString("fileName"));
                    c.put("name", d.getString("name"));
                    c.put("version", d.getString("version"));
                    components.add(c);
                }
            }
            JSONObject vul = new JSONObject();
            vul.put("appName", config.getString("appName"));
            vul.put("components", components);
            vul.put("vulnerabilities", new JSONArray());
            JSONObject lic = new JSONObject();
            lic.put("appName", config.getString("appName"));
            lic.put("components", components);
            lic.put("licenses", new JSONArray());
            JSONObject data = new JSONObject();
            data.put("vulReport", vul.toJSONString());
            data.put("licenseReport", lic.toJSONString());
            reply.put("data", data);
        }
        answer(ex, reply);
    }

    private void schedule(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                form.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        String line = form.get("appUuid") + " " + form.get("schedule") + System.lineSeparator();
        Files.write(new File(dir, "schedule.log").toPath(), line.getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        ex.sendResponseHeaders(200, -1);
        ex.close();
    }

    /** Text parts of a multipart/form-data body, by name. */
    private static Map<String, String> multipart(String body, String boundary) {
        Map<String, String> parts = new HashMap<>();
        for (String part : body.split("--" + boundary)) {
            int head = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (head < 0 || name < 0 || name > head) {
                continue;
            }
            String content = part.substring(head + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            parts.put(part.substring(name + 6, part.indexOf('"', name + 6)), content);
        }
        return parts;
    }

    private static JSONObject status(String status, String msg) {
        JSONObject o = new JSONObject();
        o.put("status", status);
        o.put("msg", msg);
        return o;
    }

    private static void answer(HttpExchange ex, JSONObject reply) throws IOException {
        byte[] bytes = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json;charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        PortalStub stub = new PortalStub(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("portal stand-in on 127.0.0.1:" + stub.getPort() + ", records in " + args[1]);
    }
}
