/*
 * Convenience wrappers that build a ShellCommand using one string for both Windows and Unix, run
 * it through CommandExecutor.runCommand and turn any failure into an exception. executeOrThrow
 * checks the exit status and ends the JVM on status 4055. executeWithTimeout passes a millisecond
 * timeout and checks only the completed flag.
 */
package cn.nornerio.codecheck.utils;

import cn.nornerio.codecheck.command.ShellCommand;
import cn.nornerio.codecheck.command.CommandResult;

import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandRunner {

    private static final Logger LOGGER = LoggerFactory.getLogger(CommandRunner.class);

    /**
     * Exceptions raised inside the try, including its own status check, are caught and wrapped
     * again. A status 3 failure therefore surfaces as "命令：X执行失败，原因：命令：X执行失败，退出状态码status=3".
     * errMessage stays null when runCommand itself throws.
     */
    @SneakyThrows
    public static void executeOrThrow(String command) {
        ShellCommand shellCommand = new ShellCommand(command, command);
        String errMessage = null;
        try {
            CommandResult cr = CommandExecutor.runCommand(shellCommand);
            int status = cr.exitCode;
            errMessage = cr.errorOutput;
            // 4055：磁盘空间不足
            if (4055 == status) {
                LOGGER.warn("命令：{}执行失败，状态码status={} 磁盘空间不足，程序退出", command, status);
                // Ends the whole JVM with the same status instead of returning or throwing.
                System.exit(4055);
            }
            if (status != 0) {
                // 脚本执行失败
                throw new Exception("命令：" + command + "执行失败，退出状态码status=" + status);
            }
        } catch (Exception e) {
            LOGGER.debug("错误信息:{}", errMessage);
            if (e instanceof InterruptedException) {
                throw new Exception(command + " 命令执行失败，原因：超时");
            } else {
                LOGGER.error("命令：{}执行失败，原因：{}", command, e.getMessage());
                throw new Exception("命令：" + command + "执行失败，原因：" + e.getMessage());
            }
        }
    }

    /**
     * A null timeoutMs fails on unboxing before the try. A timed-out process is killed and exits
     * non-zero, so completed is false and the generic failure is thrown; the timeout branch below
     * fires only on InterruptedException.
     */
    @SneakyThrows
    public static void executeWithTimeout(String command, Long timeoutMs) {
        String errMessage = null;
        ShellCommand shellCommand = new ShellCommand(command, command, null, timeoutMs.longValue(), TimeUnit.MILLISECONDS);
        try {
            CommandResult cr = CommandExecutor.runCommand(shellCommand);
            boolean success = cr.completed;
            errMessage = cr.errorOutput;
            if (!success) {
                // 脚本执行失败
                throw new Exception("命令：" + command + "执行失败");
            }
        } catch (Exception e) {
            LOGGER.debug("错误信息:{}", errMessage);
            if (e instanceof InterruptedException) {
                throw new Exception(command + " 命令执行失败，原因：超时");
            } else {
                LOGGER.error("命令：{}执行失败，原因：{}", command, e.getMessage());
                throw new Exception("命令：" + command + "执行失败，原因：" + e.getMessage());
            }
        }
    }

}
