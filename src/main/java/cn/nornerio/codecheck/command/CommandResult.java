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
     * 带超时执行时，进程是否在超时前结束
     */
    public boolean completed;

}
