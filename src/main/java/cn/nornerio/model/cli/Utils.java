/*
 * Static helpers shared by the feature classes. getDependencyCheckInfo turns one feature's JSON
 * object into a DependencyCheckInfo, parsing software identifiers and vulnerabilities by hand
 * before binding the rest of each dependency. Object2Json serializes a result while dropping a set
 * of property names. getAllFilePaths walks a directory depth-first into a flat list of FileVo
 * nodes linked by random ids, applying optional filters read from a map.
 */
package cn.nornerio.model.cli;

import cn.nornerio.common.data.nexus.GradleNode;
import cn.nornerio.common.dependency.Confidence;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.dependency.Vulnerability;
import cn.nornerio.common.dependency.naming.Identifier;
import cn.nornerio.common.dependency.naming.PackageURL;
import cn.nornerio.common.dependency.naming.PurlIdentifier;
import cn.nornerio.common.nornerio.model.ErrLog;
import cn.nornerio.model.DependencyCheckInfo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.SimplePropertyPreFilter;
import com.github.packageurl.MalformedPackageURLException;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils {

    private static final Logger LOGGER = LoggerFactory.getLogger(Utils.class);

    /**
     * 通过字符串构建DependencyCheckInfo
     */
    public static DependencyCheckInfo getDependencyCheckInfo(String json) throws Exception {
        DependencyCheckInfo dependencyCheckInfo = null;
        try {
            JSONObject jsonObject = JSON.parseObject(json);
            // Null input or an empty object yields null, which callers treat as a feature that
            // adds nothing.
            if (jsonObject == null || jsonObject.size() == 0) {
                return null;
            }
            List<Dependency> dependencyList = null;
            List<GradleNode> dependencyTree = null;
            List<ErrLog> errLogs = null;
            // Keys are matched case-insensitively; if one name appears in two casings, the one
            // iterated last wins.
            for (Iterator<String> iterator = jsonObject.keySet().iterator(); iterator.hasNext(); ) {
                String fieldName = iterator.next();
                if ("dependencies".equalsIgnoreCase(fieldName)) {
                    dependencyList = getDependencies(jsonObject, fieldName);
                }
                if ("dependencyTrees".equalsIgnoreCase(fieldName)) {
                    // A value that is not an array fails the cast, and a JSON null fails on
                    // toJavaList; both land in the catch below.
                    JSONArray objects = (JSONArray) jsonObject.get(fieldName);
                    dependencyTree = objects.toJavaList(GradleNode.class);
                }
                if ("errLogs".equalsIgnoreCase(fieldName)) {
                    JSONArray objects = (JSONArray) jsonObject.get(fieldName);
                    errLogs = objects.toJavaList(ErrLog.class);
                }
            }
            // An object with only errLogs still yields null, so its logs are dropped.
            if (dependencyList == null && dependencyTree == null) {
                return null;
            }
            // With only trees present the dependencies become an empty array, not null.
            Dependency[] dependencies = dependencyList == null ? new Dependency[0] : dependencyList.toArray(new Dependency[dependencyList.size()]);
            dependencyCheckInfo = new DependencyCheckInfo(dependencies, dependencyTree, errLogs);
        } catch (Exception e) {
            // Every failure is printed and rethrown as a bare Exception without its cause, so
            // mergePhase12Features aborts the whole merge.
            e.printStackTrace();
            throw new Exception();
        }
        return dependencyCheckInfo;
    }

    /**
     * Returns null, not an empty list, when the field holds an empty array, so the caller sees it
     * as absent.
     */
    private static List<Dependency> getDependencies(JSONObject jsonObject, String fieldName) throws MalformedPackageURLException {
        List<Dependency> dependencyList = new ArrayList<>();
        JSONArray objects = (JSONArray) jsonObject.get(fieldName);

        if (isEmpty(objects)) {
            return null;
        }

        for (int i = 0; i < objects.size(); i++) {
            JSONObject dependencyJson = objects.getJSONObject(i);
            Set<Identifier> identifierSet = null;
            Set<Vulnerability> vulnerabilities = null;
            // These two keys are parsed by hand and removed from the input object before bean
            // binding, so toJavaObject never tries to map them onto Dependency.
            if (dependencyJson.containsKey("softwareIdentifiers")) {
                identifierSet = parseSoftwareIdentifiers(dependencyJson);
                dependencyJson.remove("softwareIdentifiers");
            }
            if (dependencyJson.containsKey("vulnerabilities")) {
                vulnerabilities = parseVulnerabilities(dependencyJson);
                dependencyJson.remove("vulnerabilities");
            }
            Dependency dependency = dependencyJson.toJavaObject(Dependency.class);
            if (identifierSet != null) {
                dependency.setSoftwareIdentifiers(identifierSet);
            }
            if (vulnerabilities != null) {
                dependency.setVulnerabilities(vulnerabilities);
            }
            dependencyList.add(dependency);
        }
        return dependencyList;
    }

    /**
     * Null entries are skipped; an empty array yields an empty set, which still replaces the
     * dependency's vulnerabilities.
     */
    private static Set<Vulnerability> parseVulnerabilities(JSONObject obj) {
        JSONArray vulnerabilities = obj.getJSONArray("vulnerabilities");
        Set<Vulnerability> vulnerabilitySet = new HashSet<>();
        if (isNotEmpty(vulnerabilities)) {
            for (int i = 0; i < vulnerabilities.size(); i++) {
                JSONObject vulnJson = vulnerabilities.getJSONObject(i);
                if (vulnJson != null) {
                    Vulnerability vuln = new VulnerablityBuilder(vulnJson).build();
                    vulnerabilitySet.add(vuln);
                }
            }
        }
        return vulnerabilitySet;
    }

    /**
     * Each entry's value must be a package URL string; a malformed one throws
     * MalformedPackageURLException. Every identifier gets Confidence.HIGHEST.
     */
    private static Set<Identifier> parseSoftwareIdentifiers(JSONObject obj) throws MalformedPackageURLException {
        JSONArray softwareIdentifiers = obj.getJSONArray("softwareIdentifiers");
        Set<Identifier> identifierSet = new HashSet<>();
        if (isNotEmpty(softwareIdentifiers)) {
            for (int i = 0; i < softwareIdentifiers.size(); i++) {
                JSONObject identifierJson = softwareIdentifiers.getJSONObject(i);
                String value = identifierJson.getString("value");
                PackageURL packageURL = new PackageURL(value);
                Identifier purlIdentifier = new PurlIdentifier(packageURL, Confidence.HIGHEST);
                identifierSet.add(purlIdentifier);
            }
        }
        return identifierSet;
    }

    public static boolean isEmpty(List<?> list) {
        // Counts null and size 0 alike as empty.
        return list == null || list.size() < 1;
    }

    public static boolean isNotEmpty(List<?> list) {
        return !isEmpty(list);
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() < 1;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * 输出json时,不输出排除的属性
     */
    public static String Object2Json(DependencyCheckInfo dependencyCheckInfo) throws Exception {
        // On any serialization error the message is logged and null is returned instead of
        // throwing.
        String json = null;
        try {
            // No class is given to the filter, so the excluded names are dropped on every object
            // in the graph, nested dependencies included.
            SimplePropertyPreFilter filter = new SimplePropertyPreFilter();
            Set<String> excludes = filter.getExcludes();
            excludes.add("vulnerableSoftwareIdentifiers");
            excludes.add("vulnerableSoftwareIdentifiers");
            excludes.add("md5sum");
            excludes.add("sha256sum");
            // IgnoreNonFieldGetter leaves out getters that have no backing field.
            json = JSON.toJSONString(dependencyCheckInfo, filter, SerializerFeature.IgnoreNonFieldGetter);
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }
        return json;
    }



    /**
     * Appends to filePaths and returns it. Each directory is added before its children, and
     * children carry their parent's id. The map keys fileDirectoryFilter, fileFormatFilter and
     * filetoFilter each hold semicolon-separated entries.
     */
    public static List<FileVo> getAllFilePaths(String id, File filePath, List<FileVo> filePaths, Map<String,Object> map) {
        File[] files = filePath.listFiles();
        // listFiles gives null for a plain file or an unreadable directory, so such a path leaves
        // the list unchanged.
        if(files==null) {
            return filePaths;
        }
        for (File f : files) {
            if(f.isDirectory()) {
                if(map!=null&&map.get("fileDirectoryFilter")!=null) {
                    //筛选无目标目录
                    String fileDirectoryFilter = (String)map.get("fileDirectoryFilter");
                    if(StringUtils.isNotEmpty(fileDirectoryFilter)) {
                        // Separators are stripped from both sides before endsWith, so the entry
                        // "build" matches "/src/build" (as "srcbuild") and also "/src/rebuild".
                        fileDirectoryFilter = fileDirectoryFilter.replace("\\", "").replace("/", "");
                        String path = f.getPath().replace("\\","").replace("/", "");
                        String[] fileDirectoryFilters = fileDirectoryFilter.split(";");
                        boolean isTrue=false;
                        for (String str : fileDirectoryFilters) {
                            if(path.endsWith(str)) {
                                isTrue=true;
                                break;
                            }
                        }
                        // A matched directory is neither added nor descended into.
                        if(isTrue) {
                            continue;
                        }


                    }
                }

                String uuid = UUID.randomUUID().toString();
                // Directories get type 0 and a null extension and size.
                FileVo fileVo = new FileVo(uuid,0,f.getPath(),f.getName(),id,null,null);
                filePaths.add(fileVo);
                getAllFilePaths(uuid,f ,filePaths,map);
            } else {
                String uuid = UUID.randomUUID().toString();
                String name = f.getName();
                String type = "";
                if(name.contains(".")) {
                    // The extension is everything after the last dot: "a.tar.gz" gives "gz"; a
                    // name without a dot keeps "".
                    type = name.substring(name.lastIndexOf(".")+1);
                }
                if(map!=null) {
                    if(map.get("fileFormatFilter")!=null) {
                        //过滤掉的文件格式
                        String fileFormatFilter = (String) map.get("fileFormatFilter");
                        if(StringUtils.isNotEmpty(fileFormatFilter)) {
                            fileFormatFilter = fileFormatFilter.replace("\\", "").replace("/", "");
                            //筛选无目标格式文件
                            boolean isTrue = false;
                            String[] fileFormatFilters = fileFormatFilter.split(";");
                            for (String str : fileFormatFilters) {
                                // Matches when a filter entry is the extension, so "json" drops
                                // neither "js" files nor files without an extension.
                                if (str.equals(type)) {
                                    isTrue = true;
                                    break;
                                }
                            }
                            if (isTrue) {
                                continue;
                            }


                        }

                    }


                    // Checked only after the format filter let the file through.
                    if(map.get("filetoFilter")!=null) {
                        //筛选无目标文件
                        String filetoFilter = (String) map.get("filetoFilter");

                        String path = f.getPath().replace("\\", "").replace("/", "");
                        if(StringUtils.isNotEmpty(filetoFilter)) {
                            String[] filetoFilters = filetoFilter.split(";");
                            boolean isTrue=false;
                            for (String s : filetoFilters) {
                                s = s.replace("\\", "").replace("/", "");
                                // A substring match anywhere in the separator-free path: the entry
                                // "test" drops both "/src/test/A.java" and "/src/latest.txt".
                                if(path.indexOf(s)!=-1) {
                                    isTrue=true;
                                    break;
                                }
                            }
                            if(isTrue) {
                                continue;
                            }
                        }


                    }
                }


                String length = "";
                long size = f.length();
                // Up to 500 bytes is shown in bytes; above that, kilobytes with one decimal
                // rounded half-up, e.g. 501 gives "0.5KB" and 1536 gives "1.5KB".
                if(size<=500) {
                    length=size+"B";
                } else {
                    BigDecimal bigDecimal = new BigDecimal(size);
                    bigDecimal= bigDecimal.divide(new BigDecimal(1024),1, BigDecimal.ROUND_HALF_UP);
                    length = bigDecimal.toString()+"KB";
                }
                // Files get type 1 with their extension and size label.
                FileVo fileVo = new FileVo(uuid,1,f.getPath(),f.getName(),id,type,length);
                filePaths.add(fileVo);
            }
        }
        return filePaths;
    }

}
