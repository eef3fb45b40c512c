// Stands in for the npm registry's audit service (not part of this project): POST /-/npm/v1/security/advisories/bulk.
package stubs.portal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

/**
 * Answers npm's bulk advisory request ({@code {"name":["version",…],…}}, gzip or plain) with, for each package name
 * in it, the advisories that the given JSON file ({@code {"name":[advisory,…],…}}) holds for that name; npm matches
 * the installed versions against each advisory's {@code vulnerable_versions}. Other paths answer 404.
 * Usage: {@code NpmAuditStub <port> <advisories.json>} (port 0 picks a free one; the bound port is printed).
 */
public final class NpmAuditStub {

    private final HttpServer server;
    private final JSONObject advisories;

    public NpmAuditStub(int port, File advisories) throws IOException {
        this.advisories = JSON.parseObject(new String(Files.readAllBytes(advisories.toPath()), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange ex) throws IOException {
        if (!"/-/npm/v1/security/advisories/bulk".equals(ex.getRequestURI().getPath())) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        JSONObject found = new JSONObject();
        for (String name : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).keySet()) {
            if (advisories.containsKey(name)) {
                found.put(name, advisories.get(name));
            }
        }
        byte[] bytes = found.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        NpmAuditStub stub = new NpmAuditStub(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("npm audit stand-in on 127.0.0.1:" + stub.getPort());
    }
}
