/*
 * Scans Python sources and saved data files to fill shared Engine state: imported top-level names,
 * which files import each name, a version per package and a small set of Python version marker
 * tokens. collectPythonImports reads a file line by line. While the engine's marker set holds
 * fewer than two entries, it first tests each line against the marker patterns, then extracts
 * names from "import" and "from ... import" lines. recordPythonImports merges one file's names
 * into the engine. loadEngineState merges "prefix@value" lines from a data file back into the same
 * engine fields.
 */
package cn.nornerio.codecheck.utils;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.codecheck.analyzer.PythonPackageAnalyzer;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.utils.Utils;

import com.google.common.collect.Sets;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 收集python文件中的import声明
 */
public class PythonImportCollector {

    private static final Logger LOGGER = LoggerFactory.getLogger(PythonImportCollector.class);

    /**
     * True only when the trimmed file text starts with "isSecondProcess", the same prefix
     * RLibraryCollector puts at the start of the content it builds; a read failure gives false.
     */
    public static boolean isSecondProcessFile(File file) {
        try {
            String fileContent = FileUtils.readFileToString(file);
            if (fileContent.trim().startsWith("isSecondProcess")) {
                return true;
            }
        } catch (IOException e) {
            return false;
        }
        return false;
    }

    /**
     * 作用：收集python依赖版本
     *
     * @param versionFile
     * @param engine
     */
    public static void collectPythonVersion(File versionFile, Engine engine) {
        // Files rejected by the analyzer's version-file filter are ignored.
        if (!PythonPackageAnalyzer.VERSION_FILE_FILTER.accept(versionFile)) {
            return;
        }

        try {
            String content = FileUtils.readFileToString(versionFile, Charset.defaultCharset()).trim();
            Matcher matcher;
            // The package name is the name of the directory holding the version file, and the
            // version is capture group 4 of the first VERSION_PATTERN match in the trimmed text.
            String packageName = versionFile.getParentFile().getName();
            matcher = PythonPackageAnalyzer.VERSION_PATTERN.matcher(content);
            String version = ((matcher.find()) ? matcher.group(4) : null);
            // putIfAbsent keeps the first version recorded for a package, so later version files
            // for the same package do not overwrite it.
            if (Utils.isNotEmpty(version)){
                //收集依赖版本数据
                engine.getPythonImportVersionMap().putIfAbsent(packageName,version);
            }

        } catch (IOException e) {
            LOGGER.error("读取文件错误:{}，原因：{}", versionFile.getAbsolutePath(), e.getMessage());
        }
    }

    /**
     * 作用：收集Python文件中的import，并记录Python版本特征
     *
     * @param file
     * @return
     */
    public static Set<String> collectPythonImports(File file, Engine engine) {
        // The import regex covers the whole trimmed line; the from regex's lookahead rejects a
        // module part starting with dots, so relative imports such as "from .x import y" are
        // skipped.
        String pythonImportRegex = "^import (.+)$";
        String pythonImportFromRegex = "^from ((?!\\.+).*?) import (?:.*)$";
        Set<String> pythonImportSet = Sets.newHashSet();
        try {
            FileReader fileReader = new FileReader(file);
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            String pythonImport;
            Matcher matcher;
            // If an IOException is thrown mid-file, it is logged and the names gathered so far are
            // still returned.
            while ((pythonImport = bufferedReader.readLine()) != null) {
                //确定依赖版本
                if (engine.getPythonVersionSet().size() < 2) {
                    // Marker tests run only while the engine's shared marker set has fewer than
                    // two entries, so once two markers are known no later line of any file is
                    // tested.
                    Set<String> pythonVersionSet = engine.getPythonVersionSet();
                    String tempLine = pythonImport;
                    //print with brackets以print()、print (...)或单独的print结尾-3.x版本依赖
                    matchPythonFeature(tempLine,pythonVersionSet,"^print (.+)$|^print\\s*$");
                    //u start，且引号前有一个字母u, ur后以r结尾-3.x版本依赖
                    matchPythonFeatures(tempLine,pythonVersionSet,new String[]{"u", "ur"},"ur");
                    //there is comparison with '<>'，python3.x版本依赖
                    String tempVersion = "<>";
                    if (tempLine.contains(tempVersion)) pythonVersionSet.add("<>");
                    matchPythonFeature(tempLine,pythonVersionSet,tempVersion);
                    //for (check)has_key(...)，python2.x版本依赖
                    matchPythonFeatures(tempLine,pythonVersionSet,new String[] {"unicode","has_key","execfile","standardError"},"hasKey");
                    //with __metaclass__，python3.x版本依赖
                    matchPythonFeature(tempLine,pythonVersionSet,"^__metaclass__ (.+)$");
                    //import __builtin__,import httplib,...,python3.x版本依赖
                    matchPythonFeatures(tempLine,pythonVersionSet,new String[]{"httplib","Cookie","cookielib","BaseHTTPServer","SimpleHTTPServer",
                            "CGIHTTPServer","urllib","urllib2","urlparse","robotparse","anydbm","gdbm","dbhash","dumbdbm","whichdb","xmlrpclib",
                            "__builtin__","copy_reg","Queue","SocketServer","configParser","repr","commands","types.UnicodeType","types.StringType",
                            "types.DictType","types.IntType","types.LongType","types.ListType","types.NoneType","types.BooleanType","types.BufferType",
                            "types.ClassType","types.ComplexType","types.FloatType","types.ObjectType","types.NotImplementedType","types.SliceType",
                            "types.TypeType","types.XrangeType","types.EllipsisType"},"import");
                }
                //排除非法行
                if (pythonImport.contains("import") && !pythonImport.trim().substring(0,1).equals("#")) {
                    // Only lines containing "import" whose trimmed form does not start with # get
                    // here; each is tried as "import ..." first and, failing that, as "from ...
                    // import ...".
                    matcher = Pattern.compile(pythonImportRegex).matcher(pythonImport.trim());
                    if (matcher.find()) {
                        //import后的第一个字符串，可以是空格
                        String item = matcher.group(0).split(" as ")[0].split("import", 2)[1].split("#")[0].trim();
                        // The name is the text after the first "import", cut before " as " and
                        // before any #, and comma lists are split, e.g. "import os, sys" yields
                        // "os" and "sys" while "import numpy as np" yields "numpy".
                        if(item.equals("")) continue;
                        if (item.contains(",")) {
                            for (String eachContent:item.split(",")) {
                                pythonImportSet.add(eachContent.trim());
                            }
                        } else {
                            pythonImportSet.add(item);
                        }
                    } else {
                        matcher = Pattern.compile(pythonImportFromRegex).matcher(pythonImport.trim());
                        if (matcher.find()) {
                            // For from-imports only the first dotted segment is kept, e.g. "from
                            // os.path import join" goes to "from os.path", then "from os", then
                            // "os".
                            String item = matcher.group(0).split(" import ")[0].split("\\.")[0].split("from", 2)[1].trim();
                            item = item.replaceAll("\\.", "-");
                            if(item.equals("")) continue;
                            pythonImportSet.add(item);
                        }
                    }
                }
            }
            bufferedReader.close();
            fileReader.close();
        } catch (IOException e) {
            LOGGER.error("{} collectPythonImport err:{}", file.getAbsolutePath(), e.getMessage());
            LOGGER.debug(e.getMessage(),e);
        }
        return pythonImportSet;
    }

    /**
     * Merges one file's names into the engine under a class-wide lock. The file index joins paths
     * with commas, so a name imported by a.py and then by b.py maps to "a.py,b.py".
     */
    public static void recordPythonImports (Dependency dep,Engine engine,Set<String> pythonImportSet){
        //记录当前文件中的所有import
        dep.setPythonImportSet(pythonImportSet);
        //记录所有的Python Import内容，便于以后查询
        for (String libName : pythonImportSet){
            synchronized (PythonImportCollector.class){
                //记录所有的Python Import内容
                engine.getPythonImportSet().add(libName);
                //记录Python Import信息以及该Import被谁所引用
                //key为PythonPackage Name， value为被哪些文件引用
                engine.getPythonImportFilePath().merge(libName, dep.getFilePath(), (oldFile, newFilePath) ->{
                    return oldFile+","+newFilePath;
                });
            }
        }
    }

    /** 作用：匹配python版本特征*/
    private static void matchPythonFeature(String line, Set<String> set, String regex){
        // A match adds a marker chosen by the regex or the line text rather than by what matched.
        // A print regex adds "print", a regex containing <> adds "<>", and a line containing
        // __metaclass__ adds "__metaclass__". Each early return fires once the set has two
        // entries.
        if (Pattern.compile(regex).matcher(line.trim()).find()){
            if (regex.contains("print")){
                set.add("print");
                if (set.size() >= 2) return;
            }
            if (regex.contains("<>")){
                set.add("<>");
                if (set.size() >= 2) return;
            }
            if (line.contains("__metaclass__")){
                set.add("__metaclass__");
                if (set.size() >= 2) return;
            }
        }
    }

    /** 作用：匹配python版本特征*/
    private static void matchPythonFeatures(String line, Set<String> set, String[] list, String regex){
        String regexExtra;
        // The last argument selects the pattern family; each list entry whose pattern matches the
        // trimmed line is added under its own name, the loop stops once the set has two entries,
        // and an unknown selector does nothing.
        switch (regex){
            case "import":
                // Import markers need the whole line to be import plus that module name, e.g.
                // "import urllib2" adds "urllib2" but not "urllib", and "import urllib2 as u" adds
                // nothing.
                regex = "^import\\s*";
                for (String tempVersion : list){
                    if (line.contains(tempVersion)){
                        if (Pattern.compile(regex + tempVersion + "\\s*$").matcher(line.trim()).find()) {
                            set.add(tempVersion);
                            if (set.size() >= 2) return;
                        }
                    }
                }
                break;
            case "ur":
                // String-prefix markers need the line to start with u or ur directly followed by a
                // single-quoted token, e.g. u'abc' adds "u" and ur'x' adds "ur".
                regexExtra = "\\s*\\'\\s*\\S*\\'";
                for (String tempVersion : list){
                    if (line.contains(tempVersion)){
                        if (Pattern.compile("^" + tempVersion + regexExtra).matcher(line.trim()).find()) {
                            set.add(tempVersion);
                            if (set.size() >= 2) return;
                        }
                    }
                }
                break;
            case "hasKey":
                // Call-style markers need the line to start with the name and a parenthesised
                // argument, e.g. "execfile(path)"; for standardError the alternative also accepts
                // the empty call "standardError()".
                regexExtra = "\\s*\\(\\s*(\\S+)\\s*\\S*\\)";
                for (String tempVersion : list){
                    if (line.contains(tempVersion)){
                        if (tempVersion.contains("standardError")) regex = regexExtra + "|^" + tempVersion + "\\s*\\(\\s*\\)$";
                        else regex = regexExtra;
                        if (Pattern.compile("^" + tempVersion + regex).matcher(line.trim()).find()) {
                            set.add(tempVersion);
                            if (set.size() >= 2) return;
                        }
                    }
                }
                break;
        }
    }

    /**
     * Restores engine state from a data file of "prefix@value" lines. The import set and marker
     * set become the file values plus the current engine values. The import file map is merged in
     * place with comma-joined paths. In the version map, current engine entries win over saved
     * ones with the same key. A read error is logged before anything changes.
     */
    public synchronized static void loadEngineState(Engine engine,File dataFile){
        try {
            List<String> saveData = FileUtils.readLines(dataFile,"utf-8");
            List<String> singleDataList;
            //恢复Python Import数据
            if (!Utils.isEmpty(singleDataList = saveData.stream().filter(t->t.startsWith("pythonImportSet@")).collect(Collectors.toList()))){
                Set<String> data = new HashSet<>();
                singleDataList.forEach(line->{
                    // split("@")[1] keeps only the text between the first and second @ of each
                    // line.
                    data.add(line.split("@")[1].trim());
                });
                if (!Utils.isEmpty(engine.getPythonImportSet())) data.addAll(engine.getPythonImportSet());
                engine.setPythonImportSet(data);
            }
            //恢复Python Import文件数据
            if (!Utils.isEmpty(singleDataList = saveData.stream().filter(t->t.startsWith("pythonImportFilePath@")).collect(Collectors.toList()))){
                Map<String,String> data = new HashMap<>();
                singleDataList.forEach(line->{
                    // Lines have the form "pythonImportFilePath@name:paths"; splitting with limit
                    // 2 keeps any later colons inside the value.
                    String[] content = line.split("@")[1].split(":",2);
                    String key = content[0].trim();
                    String value = content[1].trim();
                    if (!Utils.isEmpty(key) && !Utils.isEmpty(value)) {
                        engine.getPythonImportFilePath().merge(key,value,(t,o) -> t += "," + o);
                    }
                });
            }
            //恢复Python版本数据
            if (!Utils.isEmpty(singleDataList = saveData.stream().filter(t->t.startsWith("pythonVersionSet@")).collect(Collectors.toList()))){
                Set<String> data = new HashSet<>();
                singleDataList.forEach(line->{
                    data.add(line.split("@")[1].trim());
                });
                data.addAll(engine.getPythonVersionSet());
                engine.setPythonVersionSet(data);
            }
            //恢复Python版本依赖数据
            if (!Utils.isEmpty(singleDataList = saveData.stream().filter(t->t.startsWith("pythonImportVersionMap@")).collect(Collectors.toList()))){
                Map<String,String> data = new HashMap<>();
                singleDataList.forEach(line->{
                    line = line.split("@")[1];
                    // Lines have the form "pythonImportVersionMap@name:version"; the version is
                    // the text between the first and second colon.
                    data.put(line.split(":")[0].trim(),line.split(":")[1].trim());
                });
                // putAll after loading the file lets existing engine entries override saved ones
                // with the same name.
                data.putAll(engine.getPythonImportVersionMap());
                engine.setPythonImportVersionMap(data);
            }
        } catch (IOException e) {
            LOGGER.error("读取文件错误：{}，原因：{}",dataFile.getAbsolutePath(),e.getMessage());
        }
    }
}
