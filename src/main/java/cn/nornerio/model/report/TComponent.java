/*
 * Holds the data gathered about one third-party package as a mutable bean: coordinates, version
 * and hash, vulnerability and licensing data, registry metadata and the package's place in a
 * dependency tree. Apart from plain accessors, three methods adjust state in place.
 * setPkgByExtension derives the package-manager label from the file extension.
 * updateNullProperties2blank blanks four identity fields, and exchangeValue swaps the label with
 * the ecosystem for linux packages. setPkgByExtension can overwrite a label that exchangeValue
 * produced, so calling it afterwards can undo the swap for jar, js, py or php extensions.
 */
package cn.nornerio.model.report;

import cn.nornerio.annotation.FieldAdapter;
import cn.nornerio.common.dependency.DepExtDetail;
import cn.nornerio.model.cli.Utils;

import com.google.common.collect.Lists;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class TComponent {
	private int id;
	/**
	 * Kept apart from vulns, and nothing in this class keeps it equal to that list's size.
	 */
	private int vulnNum;
	/**
	 * Starts as an empty, non-null list, so callers can add to it without a null check unless
	 * setVulns later stores null.
	 */
	private List<String> vulns = new ArrayList<>();
	private String version;
	private String hash;
	/**
	 * Carries a FieldAdapter annotation with an alternate name; renaming the Java field leaves
	 * that annotated name unchanged.
	 */
	@FieldAdapter(value = "groupId")
	private String groupName;
	@FieldAdapter(value = "artifactId")
	private String artifactName;
	/**
	 * Boxed, so an unknown release date stays null, while latestReleaseDate below is primitive and
	 * defaults to 0.
	 */
	private Long releaseDate;
	private long latestReleaseDate;
	private String latestVersion;
	private int versionsBehind;
	private Timestamp dateProfiled;
	private String grade;
	private int flag;
	private int checkFlag;
	private String gradeDesc;
	private String gradeSimple;
	/**
	 * Written by the seven-argument constructor, by setPkgByExtension and by exchangeValue, so its
	 * final value depends on which of these ran last.
	 */
	@FieldAdapter(value = "language")
	private String jarInfoAddFrom;
	private String description;
	private int gavSameHashDifferent;
	private int downloadFlag;
	private int pomFlag;
	private int groupFlag;
	private int artifactFlag;
	private int cveFlag;
	/**
	 * The accessors are named isHavePom and setHavePom, so bean tools see the property as havePom
	 * rather than isHavePom.
	 */
	private boolean isHavePom;
	private Timestamp createTime;
	private int jarCveFlag;
	private String extension;
	private String licenseId;
	private int pvFlag;
	private String copyright;
	private Timestamp updateTime;
	private int licenseSource;
	private String pkgType;
	private String organization;
	private String homePage;
	private String scmConnection;
	private String scmTag;
	private String nameVersionHash;
	private String licenseStr;
	private String integrity;
	private String npmSignature;
	private String isPrivate;
	private int unpackedSize;
	private int fileCount;
	private String fileName;
	/**
	 * Boxed Integer, so an unset value is null rather than 0; unboxing it into an int before a
	 * value is set throws.
	 */
	private Integer isComponent;
	private Integer privatePublicStatus;
	private String componentName;
	private String depRankDetail;
	private String filePath;
	private String newestVersion;
	private String latelyVersion;
	private String uuid;
	/**
	 * Exchanged with jarInfoAddFrom by exchangeValue when the label is linux.
	 */
	private String ecosystem;
	private String depRank;
	private String depth;
	private String scope;
	private String source;
	private String path;
	private boolean packageSelfed;
	/**
	 * Initialised to an empty Guava ArrayList so it is non-null and mutable from construction.
	 */
	private List<DepExtDetail> depAll= Lists.newArrayList();
	private String decVersion;

	/**
	 * Each extension test compares a literal against the field, so a null extension matches
	 * nothing and leaves jarInfoAddFrom as it was, as does any unlisted extension.
	 */
	public void setPkgByExtension(){
		// Only this test ignores case: "JAR" maps to MAVEN, but "JS", "PY" or "PHP" in capitals
		// match nothing.
		if ("jar".equalsIgnoreCase(extension)){
			setJarInfoAddFrom("MAVEN");
		}
		if ("js".equals(extension)){
			setJarInfoAddFrom("NPM");
		}
		if ("py".equals(extension)){
			setJarInfoAddFrom("PIP");
		}
		if ("php".equals(extension)){
			setJarInfoAddFrom("COMPOSER");
		}
	}

	public String getComponentName() {
		return componentName;
	}

	public void setComponentName(String componentName) {
		this.componentName = componentName;
	}

	public Integer getIsComponent() {
		return isComponent;
	}

	public void setIsComponent(Integer isComponent) {
		this.isComponent = isComponent;
	}

	public Integer getPrivatePublicStatus() {
		return privatePublicStatus;
	}

	public void setPrivatePublicStatus(Integer privatePublicStatus) {
		this.privatePublicStatus = privatePublicStatus;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getNameVersionHash() {
		return nameVersionHash;
	}

	public void setNameVersionHash(String nameVersionHash) {
		this.nameVersionHash = nameVersionHash;
	}


	public String getLicenseStr() {
		return licenseStr;
	}

	public void setLicenseStr(String licenseStr) {
		this.licenseStr = licenseStr;
	}

	public String getIntegrity() {
		return integrity;
	}

	public void setIntegrity(String integrity) {
		this.integrity = integrity;
	}

	public String getNpmSignature() {
		return npmSignature;
	}

	public void setNpmSignature(String npmSignature) {
		this.npmSignature = npmSignature;
	}

	public String getIsPrivate() {
		return isPrivate;
	}

	public void setIsPrivate(String isPrivate) {
		this.isPrivate = isPrivate;
	}

	public int getUnpackedSize() {
		return unpackedSize;
	}

	public void setUnpackedSize(int unpackedSize) {
		this.unpackedSize = unpackedSize;
	}

	public int getFileCount() {
		return fileCount;
	}

	public void setFileCount(int fileCount) {
		this.fileCount = fileCount;
	}

	public String getOrganization() {
		return organization;
	}

	public void setOrganization(String organization) {
		this.organization = organization;
	}

	public String getHomePage() {
		return homePage;
	}

	public void setHomePage(String homePage) {
		this.homePage = homePage;
	}

	public String getScmConnection() {
		return scmConnection;
	}

	public void setScmConnection(String scmConnection) {
		this.scmConnection = scmConnection;
	}

	public String getScmTag() {
		return scmTag;
	}

	public void setScmTag(String scmTag) {
		this.scmTag = scmTag;
	}

	public TComponent() {
	}

	/**
	 * Sets only these seven fields; every other field keeps its default (null, 0, false, or the
	 * empty lists declared above).
	 */
	public TComponent(String version, String hash, String groupName, String artifactName, String latestVersion, String extension, String jarInfoAddFrom) {
		this.version = version;
		this.hash = hash;
		this.groupName = groupName;
		this.artifactName = artifactName;
		this.latestVersion = latestVersion;
		this.extension = extension;
		this.jarInfoAddFrom = jarInfoAddFrom;
	}

	/**
	 * Only group, artifact, version and hash are blanked; latestVersion, extension and every other
	 * nullable field can still be null afterwards.
	 */
	public void updateNullProperties2blank() {
		if (null == groupName)
			groupName = "";
		if (null == artifactName)
			artifactName = "";
		if (null == version)
			version = "";
		if (null == hash)
			hash = "";
	}

	// For linux packages, swap jarInfoAddFrom and ecosystem, lower-casing both
	public void exchangeValue(){
		// Runs only when the label matches linux in any case, so jarInfoAddFrom is non-null inside
		// this block.
		if ("linux".equalsIgnoreCase(jarInfoAddFrom)){
			// The old ecosystem is held first because the next line overwrites it. For example,
			// label "LINUX" with ecosystem "Debian" ends as ecosystem "linux" and label "debian".
			String hold=ecosystem;
			// Because the block only runs for a non-null label, this branch always lower-cases it,
			// whatever case it arrived in.
			ecosystem=Utils.isNotEmpty(jarInfoAddFrom)?jarInfoAddFrom.toLowerCase():jarInfoAddFrom;
			// A non-empty held ecosystem is lower-cased; otherwise the held value carries over to
			// the label as is.
			jarInfoAddFrom=Utils.isNotEmpty(hold)?hold.toLowerCase():hold;
		}
	}


	public String getPkgType() {
		return pkgType;
	}

	public void setPkgType(String pkgType) {
		this.pkgType = pkgType;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getArtifactName() {
		return artifactName;
	}

	public void setArtifactName(String artifactName) {
		this.artifactName = artifactName;
	}

	/**
	 * May return null, unlike getLatestReleaseDate, which returns 0 when unset.
	 */
	public Long getReleaseDate() {
		return releaseDate;
	}

	public void setReleaseDate(Long releaseDate) {
		this.releaseDate = releaseDate;
	}

	public long getLatestReleaseDate() {
		return latestReleaseDate;
	}

	public void setLatestReleaseDate(long latestReleaseDate) {
		this.latestReleaseDate = latestReleaseDate;
	}

	public String getLatestVersion() {
		return latestVersion;
	}

	public void setLatestVersion(String latestVersion) {
		this.latestVersion = latestVersion;
	}

	public int getVersionsBehind() {
		return versionsBehind;
	}

	public void setVersionsBehind(int versionsBehind) {
		this.versionsBehind = versionsBehind;
	}

	public Timestamp getDateProfiled() {
		return dateProfiled;
	}

	public void setDateProfiled(Timestamp dateProfiled) {
		this.dateProfiled = dateProfiled;
	}

	public String getGrade() {
		return grade;
	}

	public void setGrade(String grade) {
		this.grade = grade;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public int getCheckFlag() {
		return checkFlag;
	}

	public void setCheckFlag(int checkFlag) {
		this.checkFlag = checkFlag;
	}

	public String getGradeDesc() {
		return gradeDesc;
	}

	public void setGradeDesc(String gradeDesc) {
		this.gradeDesc = gradeDesc;
	}

	public String getGradeSimple() {
		return gradeSimple;
	}

	public void setGradeSimple(String gradeSimple) {
		this.gradeSimple = gradeSimple;
	}

	public String getJarInfoAddFrom() {
		return jarInfoAddFrom;
	}

	public void setJarInfoAddFrom(String jarInfoAddFrom) {
		this.jarInfoAddFrom = jarInfoAddFrom;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getGavSameHashDifferent() {
		return gavSameHashDifferent;
	}

	public void setGavSameHashDifferent(int gavSameHashDifferent) {
		this.gavSameHashDifferent = gavSameHashDifferent;
	}

	public int getDownloadFlag() {
		return downloadFlag;
	}

	public void setDownloadFlag(int downloadFlag) {
		this.downloadFlag = downloadFlag;
	}

	public int getPomFlag() {
		return pomFlag;
	}

	public void setPomFlag(int pomFlag) {
		this.pomFlag = pomFlag;
	}

	public int getGroupFlag() {
		return groupFlag;
	}

	public void setGroupFlag(int groupFlag) {
		this.groupFlag = groupFlag;
	}

	public int getArtifactFlag() {
		return artifactFlag;
	}

	public void setArtifactFlag(int artifactFlag) {
		this.artifactFlag = artifactFlag;
	}

	public int getCveFlag() {
		return cveFlag;
	}

	public void setCveFlag(int cveFlag) {
		this.cveFlag = cveFlag;
	}

	/**
	 * Reads the isHavePom field, whose accessor pair uses the havePom property name.
	 */
	public boolean isHavePom() {
		return isHavePom;
	}

	public void setHavePom(boolean havePom) {
		isHavePom = havePom;
	}

	/**
	 * Timestamp is mutable and the same object is returned, so changing it changes this
	 * component's value too.
	 */
	public Timestamp getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}

	public int getJarCveFlag() {
		return jarCveFlag;
	}

	public void setJarCveFlag(int jarCveFlag) {
		this.jarCveFlag = jarCveFlag;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public String getLicenseId() {
		return licenseId;
	}

	public void setLicenseId(String licenseId) {
		this.licenseId = licenseId;
	}

	public int getPvFlag() {
		return pvFlag;
	}

	public void setPvFlag(int pvFlag) {
		this.pvFlag = pvFlag;
	}

	public String getCopyright() {
		return copyright;
	}

	public void setCopyright(String copyright) {
		this.copyright = copyright;
	}

	/**
	 * Returns the stored Timestamp object itself, the same as getCreateTime.
	 */
	public Timestamp getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Timestamp updateTime) {
		this.updateTime = updateTime;
	}

	public int getVulnNum() {
		return vulnNum;
	}

	public void setVulnNum(int vulnNum) {
		this.vulnNum = vulnNum;
	}

	/**
	 * Returns the stored list itself, not a copy, so changes a caller makes to it show up in this
	 * component.
	 */
	public List<String> getVulns() {
		return vulns;
	}

	/**
	 * Stores the given reference as is, so passing null replaces the non-null default and later
	 * getVulns calls return null.
	 */
	public void setVulns(List<String> vulns) {
		this.vulns = vulns;
	}

	public int getLicenseSource() {
		return licenseSource;
	}

	public void setLicenseSource(int licenseSource) {
		this.licenseSource = licenseSource;
	}

	public String getDepRank() {
		return depRank;
	}

	public void setDepRank(String depRank) {
		this.depRank = depRank;
	}

	public String getDepRankDetail() {
		return depRankDetail;
	}

	public void setDepRankDetail(String depRankDetail) {
		this.depRankDetail = depRankDetail;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getNewestVersion() {
		return newestVersion;
	}

	public void setNewestVersion(String newestVersion) {
		this.newestVersion = newestVersion;
	}

	public String getLatelyVersion() {
		return latelyVersion;
	}

	public void setLatelyVersion(String latelyVersion) {
		this.latelyVersion = latelyVersion;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getEcosystem() {
		return ecosystem;
	}

	/**
	 * Setting this before exchangeValue decides what the label becomes for linux packages, and
	 * exchangeValue later replaces it with the lower-cased label.
	 */
	public void setEcosystem(String ecosystem) {
		this.ecosystem = ecosystem;
	}

	public String getDepth() {
		return depth;
	}

	public void setDepth(String depth) {
		this.depth = depth;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * Returns the stored list itself, so callers can add dependency details to it directly.
	 */
	public List<DepExtDetail> getDepAll() {
		return depAll;
	}

	/**
	 * Replaces the list wholesale; passing null removes the non-null default that the field
	 * declaration gives.
	 */
	public void setDepAll(List<DepExtDetail> depAll) {
		this.depAll = depAll;
	}

	public String getDecVersion() {
		return decVersion;
	}

	public void setDecVersion(String decVersion) {
		this.decVersion = decVersion;
	}

	/**
	 * Plain flag; false until a caller sets it, since nothing in this class writes it otherwise.
	 */
	public boolean isPackageSelfed() {
		return packageSelfed;
	}

	public void setPackageSelfed(boolean packageSelfed) {
		this.packageSelfed = packageSelfed;
	}

}
