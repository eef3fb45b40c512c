/*
 * Checks CSVUtils on a two-row file whose last cell is quoted and holds a comma. It also checks
 * HttpClientUtils against a loopback HttpServer that records each request body and answers 204
 * with no body.
 */
package cn.nornerio.toolkits;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The CSV reader and the HTTP client of the toolkits, which no job calls.
 */
class ToolkitsTest {

    @TempDir
    Path tmp;

    @Test
    void csvRowsKeepTheirLastCellAndALookupGivesTheRowIndex() throws Exception {
        File csv = tmp.resolve("a.csv").toFile();
        // The header is row 0. The quoted "4.17,21" must stay one cell, without its quotes, and
        // the row must keep that last cell.
        FileUtils.writeStringToFile(csv, "name,version\nlodash,\"4.17,21\"\n", StandardCharsets.UTF_8);
        CSVUtils utils = new CSVUtils(csv.getPath());
        assertEquals(List.of(List.of("name", "version"), List.of("lodash", "4.17,21")), utils.getCsvData());
        // The lodash row is row 1 when the header counts as row 0.
        assertArrayEquals(new int[] {1, 1}, utils.getColumnIndexByNameAndValue("lodash", "4.17,21"));
    }

    @Test
    void formPairsKeepEmptyValuesAndEqualsSignsAndAnAnswerWithoutBodyIsEmpty() throws Exception {
        List<String> bodies = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // 204 with length -1 sends no body, so the client must turn an answer without a body
            // into "".
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            HttpClientUtils client = new HttpClientUtils();
            client.setEnableRetry(false);
            // The receiver answers every path, so "/" is enough.
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            // "a=&b=c=d" is split at each "&" and then at the first "=" of each pair. The empty
            // value of a is kept, and the "=" inside b's value is sent encoded as %3D.
            assertEquals("", client.post(url, "a=&b=c=d"));
            assertEquals(List.of("a=&b=c%3Dd"), bodies);
            // The DELETE also gets a bodiless 204 and must likewise give "".
            assertEquals("", client.delete(url));
        } finally {
            // The server is stopped even when an assertion fails.
            server.stop(0);
        }
    }
}
