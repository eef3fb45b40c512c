/*
 * Runs the command-line entry point with four argument sets that validation rejects and captures
 * what CliStartup logs through a logback ListAppender. Each run must return false and log its
 * exact expected message. The appender is attached once before the loop and detached in the
 * finally block, so later tests log as usual even after a failed assertion. When all runs are
 * done, neither the collect output folder nor a json beside requirements.txt may exist, which
 * shows that no run got as far as scanning.
 */
package cn.nornerio.cli;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

/**
 * Options that cli/config/Validater refuses: the run prints the rule's message and scans nothing.
 */
class ModeValidationTest {

    @TempDir
    Path tmp;

    @Test
    void refusedOptionsArePrintedAndNothingIsScanned() throws IOException {
        File project = new File(tmp.toFile(), "p");
        FileUtils.writeStringToFile(new File(project, "requirements.txt"), "requests==2.31.0\n", StandardCharsets.UTF_8);
        File out = new File(tmp.toFile(), "out");
        // The second run has no --cliMode, and its expected message shows portal as the mode value
        // that then needs portalIp and token.
        String[][] runs = {
            {"--cliMode", "collectfeature", "--filePath", project.getPath(), "--parseFrom", "abc"},
            {"--filePath", project.getPath(), "--portalIp", "127.0.0.1:1"},
            {"--cliMode", "collectfeature", "--filePath", project.getPath(), "--enableLanguage", "java",
                "--disableLanguage", "python"},
            {"--cliMode", "collectfeature"},
        };
        // messages[i] belongs to runs[i], so the two arrays must keep the same order and length.
        String[] messages = {
            "parseFrom:abc 无法转换为int值",
            "cliMode,portalIp,token:portal,127.0.0.1:1,NAN 缺少参数",
            "enableLanguage,disableLanguage:java,python enableLanguage与disableLanguage参数不能同时存在",
            "filePath:NAN 值为null",
        };
        Logger logger = (Logger) LoggerFactory.getLogger(CliStartup.class);
        ListAppender<ILoggingEvent> printed = new ListAppender<>();
        printed.start();
        logger.addAppender(printed);
        try {
            for (int i = 0; i < runs.length; i++) {
                // Every run gets --collectOut and the out path as its last two arguments, so the
                // final existence check covers all four runs; the fourth run, for example, grows
                // from two arguments to four.
                String[] run = new String[runs[i].length + 2];
                System.arraycopy(runs[i], 0, run, 0, runs[i].length);
                run[run.length - 2] = "--collectOut";
                run[run.length - 1] = out.getPath();
                // The list is cleared before each run so that a message logged by an earlier run
                // cannot satisfy a later assertion.
                printed.list.clear();
                String expected = messages[i];
                assertFalse(new CliStartup().start(run), expected);
                // getFormattedMessage returns the text with any placeholders filled in, so the
                // whole logged line must equal the expected message.
                assertTrue(printed.list.stream().anyMatch(e -> expected.equals(e.getFormattedMessage())), expected);
            }
        } finally {
            logger.detachAppender(printed);
        }
        assertFalse(out.exists());
        assertFalse(new File(project, "requirements.txt.json").exists());
    }
}
