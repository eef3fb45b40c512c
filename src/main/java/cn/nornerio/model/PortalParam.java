/*
 * A serializable bag of parameters for a portal request. The constructors set the parsing fields
 * and appUuid. The portal and ES connection fields, packageType, build and buildVersion are filled
 * only through setters. Getters and setters pass values through unchanged.
 */
package cn.nornerio.model;

import java.io.Serializable;
import java.util.List;

/**
 * 门户传参
 */
public class PortalParam implements Serializable {

    /**
     * A fixed serialVersionUID keeps older serialized forms readable after compatible field
     * changes.
     */
    private static final long serialVersionUID = 2996395506046462620L;

    private String type;
    private String parsePomString;
    private String filePath;
    /**
     * Raw List, so element types are not checked at compile time; the same holds for
     * pythonMirroring.
     */
    private List nexusRepositories;
    private String pythonVersion;
    private List pythonMirroring;
    private String scanDepth;
    private String appUuid;
    private String portalIp;
    private String esIp;
    private String esUser;
    private String esPass;
    /**
     * With isFolder() and setFolder(), bean tools see this as a property named "folder", not
     * "isFolder".
     */
    private boolean isFolder;
    private String packageType;
    private String build;
    private String buildVersion;

    /**
     * Leaves isFolder false, and the connection, packageType and build fields null.
     */
    public PortalParam(String type, String parsePomString, String filePath,
                        List nexusRepositories, String pythonVersion, List pythonMirroring, String scanDepth,
                        String appUuid){
        this.type = type;
        this.parsePomString = parsePomString;
        this.filePath = filePath;
        this.nexusRepositories = nexusRepositories;
        this.pythonVersion = pythonVersion;
        this.pythonMirroring = pythonMirroring;
        this.scanDepth = scanDepth;
        this.appUuid = appUuid;
    }

    /**
     * Same as the eight-argument constructor, plus isFolder.
     */
    public PortalParam(String type, String parsePomString, String filePath,
                        List nexusRepositories, String pythonVersion, List pythonMirroring, String scanDepth,
                        String appUuid, boolean isFolder){
        this.type = type;
        this.parsePomString = parsePomString;
        this.filePath = filePath;
        this.nexusRepositories = nexusRepositories;
        this.pythonVersion = pythonVersion;
        this.pythonMirroring = pythonMirroring;
        this.scanDepth = scanDepth;
        this.appUuid = appUuid;
        this.isFolder = isFolder;
    }

    /**
     * Leaves every reference field null and isFolder false, so all values must come from the
     * setters.
     */
    public PortalParam() {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getParsePomString() {
        return parsePomString;
    }

    public void setParsePomString(String parsePomString) {
        this.parsePomString = parsePomString;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public List getNexusRepositories() {
        return nexusRepositories;
    }

    public void setNexusRepositories(List nexusRepositories) {
        this.nexusRepositories = nexusRepositories;
    }

    public String getPythonVersion() {
        return pythonVersion;
    }

    public void setPythonVersion(String pythonVersion) {
        this.pythonVersion = pythonVersion;
    }

    public List getPythonMirroring() {
        return pythonMirroring;
    }

    public void setPythonMirroring(List pythonMirroring) {
        this.pythonMirroring = pythonMirroring;
    }

    public String getScanDepth() {
        return scanDepth;
    }

    public void setScanDepth(String scanDepth) {
        this.scanDepth = scanDepth;
    }

    public String getAppUuid() {
        return appUuid;
    }

    public void setAppUuid(String appUuid) {
        this.appUuid = appUuid;
    }

    public String getPortalIp() {
        return portalIp;
    }

    public void setPortalIp(String portalIp) {
        this.portalIp = portalIp;
    }

    public String getEsIp() {
        return esIp;
    }

    public void setEsIp(String esIp) {
        this.esIp = esIp;
    }

    public String getEsUser() {
        return esUser;
    }

    public void setEsUser(String esUser) {
        this.esUser = esUser;
    }

    public String getEsPass() {
        return esPass;
    }

    public void setEsPass(String esPass) {
        this.esPass = esPass;
    }

    public boolean isFolder() {
        return isFolder;
    }

    public void setFolder(boolean folder) {
        isFolder = folder;
    }

    public String getPackageType() {
        return packageType;
    }

    public void setPackageType(String packageType) {
        this.packageType = packageType;
    }

    public String getBuild() {
        return build;
    }

    public void setBuild(String build) {
        this.build = build;
    }

    public String getBuildVersion() {
        return buildVersion;
    }

    public void setBuildVersion(String buildVersion) {
        this.buildVersion = buildVersion;
    }

}
