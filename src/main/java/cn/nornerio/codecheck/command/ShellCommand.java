/*
 * Bundles one system command in its Windows and Unix forms with an optional working directory and
 * timeout. The shorter constructors chain into the five-argument one, and none of them sets
 * command.
 */
package cn.nornerio.codecheck.command;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * 待执行的系统命令，分别保存 windows 与 unix 下的命令行
 */
public class ShellCommand {

    /**
     * 实际执行的命令，由 CommandExecutor 按操作系统选定后写入
     */
    public String command;

    /**
     * windows 下执行的命令（cmd.exe /c）
     */
    public String windowsCommand;

    /**
     * unix 下执行的命令（sh -c）
     */
    public String unixCommand;

    /**
     * 命令执行目录，为空时使用当前进程目录
     */
    public File directory;

    /**
     * 超时时间，为0时不限制
     */
    public long timeout;

    /**
     * 超时时间单位
     */
    public TimeUnit timeUnit;

    /**
     * @param windowsCommand windows 下执行的命令
     * @param unixCommand unix 下执行的命令
     */
    public ShellCommand(String windowsCommand, String unixCommand) {
        // Leaves directory null and, through the next constructor, sets timeout to 0 with a null
        // unit.
        this(windowsCommand, unixCommand, null);
    }

    /**
     * @param windowsCommand windows 下执行的命令
     * @param unixCommand unix 下执行的命令
     * @param directory 命令执行目录
     */
    public ShellCommand(String windowsCommand, String unixCommand, File directory) {
        // A timeout of 0 is paired with a null unit here, so timeUnit is null whenever no timeout
        // was given.
        this(windowsCommand, unixCommand, directory, 0L, null);
    }

    /**
     * @param windowsCommand windows 下执行的命令
     * @param unixCommand unix 下执行的命令
     * @param directory 命令执行目录
     * @param timeout 超时时间
     * @param timeUnit 超时时间单位
     */
    public ShellCommand(String windowsCommand, String unixCommand, File directory, long timeout, TimeUnit timeUnit) {
        this.windowsCommand = windowsCommand;
        this.unixCommand = unixCommand;
        this.directory = directory;
        this.timeout = timeout;
        this.timeUnit = timeUnit;
    }

}
