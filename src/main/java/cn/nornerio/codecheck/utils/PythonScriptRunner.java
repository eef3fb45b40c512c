package cn.nornerio.codecheck.utils;

import cn.nornerio.codecheck.command.CommandResult;
import cn.nornerio.codecheck.command.ShellCommand;
import cn.nornerio.common.utils.MemoryUtil;
import cn.nornerio.common.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;

import lombok.SneakyThrows;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PythonScriptRunner {

    private static final Logger LOGGER = LoggerFactory.getLogger(PythonScriptRunner.class);

    /**
     * 解析可执行文件
     *
     * @param output     脚本python的命令行输出
     * @param binaryPath 可执行文件路径
     */
    @SneakyThrows
    public static void parseBinary(List<String> output, String binaryPath) {

        // The script sits beside the binary and is reused on later calls once it exists.
        // Extraction errors propagate unchecked, and the second check covers an extraction that
        // left no file. Script output lines are appended to the caller's list, which is left
        // untouched if the script cannot be run.
        String pyBinaryParseFile = new File(binaryPath).getParent() + File.separator + "py_binary_parse.py";
        if (!new File(pyBinaryParseFile).exists()) {
            extractResource("pyConfig/py_binary_parse.py", pyBinaryParseFile);
        }
        if (!new File(pyBinaryParseFile).exists()) {
            LOGGER.error("{}不存在", pyBinaryParseFile);
            return;
        }
        String[] commands = new String[3];
        commands[0] = "python3";
        commands[1] = pyBinaryParseFile;
        commands[2] = binaryPath;
        runPythonScript(commands, output);
    }

    /**
     * 使用py脚本判断该文件的语言类型（nuget 或 cmake）
     *
     * @param path 待判断文件的路径
     * @return 语言类型
     */
    public static String detectLanguage(String path) {

        // Extraction errors are logged and swallowed here, so the existence check below decides;
        // null is returned whenever the script is missing.
        String pyLanguageParseFile = new File(path).getParent() + File.separator + "py_language_parse.py";
        if (!new File(pyLanguageParseFile).exists()) {
            try {
                extractResource("pyConfig/py_language_parse.py", pyLanguageParseFile);
            } catch (IOException e) {
                e.printStackTrace();
                LOGGER.error("创建脚本文件失败，{}", "py_language_parse.py");

            }
        }
        if (!new File(pyLanguageParseFile).exists()) {
            LOGGER.error("{}不存在", pyLanguageParseFile);
            return null;
        }

        List<String> output = new ArrayList<>();

        String[] commands = new String[3];
        commands[0] = "python3";
        commands[1] = pyLanguageParseFile;
        commands[2] = path;
        runPythonScript(commands, output);

        // Only the first non-blank output line counts, compared without regard to case: "NuGet"
        // yields "nuget", while any other text or no output yields null.
        if (Utils.isNotEmpty(output)) {
            if (output.get(0).equalsIgnoreCase("nuget")) {
                return "nuget";

            } else if (output.get(0).equalsIgnoreCase("cmake")) {
                return "cmake";
            }
        }
        return null;
    }

    /**
     * Splits on '\n' and drops empty or whitespace-only lines, so "a\n\n  \nb\n" adds "a" and "b".
     * Any exception is logged and swallowed, leaving output unchanged.
     */
    private static void runPythonScript(String[] commands, List<String> output) {
        List<String> lines = null;
        try {
            // 以参数列表形式执行命令
            String data = runArguments(commands);
            if (Utils.isNotEmpty(data)) {
                lines = Arrays.asList(data.split("\n"));
            }
            if (Utils.isNotEmpty(lines)) {
                for (String datum : lines) {
                    if (Utils.isNotEmpty(datum) && datum.trim().length() > 0) {
                        output.add(datum);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("执行py脚本错误，原因：{}", e.getMessage());
        }
    }

    /**
     * There is no timeout: this waits for both streams to reach end of stream, so a script that
     * never closes stdout blocks here. Stderr is read only to keep its pipe drained and is then
     * discarded, and the exit code is ignored.
     */
    private static String runArguments(String[] commands) throws Exception {
        MemoryUtil.defaultCheckMemory();
        Process process = new ProcessBuilder(commands).start();
        try {
            Future<Object> sf = ThreadPools.getProcessExecutor().submit(new CommandExecutor.StreamReaderTask(process.getInputStream()));
            Future<Object> esf = ThreadPools.getProcessExecutor().submit(new CommandExecutor.StreamReaderTask(process.getErrorStream()));
            String out = (String) sf.get();
            esf.get();
            process.waitFor();
            return out;
        } finally {
            process.destroy();
        }
    }


    /**
     * Writes the classpath resource's bytes over targetPath. createNewFile throws IOException if
     * the parent directory does not exist.
     */
    private static void extractResource(String resourcePath, String targetPath) throws IOException {
        InputStream resourceAsStream = PythonScriptRunner.class.getClassLoader().getResourceAsStream(resourcePath);
        File file = new File(targetPath);
        // 如果文件不存在，先创建文件
        if (!file.exists()) {
            file.createNewFile();
        }
        FileUtils.copyInputStreamToFile(resourceAsStream, file);
    }


    /**
     * 使用系统命令解压文件
     *
     * @param commandStr 命令
     * @return 解压成功返回true，否则返回false
     */
    public static boolean unzip(String commandStr) {
        // Success means exit code 0. A rejected or failing command is logged and reported as false
        // rather than thrown. The whole string runs through cmd /c or sh -c.
        boolean success = false;
        ShellCommand shellCommand = new ShellCommand(commandStr, commandStr);
        try {
            CommandResult cr = CommandExecutor.runCommand(shellCommand);
            success = cr.exitCode == 0;
        } catch (Exception e) {
            LOGGER.error("执行{}命令失败，原因：{}", commandStr, e.getMessage());
        }

        LOGGER.debug("解压" + (success ? "成功" : "失败"));
        return success;
    }
}
