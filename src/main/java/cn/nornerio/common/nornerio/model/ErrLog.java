/*
 * Holds one error record from an analysis run: the analyzer name, the dependency path, the step
 * where the error arose, a severity rank and the message text. Step and rank are plain strings,
 * meant to be one of the constants declared here, but nothing validates them. The fields start as
 * STEP_OTHER and RANK_LOW, yet both constructors overwrite step and rank with whatever is passed,
 * null included. toString joins five fields and leaves out errMsgDetail.
 */
package cn.nornerio.common.nornerio.model;

public class ErrLog {

    /**分析器部分步骤：开始*/
    public static final String STEP_ANALYZER_PRE = "analyzer_pre";
    /**分析器部分步骤：初始化*/
    public static final String STEP_ANALYZER_INIT = "analyzer_init";
    /**分析器部分步骤：解析命令*/
    public static final String STEP_ANALYZER_PARSE_COMMAND = "analyzer_command_parse";
    /**分析器部分步骤：解析文件*/
    public static final String STEP_ANALYZER_PARSE_FILE = "analyzer_file_parse";
    /**分析器部分步骤：后续处理*/
    public static final String STEP_ANALYZER_POST = "analyzer_post";

    /**门户部分步骤：定时器更新*/
    public static final String STEP_PORTAL_SCHEDULE_UPDATE = "portal_schedule_update";

    /**redis连接步骤：连接*/
    public static final String STEP_REDIS_LINK = "redis_link";

    /**其它步骤*/
    public static final String STEP_OTHER = "other";


    /**
     * Values for the rank field; this class neither orders nor checks them, so any string can be
     * stored.
     */
    public static final String RANK_HIGH = "high";
    public static final String RANK_MIDDLE = "middle";
    public static final String RANK_LOW = "low";

    /** 分析器名称 */
    private String analyzerName;
    /** 分析依赖的路径 */
    private String analyzeDepPath;
    /** 错误出现的步骤 */
    private String step = STEP_OTHER;
    /** 错误级别 */
    private String rank = RANK_LOW;
    /** 异常消息 */
    private String errMsg;
    /** 异常详情信息  */
    private String errMsgDetail;

    /**
     * Leaves errMsgDetail null; the six-argument constructor is the only one that sets it.
     */
    public ErrLog(String analyzerName, String analyzeDepPath, String step, String rank, String errMsg){
        this.analyzerName = analyzerName;
        this.analyzeDepPath = analyzeDepPath;
        this.step = step;
        this.rank = rank;
        this.errMsg = errMsg;
    }

    public ErrLog(String analyzerName, String analyzeDepPath, String step, String rank, String errMsg, String errMsgDetail){
        this.analyzerName = analyzerName;
        this.analyzeDepPath = analyzeDepPath;
        this.step = step;
        this.rank = rank;
        this.errMsg = errMsg;
        this.errMsgDetail = errMsgDetail;
    }

    public String getAnalyzerName() {
        return analyzerName;
    }

    public void setAnalyzerName(String analyzerName) {
        this.analyzerName = analyzerName;
    }

    public String getAnalyzeDepPath() {
        return analyzeDepPath;
    }

    public void setAnalyzeDepPath(String analyzeDepPath) {
        this.analyzeDepPath = analyzeDepPath;
    }

    public String getStep() {
        return step;
    }

    public void setStep(String step) {
        this.step = step;
    }

    public String getRank() {
        return rank;
    }

    public void setRank(String rank) {
        this.rank = rank;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public String getErrMsgDetail() {
        return errMsgDetail;
    }

    public void setErrMsgDetail(String errMsgDetail) {
        this.errMsgDetail = errMsgDetail;
    }

    @Override
    public String toString() {
        // Example: ErrLog("a", "p", "other", "low", "boom") prints "a | p | other | low | boom";
        // null fields print as "null".
        return String.format("%s | %s | %s | %s | %s", analyzerName, analyzeDepPath, step, rank, errMsg);
    }
}
