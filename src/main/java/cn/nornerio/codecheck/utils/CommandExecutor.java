/*
 * Runs a shell command line in a child process and collects its exit code and both output streams
 * into a CommandResult. runCommand calls startProcess, which wraps the platform's command string
 * in cmd.exe /c or sh -c and records that string in ShellCommand.command. While it waits,
 * runCommand reads stdout and stderr on two pool tasks, and it kills the process tree if an
 * optional timeout expires. execute is a thin wrapper that throws when the command did not
 * complete with exit code zero, and StreamReaderTask is package-visible so other runners can reuse
 * it.
 */
package cn.nornerio.codecheck.utils;

import cn.nornerio.codecheck.command.CommandResult;
import cn.nornerio.codecheck.command.ShellCommand;
import cn.nornerio.common.utils.MemoryUtil;
import cn.nornerio.common.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 执行系统命令的工具类
 */
public class CommandExecutor {

    private static final Logger LOGGER = LoggerFactory.getLogger(CommandExecutor.class);

    /**
     * Throws, unchecked through SneakyThrows, exactly when the exit code is non-zero, because
     * completed is set only for exit code 0. For example, status 2 gives a message with the
     * resolved command and 2. Output and error text are discarded.
     */
    @SneakyThrows
    public static void execute(ShellCommand shellCommand) {
        CommandResult cr;
        int status = (cr = runCommand(shellCommand)).exitCode;
        if (status != 0) {
            String err;
            if (!cr.completed) {
                // 脚本执行失败
                err = String.format("命令：%s 执行失败，退出状态值：%s", shellCommand.command, status);
                throw new Exception(err);
            }
        }
    }

    /**
     * Rejects a null command or an empty windowsCommand on every platform before starting
     * anything. Interruption while waiting or reading escapes unchecked as InterruptedException or
     * ExecutionException.
     */
    @SneakyThrows
    public static CommandResult runCommand(ShellCommand command) {

        if (command == null || Utils.isEmpty(command.windowsCommand)) {
            throw new Exception("执行失败，可执行命令为空！");
        }

        final CommandResult result = new CommandResult();
        Process process = null;
        try {
            process = startProcess(command);
            // 脚本命令
            String cmd = command.command;
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("开始执行命令 {}", cmd);
            }
            long start = System.currentTimeMillis();
            InputStream is = process.getInputStream();
            InputStream es = process.getErrorStream();


            // Both pipes are drained at the same time from the start; reading them only after
            // waitFor could stall a child that fills a pipe buffer.
            Future<Object> sf = ThreadPools.getProcessExecutor().submit(new StreamReaderTask(is));
            Future<Object> esf = ThreadPools.getProcessExecutor().submit(new StreamReaderTask(es));

            // 超时未结束的进程及其子进程被终止，退出状态值随之非0；进程先于子进程终止，
            // 以免它在子进程被终止后继续执行并以0退出
            if (command.timeout != 0 && command.timeUnit != null
                    && !process.waitFor(command.timeout, command.timeUnit)) {
                // Descendants are listed before the parent is killed, since once it dies they can
                // no longer be reached through its handle. A timeout of 0 or a null timeUnit skips
                // this block entirely and waits without limit.
                List<ProcessHandle> children = process.descendants().collect(Collectors.toList());
                process.destroyForcibly();
                children.forEach(ProcessHandle::destroyForcibly);
            }
            // After a forced kill this second wait returns promptly with the non-zero status. The
            // Future gets then block until each reader reaches end of stream.
            result.exitCode = process.waitFor();
            result.completed = result.exitCode == 0;
            result.output = (String) sf.get();
            result.errorOutput = (String) esf.get();
            long end = System.currentTimeMillis();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("命令 {} 执行结束，耗时：{}ms", cmd, end - start);
            }
            if (result.exitCode != 0 && !result.completed) {
                LOGGER.error("命令 {} 执行失败，原因：{}", cmd, result.errorOutput);
            }
        } finally {
            if (process != null) {
                // Runs on every path, including exceptions; destroying a process that has already
                // exited has no effect.
                process.destroy();
            }
        }
        return result;
    }

    /**
     * 尝试启动进程
     *
     * @param command 要执行的命令
     * @return Process
     */
    @SneakyThrows
    public static Process startProcess(ShellCommand command) {
        // MemoryUtil.defaultCheckMemory is invoked before every start. Building the command line
        // fills ShellCommand.command as a side effect. If start fails, its IOException propagates
        // unchecked.
        Process process;

        MemoryUtil.defaultCheckMemory();

        ProcessBuilder processBuilder;
        List<String> cmdline = buildCommandLine(command);
        processBuilder = new ProcessBuilder(cmdline);
        if (command.directory != null) {
            processBuilder.directory(command.directory);
        }
        process = processBuilder.start();
        // 输入立即结束，等待输入的命令（如 cpan 的交互提问）不会一直挂起
        process.getOutputStream().close();
        return process;
    }

    /**
     * The whole command goes to the shell as one argument, so pipes, redirects and quoting inside
     * it are interpreted by cmd or sh, not by ProcessBuilder.
     */
    private static List<String> buildCommandLine(ShellCommand command) {
        List<String> cmdline = new ArrayList<>();
        if (isWindows()) {
            cmdline.add("cmd.exe");
            cmdline.add("/c");
            cmdline.add(command.windowsCommand);
            // 脚本命令
            command.command = command.windowsCommand;
        } else {
            cmdline.add("sh");
            cmdline.add("-c");
            cmdline.add(command.unixCommand);
            command.command = command.unixCommand;
        }
        return cmdline;
    }

    /**
     * Case-insensitive prefix test, so both "Windows 10" and "windows server" count as Windows.
     */
    private static boolean isWindows() {
        String osName = System.getProperty("os.name");
        return osName.toLowerCase().startsWith("windows");
    }


    /**
     * Callable that drains one process stream into a String; use one instance per stream and
     * collect the text through Future.get.
     */
    static final class StreamReaderTask implements Callable {
        private final InputStream stream;

        public StreamReaderTask(InputStream stream) {
            this.stream = stream;
        }

        /**
         * 读取进程产生的对象流
         *
         * @return 对象流对应的字符串
         */
        private String readStream() {
            // Every line gets a trailing '\n', including the last, and \r\n endings are
            // normalised, so "a\r\nb" becomes "a\nb\n". Bytes are decoded with the platform
            // default charset. On an IOException the text read so far is returned rather than
            // thrown.
            BufferedReader br = null;
            String line;
            StringBuilder sb = new StringBuilder();
            try {
                br = new BufferedReader(new InputStreamReader(this.stream, Charset.defaultCharset()));
                while ((line = br.readLine()) != null) {
                    sb.append(line).append('\n');
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(line);
                    }
                }
                return sb.toString();

            } catch (IOException e) {
                LOGGER.error("处理Process 对象流发生错误，原因：{}", e.getMessage());
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        LOGGER.error(e.getMessage());
                    }
                }
            }
            return sb.toString();
        }


        @Override
        public final Object call() {
            return readStream();
        }
    }
}
