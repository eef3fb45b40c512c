/*
 * Pairs a file path to check with an optional real name. Lombok adds accessors, equality and a
 * no-argument constructor beside the two explicit ones.
 */
package cn.nornerio.model.cli;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 扫描结果：待检测文件路径及其真实名称
 */
@Data
@NoArgsConstructor
public class ScanResult implements Serializable {

    // 待检测文件路径
    private String path;

    // 真实名称，如 g_a_v，可为空
    private String realName;

    /**
     * realName stays null with this constructor.
     */
    public ScanResult(String path) {
        this.path = path;
    }

    public ScanResult(String path, String realName) {
        this.path = path;
        this.realName = realName;
    }
}
