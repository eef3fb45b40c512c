/*
 * Carries scan settings copied from a PomParseConfig.
 */
package cn.nornerio.model2;

import cn.nornerio.common.PomParseConfig;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@EqualsAndHashCode
@ToString
@NoArgsConstructor
public final class ScanParam {
    public boolean onCache;
    public String scanPath;
    public String scanMode;
    public String mergeMode;
    public String lock;
    public String cache;

    /**
     * Copies four settings from the config; lock and cache stay null until set.
     */
    public ScanParam(PomParseConfig pomParseConfig) {
        this.scanPath = pomParseConfig.getFilePath();
        this.onCache = pomParseConfig.isOnCache();
        this.scanMode = pomParseConfig.getScanMode();
        this.mergeMode = pomParseConfig.getMergeMode();
    }
}
