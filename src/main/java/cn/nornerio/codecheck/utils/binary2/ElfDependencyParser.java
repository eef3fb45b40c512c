/*
 * Sets an ELF dependency's SHA-1 from its file. If its version is still the placeholder constant,
 * it takes the version from the SONAME that readelf reports, then adds a node for the dependency
 * to the engine's dependency tree. The readelf output goes through a text file written next to the
 * binary, which is then read back and matched with a regex. Exceptions are logged and not
 * rethrown.
 */
package cn.nornerio.codecheck.utils.binary2;

import cn.nornerio.codecheck.Engine;
import cn.nornerio.codecheck.utils.CommandRunner;
import cn.nornerio.common.Constants;
import cn.nornerio.common.data.nexus.GradleNode;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.utils.Checksum;
import cn.nornerio.common.utils.Utils;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElfDependencyParser {
    private static final Logger LOGGER = LoggerFactory.getLogger(ElfDependencyParser.class);

    /**
     * 读文件获取version信息
     */
    public static void parseElf(Dependency dependency, Engine engine) {
        try {
        	//获取并更新elf文件sha1sum
        	dependency.setSha1sum(Checksum.getSHA1Checksum(new File(dependency.getActualFilePath())));
            //version为fillWithDBLatestVersion，则需解析elf文件获取。
            if(dependency.getVersion().equalsIgnoreCase(Constants.FILLWITHDBLATESTVERSION)) {
            	String outputFileName = new File(dependency.getActualFilePath()).getName() + ".txt";
            	// For /opt/lib/libz.so.1 this gives /opt/lib/libz.so.1.txt, so the binary's folder
            	// must be writable.
            	String outputFilePath = new File(dependency.getActualFilePath()).getParent() + File.separator + outputFileName;
		        CommandRunner.executeOrThrow(String.format("readelf -d %s | grep SONAME > %s", shellQuote(dependency.getActualFilePath()), shellQuote(outputFilePath)));
		        // Returning here skips addDependencyTree as well.
		        if (!new File(outputFilePath).exists()) {
		            return;
		        }
		        String elfContent = FileUtils.readFileToString(new File(outputFilePath));
		        if (Utils.isNotEmpty(elfContent)) {
		            // Takes the text after the first '[' up to the next ']'; from "Library soname:
		            // [libssl.so.1.1]" it yields libssl.so.1.1.
		            Pattern pattern = Pattern.compile("(?<=\\[)[^]]+");
		            Matcher matcher = pattern.matcher(elfContent);
		            if (matcher.find()) {
		            	String nameVersion = matcher.group(0);
		            	// Splitting libssl.so.1.1 on ".so." gives [libssl, 1.1], so the version
		            	// becomes 1.1; a SONAME such as libfoo.so has no ".so." and leaves the
		            	// placeholder in place.
		            	String[] nameVersionArray = nameVersion.trim().split("\\.so\\.");
		            	if(nameVersionArray.length > 1) {
		            		dependency.setVersion(nameVersionArray[1].trim());
		            	}
		            }
		        }
            }
        	engine.addDependencyTree(new GradleNode("", dependency.getName(), dependency.getVersion(), "elf-cmake"));
        } catch (Exception e) {
            LOGGER.error("解析{}失败：{}", dependency.getFileName(), e.getMessage());
        }
    }

    // 将路径包在单引号中，避免被shell解释
    private static String shellQuote(String value) {
        // Each embedded quote closes the quoted text, adds an escaped quote and reopens it: a'b
        // becomes 'a'\''b'.
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
