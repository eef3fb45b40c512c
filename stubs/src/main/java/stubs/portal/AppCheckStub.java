// Stands in for the AppCheck HTTP endpoint (--appcheckUrl, not part of this project): hands the posted feature to this project's AppCheckServiceImpl.
package stubs.portal;

import cn.nornerio.server.service.AppCheckServiceImpl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Takes POST {"dependencyJson":…,"cliParam":…} on any path and answers with the text of
 * AppCheckServiceImpl.getDependencyCheckInfo(dependencyJson, cliParam).
 * Usage: {@code AppCheckStub <port>} (port 0 picks a free one; the bound port is printed).
 */
public final class AppCheckStub {

    private final HttpServer server;
    private final AppCheckServiceImpl service = new AppCheckServiceImpl();

    public AppCheckStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::check);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void check(HttpExchange ex) throws IOException {
        JSONObject body = JSON.parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String result = service.getDependencyCheckInfo(body.getString("dependencyJson"), body.getString("cliParam"));
        byte[] bytes = (result == null ? "" : result).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json;charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        AppCheckStub stub = new AppCheckStub(Integer.parseInt(args[0]));
        System.out.println("appcheck stand-in on 127.0.0.1:" + stub.getPort());
    }
}
