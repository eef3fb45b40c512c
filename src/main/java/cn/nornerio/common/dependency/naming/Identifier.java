package cn.nornerio.common.dependency.naming;

import cn.nornerio.common.dependency.Confidence;

import java.io.Serializable;

/**
 * 封装应用程序漏洞标识符信息
 */
public interface Identifier extends Comparable<Identifier>, Serializable {

    /**
     *
     * @return 返回置信度
     */
    Confidence getConfidence();

    /**
     * 设置置信度
     * @param confidence 置信度
     */
    void setConfidence(Confidence confidence);

    /**
     *
     * @return 返回漏洞连接
     */
    String getUrl();

    /**
     * 设置连接
     * @param url 漏洞连接
     */
    void setUrl(String url);

    /**
     * 获取漏洞描述信息
     * @return 返回漏洞描述的备注
     */
    String getNotes();


    /**
     * @return 返回实际漏洞编号
     */
    String getValue();

    /**
     * 设置备注信息
     * @param notes 漏洞详细说明
     */
    void setNotes(String notes);

}
