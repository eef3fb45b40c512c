/*
 * Builds a flat dependency tree of Clojure coordinates from one of two inputs. collectArtifacts
 * reads a classpath listing from projectFile, keeps the jar entries and derives group, artifact
 * and version from the directories that follow "repository". parseFile reads the dependency's
 * actual file, keeps the lines of its ":dependencies" block and pulls coordinate vectors out of
 * them. Both paths add to the inherited components through addCoordinate and then call
 * buildDependencyTree, which places each component under a root named after the file's parent
 * directory. collectArtifacts needs projectFile, which only the two-argument constructor sets.
 */
package cn.nornerio.codecheck.clojure;

import cn.nornerio.codecheck.exception.CodeCheckException;
import cn.nornerio.common.data.nexus.GradleNode;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClojureDependencyParser extends BaseAnalyzer {

	private final static Logger LOGGER = LoggerFactory.getLogger(ClojureDependencyParser.class);
	
	/**
	 * The dependency whose actual file parseFile reads and whose parent directory names the tree
	 * root.
	 */
	private  Dependency dependency;
	/**
	 * Path of the classpath listing read by collectArtifacts.
	 */
	private String projectFile;

	public ClojureDependencyParser(String projectFile, Dependency dependency) {
		this.dependency = dependency;
		this.projectFile = projectFile;
	}
	
	public ClojureDependencyParser(Dependency dependency){
		this.dependency = dependency;
	}

	@Override
	public final void collectArtifacts() {
		// The whole listing is read as one string, and an empty result aborts with
		// CodeCheckException before any tree is built.
		String str = readFileContent(projectFile);
		if(Utils.isEmpty(str)){
			throw new CodeCheckException("错误，project.clj.log 文件内容为空");
		}
		String[] paths = null;
		// Windows lists are split on ";" because ":" also appears there after drive letters;
		// elsewhere ":" separates entries, so "a.jar:b.jar" gives two paths.
		if(isWindows){
			LOGGER.info("--------------------------当前解析环境为win------------1----------------------------------------------");
			paths = str.split(";");
		}else{
			LOGGER.info("--------------------------当前解析环境为lunix-----------1------------------------------------------------");
			paths = str.split(":");
		}
		// The try wraps the whole loop, so one failing path ends the loop for the rest, while
		// coordinates already added stay and the tree is still built.
		try {
			if (Utils.isEmpty(paths)) {
				LOGGER.warn("错误，deps.edn.log 文件内容为空");
			} else {
				for (String path : paths) {
					// Only entries ending in "jar" are used; directories and other classpath
					// entries are skipped.
					if (path.trim().endsWith("jar")) {
						int i = path.indexOf("repository");
						String st = path.substring(i + repositoryOffset);
						String[] split =null;
						if(isWindows){
							LOGGER.info("--------------------------当前解析环境为win------------2-----------------------------------------------");
							split = st.split("\\\\");
						}else{
							LOGGER.info("--------------------------当前解析环境为lunix-----------2------------------------------------------------");
							split = st.split("/");
						}
						// For example, if st were "/org/clojure/clojure/1.10.3/clojure-1.10.3.jar"
						// split on "/", the parts are "", "org", "clojure", "clojure", "1.10.3"
						// and the jar name, so artifactId is "clojure" and version is "1.10.3".
						String artifactId = split[split.length - 3];
						String version = split[split.length - 2];
						StringBuilder groupId = new StringBuilder();
						// Continuing the example, this appends ".", "org." and "clojure.", giving
						// ".org.clojure.", which the next step trims to "org.clojure".
						for (int index = 0; index < split.length - 3; index++) {
							groupId.append(split[index] + ".");
						}
						// 去掉第一段路径与末尾的“.”，其余目录拼成groupId
						String gId = groupId.toString().substring(groupId.toString().indexOf(".") + 1, groupId.toString().lastIndexOf("."));
						this.addCoordinate(gId, artifactId, version);
					}
				}
			}
		} catch (Exception e) {
			LOGGER.warn("构建clojure依赖失败，原因：{}", e.getMessage());
		}
		// Runs even when the loop stopped early, so the tree holds whatever was collected.
		buildDependencyTree(dependency);
	}

	@Override
	public final void parseFile() {
		File file = dependency.getActualFile();
		InputStream fis = null;
		InputStreamReader ir = null;
		BufferedReader br = null;
		try{
			fis = new FileInputStream(file);
			ir = new InputStreamReader(fis, "UTF-8");
			br = new BufferedReader(ir);
			// Replaces coordinates with the lines of the ":dependencies" block; on a read failure
			// the stack trace is printed and coordinates keep their earlier value.
			coordinates = collectDependencyBlock(br);
		}catch(UnsupportedEncodingException e){
			e.printStackTrace();
		}catch (FileNotFoundException e) {
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		}finally {
			// Each stream is closed in its own try, so a failing close does not skip the ones
			// after it.
			if(br != null){
				try {
					br.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if(ir!=null){
				try {
					ir.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if(fis!=null){
				try{
					fis.close();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		try{
			// Only lines holding both '[' and ']' are parsed, so a line with a lone bracket is
			// skipped.
			this.coordinates.stream().filter(str ->{
				if(str.contains("[") && str.contains("]")){
					return true;
				}
				return false;
			}).collect(Collectors.toList()).forEach(dep -> {
				// Each '[' opens a vector whose text runs to the next '[' or ']', without the options
				// that follow a keyword. For example, [org.clojure/clojure "1.10.3"] [ring "1.9.5"
				// :exclusions [commons-io]] gives "org.clojure/clojure" "1.10.3" and "ring" "1.9.5".
				// Vectors that split into anything other than two tokens are skipped.
				for (String vector : dep.substring(dep.indexOf('[') + 1).split("\\[")) {
					String[] arrs = vector.replaceAll("\\].*|\\s:.*", "").trim().split(" ");
					if(Utils.isNotEmpty(arrs) && arrs.length == 2){
						String groupId= null;
						String artifactId = null;
						// A name without "/" such as "ring" becomes both group and artifact;
						// "org.clojure/clojure" gives group "org.clojure" and artifact "clojure".
						String version = arrs[1].replace("\"", "").trim();
						String[] str = arrs[0].split("/");
						if(Utils.isNotEmpty(str) && str.length>0){
							if(str.length == 1){
								artifactId = groupId = str[0].trim();
							}else{
								groupId = str[0].trim();
								artifactId = str[1].trim();
							}
						}
						addCoordinate(groupId, artifactId, version);				
					}
				}
			});
		}catch(Exception e){
			// Any exception stops the remaining lines; coordinates added before it remain.
			LOGGER.error("硬解失败，文件：{},原因：{}", dependency.getActualFilePath(), e.getMessage());
		}
		buildDependencyTree(dependency);

	}

	/**
	 * 从":dependencies"开始收集行，直到方括号数量配平为止
	 */
	private static Set<String> collectDependencyBlock(BufferedReader br) throws IOException {
		List<String> list = new ArrayList<>();
		String singleLine = null; 
		boolean isMatched = false;
				   
		int sum = 0;
		while((singleLine = br.readLine()) != null){
			singleLine = singleLine.trim();
			// The sum counts '[' and ']' together and is never reset. Once it is even after a line
			// holding a bracket, the block is taken as closed until the next ":dependencies" line,
			// so a ":dependencies" line whose vector starts on the next line stays open.
			if(singleLine.contains(":dependencies")){
				isMatched = true;
			}
			if(!isMatched){
				continue;
			}
			list.add(singleLine);
			// For example, ':dependencies [[org.clojure/clojure "1.10.3"]' adds 3, so the block
			// stays open, and '[ring "1.9.5"]]' adds 3 more, giving 6 and closing it.
			sum +=countOccurrences(singleLine, "\\[");
			sum +=countOccurrences(singleLine, "\\]");
			if(sum % 2 == 0 && (singleLine.contains("[") || singleLine.contains("]"))){
				isMatched = false;
				continue;
			}
		}
		
		// Repeated lines collapse to one, and the HashSet gives no order, so parseFile sees block
		// lines in no fixed order.
		HashSet<String> set = new HashSet<>();
		list.forEach(l->{
			set.add(l);
		});
		return set;
	}
	
	/**
	 * Counts matches by the length lost when they are removed, which is exact for single-character
	 * patterns: "[[a]" with "[" removed drops from 4 to 2, giving 2.
	 */
	private static int countOccurrences(String line, String regex) {
		return line.length() - line.replaceAll(regex, "").length();
	}
	
	private void buildDependencyTree(Dependency dependency) { 
			try {
				// The parent directory's name becomes the root artifact, with a null group and
				// version "unknown".
				File file = dependency.getActualFile().getParentFile();
				if (!file.exists() || !file.isDirectory()) {
					LOGGER.error("无法创建clujore依赖树，文件:{}不存在或不是目录", file.getAbsolutePath());
					return;
				}
				String fileName = file.getName();
				// The root is replaced on each call, and every component becomes a direct child,
				// so the tree is one level deep.
				rootNode = new GradleNode(null, fileName,"unknown","MAVEN");
				components.forEach(dep -> {
					rootNode.addChildNode(new GradleNode(dep.groupId, dep.artifactId, dep.version, "MAVEN"));
				});
			}catch(Exception e){
				LOGGER.error("文件：{}->:clujore依赖树构建失败，错误：{}", dependency.getActualFilePath(), e.getMessage());
			}
		}

	private void addCoordinate(String groupID, String artifactID, String version) {
		// Wraps the triple in a MavenDependency and appends it to the inherited components.
		components.add(new MavenDependency(groupID, artifactID, version));
	}

	/**
	 * 读取整个文件的字节并按UTF-8解码为字符串，读取失败时返回null。
	 */
	private static String readFileContent(String fileName) {
		File file = new File(fileName);
		Long filelength = file.length();
		// A missing file has length 0, so the buffer is empty; opening the stream then throws
		// FileNotFoundException, which is caught and makes the method return null.
		byte[] filecontent = new byte[filelength.intValue()];
		FileInputStream in =null;
		try {
			 in = new FileInputStream(file);
			 in.read(filecontent);
			return new String(filecontent, "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			try {
				if (in != null) {
					in.close();
				}
				} catch (IOException e) {
					LOGGER.warn("格式化project.clj.log 文件过程出错，{}",e.getMessage());
				}
		}
		return null;
	}
}
