/*
 * Analyzes package-lock.json files against a RetireJS vulnerability repository loaded from a
 * classpath resource. The intended call order is `initialize`, then `prepareFileTypeAnalyzer`,
 * then `analyzeDependency`. `initialize` reads the content filter patterns that `accept` uses to
 * skip files. `prepareFileTypeAnalyzer` loads the repository and reflectively pulls its library
 * list into `jsLibraries`. `analyzeDependency` matches the dependency's display name against those
 * libraries and fills in name, version, identifiers and evidence. It then adds every vulnerability
 * whose atOrAbove/below range contains the version, or optionally removes dependencies with no
 * matching library.
 */
package cn.nornerio.codecheck.analyzer.sub;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.codecheck.analyzer.AbstractFileTypeAnalyzer;
import cn.nornerio.codecheck.analyzer.AnalysisPhase;
import cn.nornerio.codecheck.exception.AnalysisException;
import cn.nornerio.codecheck.exception.CpeDataException;
import cn.nornerio.codecheck.exception.InitException;
import cn.nornerio.codecheck.utils.FileContentMatcher;
import cn.nornerio.codecheck.utils.FileFilterBuilder;
import cn.nornerio.common.dependency.Confidence;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.dependency.EvidenceType;
import cn.nornerio.common.dependency.Vulnerability;
import cn.nornerio.common.dependency.naming.GenericIdentifier;
import cn.nornerio.common.dependency.naming.PackageURL;
import cn.nornerio.common.dependency.naming.PackageURLBuilder;
import cn.nornerio.common.dependency.naming.PurlIdentifier;
import cn.nornerio.common.utils.Utils;
import cn.nornerio.common.vo.Settings;

import com.github.packageurl.MalformedPackageURLException;
import com.google.common.collect.Lists;
import com.h3xstream.retirejs.repo.JsLibrary;
import com.h3xstream.retirejs.repo.JsLibraryResult;
import com.h3xstream.retirejs.repo.JsVulnerability;
import com.h3xstream.retirejs.repo.ScannerFacade;
import com.h3xstream.retirejs.repo.VulnerabilitiesRepository;
import com.h3xstream.retirejs.repo.VulnerabilitiesRepositoryLoader;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.concurrent.ThreadSafe;

import lombok.SneakyThrows;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * js依赖分析器。
 */
@ThreadSafe
public class RetireNpmAnalyzer extends AbstractFileTypeAnalyzer {


    /**
     * the logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(RetireNpmAnalyzer.class);

    /**
     * The analysis phase for this analyzer.
     */
    private static final AnalysisPhase analysisPhase = AnalysisPhase.FINDING_ANALYSIS;
    /**
     * The file filter used to determine which files this analyzer supports.
     */
    private static final FileFilter lockFileFilter = new FileFilterBuilder().addNames("package-lock.json").build();

    /**
     * The Vulnerabilities repository that holds the vulnerabilities of known software.
     */
    private VulnerabilitiesRepository vulnerabilitiesRepository ;
    /**
     * Library list read by reflection from the repository's field named jsLibrares. It is set only
     * in prepareFileTypeAnalyzer and stays null if the resource is missing or no field of that
     * name exists.
     */
    private List<JsLibrary> jsLibraries ;


    /**
     * file filter patterns 文件内容过滤
     */
    private String[] filterPatterns = null;
    private boolean active = true;

    /**
     * Returns a FileFilter that accepts files named package-lock.json.
     *
     * @return a FileFilter
     */
    @Override
    public final FileFilter getFileFilter() {
        return lockFileFilter;
    }

    /**
     * 文件内容匹配过滤模式的文件不处理
     * @param file
     * @return
     */
    @Override
    public boolean accept(File file) {
        // Any exception, including one from reading the file's content, makes the file rejected
        // with a warning rather than failing the scan.
        try {
            // 记录检查前的匹配状态，过滤掉的文件不改变该状态
            boolean matchedBefore = this.filesMatched;
            boolean result = super.accept(file);
            //noinspection Duplicates
            if (result && filterPatterns!=null && FileContentMatcher.containsAnyPattern(file, filterPatterns)) {
                // The flag is reset only if nothing had matched before, so an earlier accepted
                // file still counts.
                if (!matchedBefore) {
                    super.setFilesMatched(false);
                }
                return false;
            }
            return result;
        }catch (Exception e) {
            LOGGER.warn(String.format("错误的测试文件 %s", file), e);
            return false;
        }
    }

    /**
     * 初始化分析器，读取文件内容过滤模式。
     *
     * @param settings 引擎的配置
     */
    @Override
    public void initialize(Settings settings) {
        super.initialize(settings);
        if (isEnabled()) {
            // Patterns stay null when the analyzer is disabled, which makes accept skip the
            // content check entirely.
            filterPatterns = settings.getArray("analyzer.retirejs.filters");
        }
    }

    @Override
    @SneakyThrows
    public void prepareFileTypeAnalyzer(Engine engine) {
        try {
            // The repository path comes from settings. If no such classpath resource exists,
            // nothing is loaded and both vulnerabilitiesRepository and jsLibraries stay null.
            if(getClass().getResource(settings.getRetireNpmFile())!=null) {
                try {
                    vulnerabilitiesRepository = new VulnerabilitiesRepositoryLoader().loadFromInputStream(getClass().getResourceAsStream(settings.getRetireNpmFile()));
                    // The library list is taken straight from the repository's declared field
                    // named jsLibrares, made accessible first. The loop stops at the first field
                    // with that name.
                    for(Field f : VulnerabilitiesRepository.class.getDeclaredFields()){
                        if("jsLibrares".equals(f.getName())){
                            f.setAccessible(true);
                            jsLibraries = (List<JsLibrary>)f.get(vulnerabilitiesRepository);
                            break;
                        }
                    }
                } catch (IOException e) {
                    // An IOException while loading is only printed. The analyzer stays enabled,
                    // with whatever state was set before the failure.
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            // Any other failure disables the analyzer before rethrowing, so the engine will not
            // call it with a half-built repository.
            this.setEnabled(false);
            throw new InitException("初始化RetireJS存储库失败-无法创建数据目录", e);
        }
    }

    @Override
    public String getName() {
        return "RetireNpm Analyzer";
    }

    @Override
    public AnalysisPhase getAnalysisPhase() {
        return analysisPhase;
    }

    /**
     *  分析器配置文件中对应的配置key值。
     *
     * @return the key used in the configuration properties to specify if this analyzer should be used.
     */
    @Override
    public final String getAnalyzerEnabledSettingKey() {
        return "analyzer.retirejs.enabled";
    }
    
    /**
     * Splits the name on ":" and compares only the first part with each library name. For example
     * "jquery:1.8.1" looks up "jquery" and records "1.8.1" as the detected version. A name without
     * a colon gives a null version. Every library with an equal name yields its own result, and an
     * empty name returns an empty list.
     */
    private List<JsLibraryResult> findLibraryResults(String libraryName){
    	List<JsLibraryResult> rst = Lists.newArrayList();
    	
    	if(Utils.isEmpty(libraryName)){
    		return rst;
    	}
    	 //只传软件名称，做库软件名称匹配即可。
        String[] nameVersion = libraryName.split(":");
        String componentName = nameVersion[0];
    	if(Utils.isNotEmpty(jsLibraries)){
    		for(JsLibrary jsLibrary : jsLibraries){
    			if(componentName.equals(jsLibrary.getName())){
    				// The library and the dependency's own version are filled in; the other
    				// result fields are passed as null here.
    				JsLibraryResult jsLibraryResult = new JsLibraryResult(jsLibrary, null, nameVersion.length > 1 ? nameVersion[1] : null, null, null);
    				rst.add(jsLibraryResult);
    			}
    		}
    	}
    	
    	return rst;
    }

    /**
     * retirejs依赖扫描
     *
     * @param dependency 待分析的依赖对象
     * @param engine     当前引擎，便于访问其管理上下文数据
     */
    @Override
    @SneakyThrows
    public void analyzeDependency(Dependency dependency, Engine engine) {
        try (FileInputStream in = new FileInputStream(dependency.getActualFile())) {
            IOUtils.toByteArray(in);
            new ScannerFacade(vulnerabilitiesRepository);
            List<JsLibraryResult> jsLibraryResults;
            try {
                //做库软件名称匹配
                jsLibraryResults = findLibraryResults(dependency.getDisplayName());
            } catch (StackOverflowError se) {
                String error=String.format("尝试解析 %s时发生错误要解决此错误，请尝试将Java堆栈大小增加至8mb，并重新运行sca-cn.nornerio.codecheck：%n%n" +
                            "(win) : 设置 JAVA_OPTS=\"-Xss8192k\"%n" +
                            "(*nix): 设置 JAVA_OPTS=\"-Xss8192k\"%n%n", dependency.getDisplayFileName());
                throw new AnalysisException(error, se);
            }
            if (jsLibraryResults.size()>0) {
                for (JsLibraryResult rst : jsLibraryResults) {
                    JsLibrary jsLibrary = rst.getLibrary();
                    // Name and version are overwritten for each result, so when several libraries
                    // share the name, the last one's values remain.
                    dependency.setName(jsLibrary.getName());
                    dependency.setVersion(rst.getDetectedVersion());
                    try {
                        PackageURL packageURL=PackageURLBuilder.aPackageURL().withType("javascript")
                                .withName(jsLibrary.getName())
                                .withVersion(rst.getDetectedVersion()).build();
                        // A purl is added only while the dependency has no identifiers. After the
                        // first result adds one, later results add none here.
                        if (dependency.getSoftwareIdentifiers() == null || dependency.getSoftwareIdentifiers().size() <= 0) {
                            PurlIdentifier purlIdentifier=new PurlIdentifier(packageURL,Confidence.HIGHEST);
                            dependency.addSoftwareIdentifier(purlIdentifier);
                        }
                    }catch (MalformedPackageURLException molformedException){
                        LOGGER.debug("无法为retireJS构建PackageURL，原因：{}",molformedException.getMessage());
                        // If the package URL cannot be built, a plain "javascript:name@version"
                        // identifier is added instead, without the empty-identifier check.
                        GenericIdentifier genericIdentifier=new GenericIdentifier("javascript:"+jsLibrary.getName()+"@"+rst.getDetectedVersion(),Confidence.HIGHEST);
                        dependency.addSoftwareIdentifier(genericIdentifier);
                    }
                    dependency.addEvidence(EvidenceType.VERSION, "file", "version", rst.getDetectedVersion(), Confidence.HIGH);
                    dependency.addEvidence(EvidenceType.PRODUCT, "file", "name", rst.getLibrary().getName(), Confidence.HIGH);
                    dependency.addEvidence(EvidenceType.VENDOR, "file", "name", rst.getLibrary().getName(), Confidence.HIGH);
                    //RetireJS库的所有漏洞
                    List<JsVulnerability> belonging = jsLibrary.getVulnerabilities();
                    List<Vulnerability> cveVulnerabilities = new ArrayList<>();
                    String currentVerison=rst.getDetectedVersion();
                    // A null or empty version, as from a display name without a colon, skips
                    // vulnerability matching while keeping the identifiers and evidence above.
                    if(Utils.isNotEmpty(currentVerison) ){
                        for(JsVulnerability jsVulnerability : belonging){
                            // A vulnerability applies when atOrAbove <= version < below. A missing
                            // bound is not checked, so with neither bound every version matches.
                            // For atOrAbove "1.2.0", below "1.9.0" and version "1.8.1", both
                            // checks pass. Version "1.9.0" fails the second check because equal
                            // versions return false there.
                            boolean vulresult = true;
                            String atOrAbove =jsVulnerability.getAtOrAbove();
                            String below=jsVulnerability.getBelow();
                            if (StringUtils.isNotEmpty(atOrAbove)) {
                                vulresult = isVersionInRange(currentVerison, atOrAbove,true);
                            }
                            if (vulresult && StringUtils.isNotEmpty(below)) {
                                // The arguments are swapped here, so the test reads "below is
                                // higher than the current version", which is strict because
                                // equality is false.
                                vulresult = isVersionInRange(below,currentVerison,false);
                            }
                            if (vulresult) {
                                // When CVE or osvdb ids exist, one Vulnerability is made per id
                                // under those two keys. Identifiers under any other key are not
                                // used in this branch.
                                if(jsVulnerability.getIdentifiers().containsKey("CVE")||jsVulnerability.getIdentifiers().containsKey("osvdb")){
                                    Iterator<Map.Entry<String, List<String>>> iterator = jsVulnerability.getIdentifiers().entrySet().iterator();
                                    while (iterator.hasNext()) {
                                        Map.Entry<String, List<String>> next = iterator.next();
                                        String key=next.getKey();
                                        List<String> ids=next.getValue();
                                        if ("CVE".equals(key)) {
                                            for(String cid:ids){
                                                Vulnerability cve=new Vulnerability();
                                                cve.setName(cid);
                                                cve.setUnscoredSeverity(jsVulnerability.getSeverity());
                                                cve.setSource(Vulnerability.Source.RETIREJS);
                                                for(String info:jsVulnerability.getInfo()){
                                                    cve.addReference("info","info",info);
                                                }
                                                cveVulnerabilities.add(cve);
                                            }
                                        } else if ("osvdb".equals(key)) {
                                            ids.forEach(id->{
                                                Vulnerability osvdb=new Vulnerability();
                                                osvdb.setName(id);
                                                osvdb.setSource(Vulnerability.Source.RETIREJS);
                                                osvdb.setUnscoredSeverity(jsVulnerability.getSeverity());
                                                jsVulnerability.getInfo().forEach(i->osvdb.addReference("info","info",i));
                                                cveVulnerabilities.add(osvdb);
                                            });
                                        }
                                        dependency.addVulnerabilities(cveVulnerabilities);
                                    }
                                }else{
                                    // Without CVE or osvdb ids, one Vulnerability is built from
                                    // all identifier keys, each using only the first id of its
                                    // list.
                                    Iterator<Map.Entry<String, List<String>>> iterator = jsVulnerability.getIdentifiers().entrySet().iterator();
                                    Vulnerability vul=new Vulnerability();
                                    while (iterator.hasNext()) {
                                        Map.Entry<String, List<String>> next = iterator.next();
                                        String key=next.getKey();
                                        List<String> ids=next.getValue();
                                        // issue, bug and pr each overwrite the name, while summary
                                        // sets it only if still unset. The final name therefore
                                        // depends on map iteration order. For a library "jquery"
                                        // with {summary:["XSS"], issue:["123"]} iterated in that
                                        // order, the name ends as "jquery issue: 123" and the
                                        // description is "XSS".
                                        if ("issue".equals(key)) {
                                            vul.setName(rst.getLibrary().getName()+" issue: "+ids.get(0));
                                            vul.addReference(key, key, ids.get(0));
                                        }else if("bug".equals(key)){
                                            vul.setName(rst.getLibrary().getName()+" bug: "+ids.get(0));
                                            vul.addReference(key, key, ids.get(0));
                                        }else if("pr".equals(key)){
                                            vul.setName(rst.getLibrary().getName()+" pr: "+ids.get(0));
                                            vul.addReference(key, key, ids.get(0));
                                        }else if("summary".equals(key)){
                                            if(null==vul.getName()){
                                                vul.setName(ids.get(0));
                                            }
                                            vul.setDescription(ids.get(0));
                                        }else if("release".equals(key)){
                                            vul.addReference(key, key, ids.get(0));
                                        }else if(key != null){
                                            vul.addReference(key, key, ids.get(0));
                                        }
                                    }
                                    // A generic "Vulnerability in <library>" name is used when no
                                    // issue, bug, pr or summary key supplied one.
                                    if(StringUtils.isEmpty(vul.getName())){
                                        vul.setName("Vulnerability in "+rst.getLibrary().getName());
                                    }
                                    vul.setSource(Vulnerability.Source.RETIREJS);
                                    vul.setUnscoredSeverity(jsVulnerability.getSeverity());
                                    for(String info:jsVulnerability.getInfo()){
                                        vul.addReference("info","info",info);
                                    }
                                    dependency.addVulnerability(vul);
                                }
                            }
                        }
                    }
                }
            } else {
                // Dependencies that match no library are dropped from the engine only when this
                // setting is true. It defaults to false.
                if (settings.getBoolean("analyzer.retirejs.filternonvulnerable", false)) {
                    engine.removeDependency(dependency);
                }
            }
        } catch (IOException | CpeDataException e) {
            // I/O errors and CPE data errors are wrapped so callers see a single AnalysisException
            // type.
            throw new AnalysisException(e);
        }
    }

    /**
     * 版本比较
     * @param version  待比较的版本号
     * @param limit   基准版本号
     * @param equality   两者相等时的结果
     * @return version是否高于limit，相等时返回equality
     */
    private static boolean isVersionInRange(String version, String limit,boolean equality){
        // Both versions are parsed to at most three numbers and zero-padded to equal length, then
        // compared part by part from the left. The first differing part decides the result. For
        // example "1.10" against "1.9" gives true because 10 > 9 numerically. If all parts are
        // equal, `equality` is returned.
        boolean result = true;
        int[] _version = parseVersion(version);
        int[] _limit = parseVersion(limit);
        // A version with a non-numeric part cannot be compared, so the result is false and the
        // caller treats the vulnerability as not applying.
        if(_version==null||_limit==null){
            return false;
        }
        int len = _version.length > _limit.length ? _version.length : _limit.length;
        _version = padVersion(_version, len);
        _limit = padVersion(_limit, len);
        for(int i=0;i<len;i++){
            if(_version[i]>_limit[i]){
                result=true;
                break;
            }else if(_version[i]<_limit[i]){
                result=false;
                break;
            }else if(_version[i]==_limit[i]){
                if(i<_version.length-1){
                    continue;
                }else{
                    result=equality;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Pads with trailing zeros, so [1,2] with len 3 becomes [1,2,0] and "1.2" compares equal to
     * "1.2.0". An array already of length len is returned unchanged.
     */
    private static int[] padVersion(int[] version1, int len) {
        if (version1.length < len) {
            int[] tmp = new int[len];
            for (int i = 0; i < len; i++) {
                if (i < version1.length) {
                    tmp[i] = version1[i];
                } else {
                    tmp[i] = 0;
                }
            }
            version1 = tmp;
        }
        return version1;
    }

    /**
     * 版本号解析
     * @param version   版本号
     * @return  int数组
     */
    private static int[] parseVersion(String version){
        String[] _verion = version.split("\\.");
        int[] _int = null;
        if(_verion.length>3){
            _int = new int[3];
        }else{
            _int = new int[_verion.length];
        }
        for(int i=0;i<_int.length;i++){
            if(isNumeric(_verion[i])){
                _int[i] = Integer.parseInt(_verion[i]);
            }else{
                return null; //如果含有英文则代表是非规范版本
            }
        }
        return  _int;
    }

    /**
     * 判断是否为数字
     * @param version
     * @return
     */
    private static boolean isNumeric(String version) {
        // Accepts only ASCII digits, so signs, letters and suffixes such as "rc1" make the part
        // non-numeric.
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(version);
        if (!isNum.matches()) {
            return false;
        }
        return true;
    }
}
