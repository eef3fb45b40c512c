/*
 * Shared lookup tables held as interface constants, so each is one static instance filled once by
 * double-brace initialisation. processorsByLanguage drives FileFilter2: it is looked up with the
 * same string used as the extension, and each list runs in order, with whitespace filtering first
 * and the language's statement filter second. The other tables map extensions, language names and
 * group keys to directories and one-letter codes.
 */
package cn.nornerio.common.filter;

import cn.nornerio.common.rewrite.cfilter.StatementFilter;
import cn.nornerio.common.rewrite.javafilter.JavaStatementFilter;
import cn.nornerio.common.rewrite.javafilter.WhitespaceFilter;
import cn.nornerio.common.rewrite.jsfilter.JsStatementFilter;
import cn.nornerio.common.rewrite.pyfilter.PyStatementFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Language config
 **/

public interface LanguageConfig {

    // 文件后缀支持
    Set<String> supportedExtensions = new HashSet<String>() {{
        // Membership here is separate from the cases in CommentRemover: listed extensions with no
        // case there, such as json or md, get only blank-line marking.
        add("java");
        add("xml");
        add("yml");
        add("yaml");
        add("properties");
        add("sql");
        add("json");
        add("lua");
        add("gradle");
        add("do");
        add("txt");
        add("ftl");
        add("exe");
        add("cmd");
        add("cvs");
        add("md");
        add("bat");
        add("conf");
        add("cfg");

        add("js");
        add("jsp");
        add("html");
        add("htm");
        add("vue");
        add("vuex");
        add("asp");
        add("aspx");
        add("shtml");
        add("ts");
        add("css");
        add("jsx");

        add("py");
        add("pyw");
        add("dyf");
        add("dyn");
        add("ply");

        add("c");
        add("c++");
        add("cpp");
        add("cs");
        add("cxx");
        add("hpp");
        add("hxx");
        add("s");
        add("sh");
        add("m4");
        add("w32");
        add("phpt");

        add("inc");
        add("libmagic");
        add("patch");

        add("php");
        add("php3");
        add("cgi");
        add("env");
        add("phps");
        add("xsd");
        add("dist");

        add("pl");
        add("pm");
        add("perl");

        add("net");

        add("go");
        add("kt");
        add("kts");
        add("rb");
        add("erb");
        add("asm");
        add("swift");
        add("xccheckout");
        add("vb");
        add("vbs");
        add("mm");
        add("xcscheme");

        add("r");
        add("rd");
        add("rproj");

        add("rs");
        add("erl");
        add("clj");
        add("cljc");

        add("m");
        add("h");
        add("cc");

        add("lock");
        add("exs");
        add("xrl");
    }};

    // 语言文件缓存
    Map<String, String> cache = new HashMap<>();

    // 语言代码文件
    Map<String, String> codeDirs = new HashMap<String, String>() {{
        // Keys name a group and values are Windows directory paths; the doubled backslashes are
        // Java string escapes.
        put("java", "D:\\unzip\\codedb");
        put("yml", "D:\\unzip\\codedb1");
        put("other", "D:\\unzip\\codedb2");
        put("sf", "D:\\unzip\\codedb3");
    }};

    // 语言文件记录ID
    Map<String, String> languageCodes = new HashMap<String, String>() {{
        // Keys mix extensions such as js and py with language names such as golang and ruby. Each
        // maps to a distinct single letter, and "r" maps to itself.
        put("java", "a");
        put("js", "b");
        put("py", "c");
        put("c", "d");
        put("php", "e");
        put("nuget", "f");
        put("golang", "g");
        put("ruby", "h");
        put("rust", "i");
        put("swift", "j");
        put("oc", "k");
        put("scala", "l");
        put("perl", "m");
        put("erlang", "n");
        put("r", "r");
    }};

    /**
     * Each processor is created once, so the same instance serves every call.
     */
    Map<String, List<FileProcessor>> processorsByLanguage = new HashMap<String, List<FileProcessor>>() {{
        // Order matters: WhitespaceFilter runs first, and applyProcessors stops before the
        // statement filter if the line is already empty.
        put("java", new ArrayList<FileProcessor>() {{
            add(new WhitespaceFilter());
            add(new JavaStatementFilter());
        }});
        put("js", new ArrayList<FileProcessor>() {{
            add(new WhitespaceFilter());
            add(new JsStatementFilter());
        }});
        // Only the exact key "c" gets this chain. cpp, cc and h find no entry and pass through
        // FileFilter2 unfiltered.
        put("c", new ArrayList<FileProcessor>() {{
            add(new WhitespaceFilter());
            add(new StatementFilter());
        }});
        put("py", new ArrayList<FileProcessor>() {{
            add(new WhitespaceFilter());
            add(new PyStatementFilter());
        }});
        // FileFilter2 reaches this list only when the language string is literally "other".
        put("other", new ArrayList<FileProcessor>() {{
            add(new WhitespaceFilter());
        }});
    }};
}
