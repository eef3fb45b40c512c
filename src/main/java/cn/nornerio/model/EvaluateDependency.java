/*
 * Scores a candidate component as 100 when it has a gav, minus 10 for each software identifier:
 * one identifier scores 90 and five score 50. It has no equals or hashCode, so as a map key each
 * instance is compared by identity.
 */
package cn.nornerio.model;

/**
 * 用于计算组件得分
 */
public class EvaluateDependency{

    /**是否具有gav*/
    private static final int hasGavWeighted = 100;
    private boolean hasGav = false;
    /**软件标识符个数*/
    private static final int softwareNumWeighted = -10;
    private int softwareNum = 0;

    public EvaluateDependency(){
    }

    public EvaluateDependency(boolean hasGav, int softwareNum){
        this.hasGav = hasGav;
        this.softwareNum = softwareNum;
    }

    public int score(){
        return (hasGav ? 1 : 0)*hasGavWeighted + softwareNum*softwareNumWeighted;
    }

    public boolean isHasGav() {
        return hasGav;
    }

    public void setHasGav(boolean hasGav) {
        this.hasGav = hasGav;
    }

    public int getSoftwareNum() {
        return softwareNum;
    }

    public void setSoftwareNum(int softwareNum) {
        this.softwareNum = softwareNum;
    }
}
