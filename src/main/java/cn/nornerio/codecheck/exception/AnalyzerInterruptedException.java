/*
 * Unchecked exception built from a message only, passed unchanged to RuntimeException, so callers
 * need not declare it.
 */
package cn.nornerio.codecheck.exception;

/**
 * 分析器执行中断异常，当前分析器的后续步骤被跳过
 */
public class AnalyzerInterruptedException extends RuntimeException {

    private static final long serialVersionUID = 3213672806955107832L;

    /**
     * 错误信息构造
     *
     * @param msg 错误内容
     */
    public AnalyzerInterruptedException(String msg) {
        super(msg);
    }

}
