/*
 * Runs shell commands through CommandRunner.executeWithTimeout and CommandExecutor.runCommand and
 * checks four cases: a command that outlives its timeout, one that exits non-zero, one that reads
 * standard input, and one whose output spans lines.
 */
package cn.nornerio.codecheck.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.nornerio.codecheck.command.ShellCommand;

import org.junit.jupiter.api.Test;

/**
 * The exit status, timeout and output rules that every analyzer's external command rests on.
 */
class CommandExecutorTest {

    @Test
    void commandPastItsTimeoutIsStoppedAndFails() {
        long start = System.currentTimeMillis();
        // The command would sleep for 30 seconds, so finishing under the 10 second bound below
        // shows the 300 ms timeout ended it.
        assertThrows(Exception.class, () -> CommandRunner.executeWithTimeout("sleep 30; true", 300L));
        assertTrue(System.currentTimeMillis() - start < 10000);
    }

    @Test
    void commandFailingWithinItsTimeoutFails() {
        assertThrows(Exception.class, () -> CommandRunner.executeWithTimeout("exit 3", 10000L));
    }

    @Test
    void commandReadingItsInputEnds() {
        // cat ends only when its standard input ends, so this returns within the 10 second timeout
        // only if the run does not leave the child's input open.
        assertDoesNotThrow(() -> CommandRunner.executeWithTimeout("cat", 10000L));
    }

    @Test
    void outputKeepsItsLines() {
        String output = CommandExecutor.runCommand(new ShellCommand("printf 'a\\nb\\n'", "printf 'a\\nb\\n'")).output;
        // split drops trailing empty strings, so "a\nb\n" and "a\nb" both give {"a", "b"}. Output
        // joined into one line, or lines ending in "\r", would fail.
        assertArrayEquals(new String[] {"a", "b"}, output.split("\n"));
    }
}
