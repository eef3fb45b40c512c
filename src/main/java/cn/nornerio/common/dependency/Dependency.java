/*
 * Models one scanned item: either a real file, built from a File with its digests computed, or a
 * component parsed from a dependency file, built from ecosystem, paths, name and version. Later
 * steps attach details, identifiers, vulnerabilities, evidence, related dependencies and project
 * names through synchronized add methods, so several threads can add to the same object. Every
 * collection starts empty and its setter turns null into an empty collection, so readers never
 * need a null check. setDepExtDetail uses private line helpers to locate a declaration in file
 * text. Nested classes hold evidence entries and rebuild identifiers from fastjson input.
 */
package cn.nornerio.common.dependency;

import cn.nornerio.codecheck.utils.DependencyFileProcessor;
import cn.nornerio.common.data.nexus.MavenArtifact;
import cn.nornerio.common.dependency.naming.GenericIdentifier;
import cn.nornerio.common.dependency.naming.Identifier;
import cn.nornerio.common.dependency.naming.PackageURL;
import cn.nornerio.common.dependency.naming.PurlIdentifier;
import cn.nornerio.common.utils.Checksum;
import cn.nornerio.common.utils.Utils;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;
import com.github.packageurl.MalformedPackageURLException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 依赖（组件）对象：一个被扫描的文件，或从依赖文件中解析出的一个组件。
 * 相等性看生态、路径、文件名、名称、版本及sha1，不看明细、标识符等集合。
 */
@Getter
@Setter
public class Dependency implements Serializable {

    private static final long serialVersionUID = 7388854637023297752L;

    private static final Logger LOGGER = LoggerFactory.getLogger(Dependency.class);

    /**
     * 文件实际所在路径
     */
    private String actualFilePath;

    /**
     * 展示用的文件路径
     */
    private String filePath;

    /**
     * 文件名
     */
    private String fileName;

    /**
     * 展示用的文件名，为空时取文件名
     */
    private String displayFileName;

    /**
     * 包路径
     */
    private String packagePath;

    /**
     * 特征文件所在的临时目录
     */
    private String tmpPath;

    /**
     * 原始文件路径
     */
    private String oriFilePath;

    /**
     * 启用检测的语言
     */
    private String enableLanguage;

    /**
     * 禁用检测的语言
     */
    private String disableLanguage;

    /**
     * 是否为虚拟依赖（没有对应的实际文件）
     */
    private boolean virtual;

    /**
     * 是否为组件（源码文件为 false）
     */
    private boolean component;

    /**
     * 是否需要继续分析
     */
    private boolean needAnalyze = true;

    /**
     * 相似标记，1 表示按名称近似匹配得到
     */
    private int similar;

    /**
     * Set only by determineHashes. It is part of equals and hashCode, unlike md5sum and sha256sum.
     */
    private String sha1sum;

    private String md5sum;

    private String sha256sum;

    /**
     * 组件名称
     */
    private String name;

    /**
     * 组件版本
     */
    private String version;

    /**
     * 组件生态，如 Java、pip、npm
     */
    private String ecosystem;

    /**
     * 依赖深度
     */
    private String depth;

    /**
     * 依赖关系，如 直接依赖/间接依赖
     */
    private String depRank;

    /**
     * 依赖关系明细
     */
    private String depRankDetail;

    /**
     * 文件内容
     */
    private String content;

    /**
     * python 文件中的 import
     */
    private Set<String> pythonImportSet;

    /**
     * 依赖明细，不为 null
     */
    private List<DepExtDetail> depAll = new ArrayList<>();

    /**
     * 关联依赖（内容相同或同一组件的其他位置），不为 null
     */
    private Set<Dependency> relatedDependencies = new HashSet<>();

    /**
     * 所属项目，不为 null
     */
    private Set<String> projectReferences = new HashSet<>();

    /**
     * 对应的 maven 构件，不为 null
     */
    private List<MavenArtifact> mavenArtifactList = new ArrayList<>();

    /**
     * 从 jar 内 pom 读取的 maven 构件
     */
    private MavenArtifact extractPomMavenArtifact;

    /**
     * 软件标识符，如 purl，不为 null
     */
    private Set<Identifier> softwareIdentifiers = new HashSet<>();

    /**
     * 漏洞，不为 null
     */
    private Set<Vulnerability> vulnerabilities = new HashSet<>();

    /**
     * 证据，不为 null
     */
    private Set<Evidence> evidence = new HashSet<>();

    public Dependency() {
    }

    /**
     * 以实际文件创建依赖，并计算文件的 sha1、md5、sha256
     *
     * @param file 文件
     */
    public Dependency(File file) {
        // Delegates with isVirtual false, so digests are computed whenever the file is a regular
        // file.
        this(file, false);
    }

    /**
     * 以实际文件创建依赖；虚拟依赖不计算文件摘要
     *
     * @param file      文件
     * @param isVirtual 是否为虚拟依赖
     */
    public Dependency(File file, boolean isVirtual) {
        // filePath and packagePath both start as the absolute path and can diverge later through
        // their setters.
        this.actualFilePath = file.getAbsolutePath();
        this.filePath = this.actualFilePath;
        this.fileName = file.getName();
        this.packagePath = this.actualFilePath;
        this.virtual = isVirtual;
        // Directories, missing paths and virtual dependencies get no digests, leaving sha1sum
        // null; that null still takes part in equals.
        if (!isVirtual && file.isFile()) {
            determineHashes(file);
        }
    }

    /**
     * 创建由依赖文件解析出的组件
     *
     * @param ecosystem      生态
     * @param actualFilePath 实际文件路径
     * @param filePath       展示用的文件路径
     * @param fileName       文件名
     * @param name           组件名称
     * @param version        组件版本
     * @param component      是否为组件
     */
    public Dependency(String ecosystem, String actualFilePath, String filePath, String fileName, String name,
                      String version, boolean component) {
        // No digests are computed and packagePath stays null, which equals also compares.
        this.ecosystem = ecosystem;
        this.actualFilePath = actualFilePath;
        this.filePath = filePath;
        this.fileName = fileName;
        this.name = name;
        this.version = version;
        this.component = component;
    }

    /**
     * Reads the file three times: once inside Checksum for SHA-1, then once per stream for MD5 and
     * SHA-256, each stream closed by try-with-resources. Any IOException or
     * NoSuchAlgorithmException stops the remaining steps and only logs a warning, so construction
     * still succeeds. For example, if the MD5 read fails, sha1sum is set but md5sum and sha256sum
     * stay null.
     */
    private void determineHashes(File file) {
        try {
            this.sha1sum = Checksum.getSHA1Checksum(file);
            try (InputStream in = Files.newInputStream(file.toPath())) {
                this.md5sum = DigestUtils.md5Hex(in);
            }
            try (InputStream in = Files.newInputStream(file.toPath())) {
                this.sha256sum = DigestUtils.sha256Hex(in);
            }
        } catch (IOException | NoSuchAlgorithmException e) {
            LOGGER.warn("计算文件{}的摘要失败：{}", file.getAbsolutePath(), e.getMessage());
        }
    }

    /**
     * @return 实际文件，实际路径为空时返回 null
     */
    @JSONField(serialize = false)
    public File getActualFile() {
        // Excluded from JSON output, and a new File object is created on every call.
        return actualFilePath == null ? null : new File(actualFilePath);
    }

    /**
     * @return 展示用的文件名，未设置时为文件名
     */
    public String getDisplayFileName() {
        // Also the label used in the self-link warning of addRelatedDependency.
        return displayFileName == null ? fileName : displayFileName;
    }

    /**
     * @return "名称:版本"；无版本时为名称，无名称时为 null
     */
    @JSONField(serialize = false)
    public String getDisplayName() {
        // Emptiness is judged by Utils.isEmpty. Excluded from JSON output. Example: name a with
        // version 1.0 gives a:1.0, and with an empty version just a.
        if (Utils.isEmpty(name)) {
            return null;
        }
        return Utils.isEmpty(version) ? name : name + ":" + version;
    }

    /**
     * @return 特征文件写入本机时使用的临时目录
     */
    public String offlineFileTmpDir() {
        // Conversion of tmpPath is left entirely to DependencyFileProcessor.toLocalPath.
        return DependencyFileProcessor.toLocalPath(tmpPath);
    }

    public void setDepAll(List<DepExtDetail> depAll) {
        // Null becomes a fresh list; a given list is stored by reference, not copied. The other
        // collection setters below follow the same rule.
        this.depAll = depAll == null ? new ArrayList<>() : depAll;
    }

    public void setRelatedDependencies(Set<Dependency> relatedDependencies) {
        this.relatedDependencies = relatedDependencies == null ? new HashSet<>() : relatedDependencies;
    }

    public void setProjectReferences(Set<String> projectReferences) {
        this.projectReferences = projectReferences == null ? new HashSet<>() : projectReferences;
    }

    public void setMavenArtifactList(List<MavenArtifact> mavenArtifactList) {
        this.mavenArtifactList = mavenArtifactList == null ? new ArrayList<>() : mavenArtifactList;
    }

    /**
     * The element type is only Identifier, so a custom deserializer picks the concrete class from
     * each JSON entry's value.
     */
    @JSONField(deserializeUsing = IdentifierSetDeserializer.class)
    public void setSoftwareIdentifiers(Set<Identifier> softwareIdentifiers) {
        this.softwareIdentifiers = softwareIdentifiers == null ? new HashSet<>() : softwareIdentifiers;
    }

    public void setVulnerabilities(Set<Vulnerability> vulnerabilities) {
        this.vulnerabilities = vulnerabilities == null ? new HashSet<>() : vulnerabilities;
    }

    public void setEvidence(Set<Evidence> evidence) {
        this.evidence = evidence == null ? new HashSet<>() : evidence;
    }

    /**
     * 添加一条依赖明细，并在内容中查找声明所在行
     *
     * @param depRank       依赖关系
     * @param depth         依赖深度
     * @param scope         作用域
     * @param type          明细类型，file 或 binary
     * @param path          声明位置
     * @param oriPath       声明所在的原始文件路径
     * @param content       声明所在文件的内容
     * @param searchText    声明的查找文本
     * @param tag           声明所在区块的标记，从该标记所在行开始查找
     * @param packageSelfed 是否为包自带的依赖
     */
    public synchronized void setDepExtDetail(String depRank, String depth, String scope, String type, String path,
                                             String oriPath, String content, String searchText, String tag,
                                             boolean packageSelfed) {
        // The detail is built first, then evidence and tag are recorded and the declaration line
        // is looked up in content. The method is synchronized because depAll is a plain ArrayList
        // shared by concurrent callers.
        DepExtDetail detail = new DepExtDetail(depRank, depth, scope, type, path, oriPath, packageSelfed);
        detail.setEvidence(searchText);
        detail.setTag(tag);
        detail.setLineNum(findDeclarationLine(content, searchText, tag));
        depAll.add(detail);
    }

    /**
     * 添加一条不带内容的依赖明细，原始路径与声明位置相同
     *
     * @param depRank       依赖关系
     * @param depth         依赖深度
     * @param scope         作用域
     * @param type          明细类型，file 或 binary
     * @param path          声明位置
     * @param packageSelfed 是否为包自带的依赖
     */
    public synchronized void setDepExtDetail(String depRank, String depth, String scope, String type, String path,
                                             boolean packageSelfed) {
        // No line search happens here: lineNum stays 0, evidence and tag stay null, and oriPath is
        // set to path.
        depAll.add(new DepExtDetail(depRank, depth, scope, type, path, path, packageSelfed));
    }

    /**
     * 查找文本在内容中第一次出现的行号
     *
     * @param path    文件路径，内容为空时读取该文件
     * @param content 文件内容
     * @param search  查找文本
     * @return 从1开始的行号，未找到时为0
     */
    public static int getLineIndex(String path, String content, String search) {
        // An empty search returns 0 instead of matching the first line; an empty content falls
        // back to reading the file at path.
        String[] lines = splitLines(path, content);
        if (lines == null || Utils.isEmpty(search)) {
            return 0;
        }
        return indexOf(lines, search, 0);
    }

    /**
     * 从文件末尾向前查找文本最后一次出现的行号，如 pom 中 dependencyManagement 之后的实际声明
     *
     * @param path    文件路径，内容为空时读取该文件
     * @param content 文件内容
     * @param search  查找文本
     * @return 从1开始的行号，未找到时为0
     */
    public static int getLineIndexReverseSearch(String path, String content, String search) {
        String[] lines = splitLines(path, content);
        if (lines == null || Utils.isEmpty(search)) {
            return 0;
        }
        for (int i = lines.length - 1; i >= 0; i--) {
            if (lines[i].contains(search)) {
                return i + 1;
            }
        }
        return 0;
    }

    private static String[] splitLines(String path, String content) {
        String text = content;
        // The file is read only when content is empty and path names an existing regular file.
        if (Utils.isEmpty(text) && Utils.isNotEmpty(path) && new File(path).isFile()) {
            text = Utils.getFileContent(new File(path));
        }
        if (Utils.isEmpty(text)) {
            return null;
        }
        // Splits on CRLF, CR or LF alike. The -1 limit keeps trailing empty lines, so the array
        // length matches the file's line count.
        return text.split("\\r\\n|\\r|\\n", -1);
    }

    /**
     * from is a zero-based index, while the result is one-based, with 0 meaning not found.
     */
    private static int indexOf(String[] lines, String search, int from) {
        for (int i = from; i < lines.length; i++) {
            if (lines[i].contains(search)) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * 先定位区块标记所在行，从该行起查找声明；区块中找不到时在全文中查找
     */
    private static int findDeclarationLine(String content, String searchText, String tag) {
        if (Utils.isEmpty(content) || Utils.isEmpty(searchText)) {
            return 0;
        }
        String[] lines = content.split("\\r\\n|\\r|\\n", -1);
        if (Utils.isNotEmpty(tag)) {
            int tagLine = indexOf(lines, tag, 0);
            if (tagLine > 0) {
                int line = indexOf(lines, searchText, tagLine - 1);
                if (line > 0) {
                    return line;
                }
            }
        }
        // Reached when tag is empty or not found, or when the text appears only before the tag;
        // the first match anywhere is then used.
        return indexOf(lines, searchText, 0);
    }

    /**
     * 添加关联依赖，不能关联自身
     *
     * @param dependency 关联依赖
     */
    public synchronized void addRelatedDependency(Dependency dependency) {
        // Checks reference identity only; a self-link is refused with a warning and the set is
        // left unchanged.
        if (this == dependency) {
            LOGGER.warn("不能将依赖{}关联到自身", getDisplayFileName());
            return;
        }
        relatedDependencies.add(dependency);
    }

    public synchronized void addProjectReference(String projectReference) {
        projectReferences.add(projectReference);
    }

    public synchronized void addAllProjectReferences(Set<String> references) {
        // references must not be null, since HashSet.addAll rejects a null collection.
        projectReferences.addAll(references);
    }

    public synchronized void addSoftwareIdentifier(Identifier identifier) {
        softwareIdentifiers.add(identifier);
    }

    public synchronized void addSoftwareIdentifiers(Set<? extends Identifier> identifiers) {
        softwareIdentifiers.addAll(identifiers);
    }

    public synchronized void addVulnerability(Vulnerability vulnerability) {
        vulnerabilities.add(vulnerability);
    }

    public synchronized void addVulnerabilities(Collection<Vulnerability> vulns) {
        vulnerabilities.addAll(vulns);
    }

    /**
     * 添加一条证据
     *
     * @param type       证据类型
     * @param source     证据来源
     * @param name       证据名称
     * @param value      证据值
     * @param confidence 置信度
     */
    public synchronized void addEvidence(EvidenceType type, String source, String name, String value,
                                         Confidence confidence) {
        // Evidence has Lombok value equality, so adding an entry equal in all five fields leaves
        // the set unchanged.
        evidence.add(new Evidence(type, source, name, value, confidence));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Compares classes with getClass, so a subclass instance never equals a plain Dependency,
        // unlike the instanceof checks in GradleNode and MavenArtifact.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final Dependency other = (Dependency) obj;
        // Compares eight scalar fields, packagePath among them. Collection fields are left out, so
        // adding details or vulnerabilities does not change the hash of a Dependency already held
        // in another's relatedDependencies.
        return Objects.equals(ecosystem, other.ecosystem)
                && Objects.equals(actualFilePath, other.actualFilePath)
                && Objects.equals(filePath, other.filePath)
                && Objects.equals(fileName, other.fileName)
                && Objects.equals(packagePath, other.packagePath)
                && Objects.equals(name, other.name)
                && Objects.equals(version, other.version)
                && Objects.equals(sha1sum, other.sha1sum);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ecosystem, actualFilePath, filePath, fileName, packagePath, name, version, sha1sum);
    }

    @Override
    public String toString() {
        return "Dependency{fileName='" + fileName + "', actualFilePath='" + actualFilePath
                + "', filePath='" + filePath + "', name='" + name + "', version='" + version + "'}";
    }

    /**
     * 组件证据
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Evidence implements Serializable {

        private static final long serialVersionUID = -6150218403245113407L;

        private EvidenceType type;

        private String source;

        private String name;

        private String value;

        private Confidence confidence;
    }

    /**
     * fastjson 反序列化软件标识符：value 为 purl 时还原为 PurlIdentifier，否则为 GenericIdentifier
     */
    public static class IdentifierSetDeserializer implements ObjectDeserializer {

        @Override
        @SuppressWarnings("unchecked")
        public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
            // Parses the whole JSON value at once; anything other than an array yields null
            // instead of a partial set.
            Object raw = parser.parse(fieldName);
            if (!(raw instanceof Collection)) {
                return null;
            }
            Set<Identifier> identifiers = new HashSet<>();
            for (Object item : (Collection<?>) raw) {
                // Elements that are not JSON objects, such as bare strings, are skipped without
                // notice.
                if (item instanceof JSONObject) {
                    identifiers.add(toIdentifier((JSONObject) item));
                }
            }
            return (T) identifiers;
        }

        private static Identifier toIdentifier(JSONObject json) {
            String value = json.getString("value");
            String url = json.getString("url");
            // A missing confidence defaults to HIGHEST.
            Confidence confidence = json.getObject("confidence", Confidence.class);
            if (confidence == null) {
                confidence = Confidence.HIGHEST;
            }
            Identifier identifier = null;
            if (value != null && value.startsWith("pkg:")) {
                try {
                    identifier = new PurlIdentifier(new PackageURL(value), confidence);
                    identifier.setUrl(url);
                } catch (MalformedPackageURLException e) {
                    LOGGER.debug("无法解析purl {}，原因：{}", value, e.getMessage());
                }
            }
            if (identifier == null) {
                identifier = new GenericIdentifier(value, url, confidence);
            }
            // notes is applied to whichever identifier was built.
            identifier.setNotes(json.getString("notes"));
            return identifier;
        }

        @Override
        public int getFastMatchToken() {
            // Tells fastjson that this deserializer expects the field's value to start with an
            // array bracket.
            return JSONToken.LBRACKET;
        }
    }
}
