/*
 * Helpers for source scanning: they collect file paths, decide by extension whether a path counts
 * as source, read text as UTF-8, and split filtered content into per-line entries for hashing.
 */
package cn.nornerio.cli.source;

import cn.nornerio.common.filter.FileFilter2;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public final class FileUtil {

	/**
	 * Extensions that never count as source even when SourceTypes lists them, compared after
	 * lowercasing; examples are txt, json and lock.
	 */
	static List<String> archiveExtensions = Lists.newArrayList("zip", "jar", "gz", "bak", "txt", "bz2", "rar", "tar", "tgz", "xls", "xlsx",
			"doc", "docx", "csv", "ppt", "pdf", "apk", "hive", "crc", "eot", "jks", "deflate", "bzip2", "gzip", "bzip2", "parquet", "pb",
			"avro", "avrobinary", "lz4", "bin", "ts", "osm", "DS_Store", "kmz", "g3db", "dvi", "zktx", "exe", "dbf", "shx", "shp", "gpg",
			"odt", "map", "so", "pcm", "Cargo", "enc", "mailmap", "exec", "toCopy", "dll", "dylib", "mmdb", "lock", "json", "secret", "db",
			"mkv");

	static List<String> imageExtensions = Lists.newArrayList("gif", "bmp", "tif", "tiff", "jpg", "jpeg", "jpe", "pjpeg", "png", "ico",
			"psd", "xcf", "3dm", "max", "svg", "eps", "drw", "ai", "asf", "rm", "mpg", "mpeg", "mpe", "3gp", "3g2", "avi", "flv", "mov",
			"mp4", "swf", "vob", "wmv", "aif", "mp3", "mpa", "ra", "wav", "wma", "mid", "m4a", "ogg", "flac", "pcm", "ttf", "otf", "woff",
			"woff2", "fon", "fnt", "raw");

	/**
	 * Walks depth-first and adds the absolute paths of all regular files, without filtering. What
	 * cannot be listed, such as a dangling link or an unreadable folder, adds nothing.
	 */
	public static void collectFiles(File file, List<String> filePaths) {
		if (file.isFile()) {
			filePaths.add(file.getAbsolutePath());
			return;
		}
		File[] files = file.listFiles();
		if (files == null) {
			return;
		}
		Arrays.stream(files).forEach(f -> {
			collectFiles(f, filePaths);
		});
	}

	public static boolean isSourceFile(String filePath) {
		//不是类文件，但是有匹配的文件后缀
		String fileExtension = StringUtils.substringAfterLast(filePath, ".");
		// The SourceTypes membership test is case-sensitive, so Main.java passes but Main.JAVA
		// does not. app.ts is rejected because ts is also in archiveExtensions.
		if (SourceTypes.allExtensions().contains(fileExtension)
				&& !archiveExtensions.contains(fileExtension.toLowerCase())
				&& !imageExtensions.contains(fileExtension.toLowerCase())) {
			return true;
		}
		return false;
	}

	public static String readFileContent(String filePath) {
		File file = new File(filePath);
		try {
			return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
		} catch (IOException e1) {
			// An unreadable file reads as an empty string, so callers get zero-length content
			// instead of an exception.
			return "";
		}
	}

	public static String getExtension(String filePath) {
		return StringUtils.substringAfterLast(filePath, ".");
	}

	public static void parseBlameLines(String fileContent, List<String> lineContents, List<String> lineHashs, String fileExtension) {
		String filteredContent = FileFilter2.filterFile(fileContent, fileExtension);
		String[] fileLines = filteredContent.split("\n");
		for (String fileLine : fileLines) {
			// A filtered line starting with 1 adds a null hash slot and no content. Every other
			// line drops its first two characters and all whitespace, and the result goes into
			// both lists, so lineHashs keeps one entry per line. For example, "0 a = b;" becomes
			// "a=b;".
			if (fileLine.startsWith("1")) {
				lineHashs.add(null);
			} else {
				String lineContent = fileLine.substring(2).replaceAll("\\s", "");
				lineContents.add(lineContent);
				lineHashs.add(lineContent);
			}
		}
	}

}
