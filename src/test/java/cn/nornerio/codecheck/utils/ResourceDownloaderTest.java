/*
 * A one-shot loopback socket answers a pom request with a chunked reply that announces a 0x64
 * (100) byte chunk, sends only the 9 bytes of "<project>", and then closes. The test checks that
 * ResourceDownloader.download throws on this cut-off answer and leaves no file at the target path,
 * so a later run cannot mistake a truncated pom for a finished download.
 */
package cn.nornerio.codecheck.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.nornerio.common.vo.Settings;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A pom download from a repository on loopback whose answer breaks off. */
class ResourceDownloaderTest {

    @TempDir
    Path tmp;

    @Test
    void downloadBrokenOffLeavesNoFileToReuse() throws IOException {
        // Port 0 lets the system pick a free port. A backlog of 1 is enough for the single
        // connection made here.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket s = server.accept()) {
                    // The request is read first, in one read of up to 4096 bytes, so the reply
                    // goes out only after the client has sent its request.
                    s.getInputStream().read(new byte[4096]);
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n64\r\n<project>"
                            .getBytes(StandardCharsets.US_ASCII));
                } catch (IOException ignored) {
                    // the download sees the break
                }
            }).start();
            File pom = tmp.resolve("a.pom").toFile();
            URL url = new URL("http://127.0.0.1:" + server.getLocalPort() + "/a.pom");
            assertThrows(Exception.class, () -> new ResourceDownloader(new Settings()).download(url, pom, true));
            // The target must be absent after the failure, not left holding the nine bytes that
            // did arrive.
            assertFalse(pom.exists());
        }
    }
}
