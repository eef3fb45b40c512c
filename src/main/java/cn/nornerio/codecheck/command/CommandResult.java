package cn.nornerio.codecheck.command;

/**
 * 系统命令的执行结果
 */
public class CommandResult {

    /**
     * 标准输出内容
     */
    public String output;

    /**
     * 错误输出内容
     */
    public String errorOutput;

    /**
     * 进程退出状态值
     */
    public int exitCode;

    /**
     * 命令是否执行成功，即退出状态值为0（超时被终止的进程退出状态值非0）
     */
    public boolean completed;

}
