/*
 * Lists the extensions treated as source, in two named groups whose union FileUtil.isSourceFile
 * checks.
 */
package cn.nornerio.cli.source;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class SourceTypes {

	public static Map<String, Set<String>> typeExtensions = new HashMap<String, Set<String>>() {
		{
			// Entries are lowercase and have no dots. Several, such as ts, json, txt and lock,
			// also appear in FileUtil's exclusion lists and so never count as source.
			put("data", Sets.newHashSet("java", "html", "htm", "vue", "vuex", "asp", "aspx", "shtml", "ts", "css", "dyf", "dyn", "kt",
					"c", "c++", "cpp", "cs", "cxx", "cgi", "env", "xsd", "dist", "pm", "perl", "rb", "net", "asm", "xccheckout", "vbs",
					"xcscheme", "rd", "clj", "rs", "m", "exs", "cc"));
			put("data2", Sets.newHashSet("xml", "yaml", "yml", "properties", "sql", "json", "lua", "gradle", "do", "txt", "ftl", "exe",
					"cmd", "cvs", "md", "bat", "conf", "cfg", "js", "jsp", "jsx", "py", "pyw", "ply", "hpp", "hxx", "s", "sh", "m4", "w32",
					"phpt", "inc", "libmagic", "patch", "php", "php3", "phps", "pl", "go", "kts", "erb", "swift", "vb", "mm", "r", "rproj",
					"erl", "cljc", "h", "lock", "xrl"));
		}
	};

	public static Set<String> allExtensions() {
		// A new set is built on each call, so callers may modify it without touching
		// typeExtensions.
		Set<String> allTypes = Sets.newHashSet();
		typeExtensions.keySet().forEach(t -> allTypes.addAll(typeExtensions.get(t)));
		return allTypes;
	}

}
