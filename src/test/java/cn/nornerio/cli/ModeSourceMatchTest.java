/*
 * Runs sourcematch mode on a folder of small files in five languages and reads the zipped result.
 * Expected hashes are the SHA-1 hex of each line's code with comments and all whitespace removed,
 * or null where a line gets no hash. A second test calls getAllFilePaths directly to check the
 * extension filter.
 */
package cn.nornerio.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.nornerio.model.cli.FileVo;
import cn.nornerio.model.cli.Utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Source match: every file of the folder gets per-line hashes of its code, comments left out.
 */
class ModeSourceMatchTest {

    @TempDir
    Path tmp;

    private static String sha1(String code) {
        return DigestUtils.sha1Hex(code);
    }

    @Test
    void zipHoldsLineHashesThatIgnoreComments() throws IOException {
        File src = new File(tmp.toFile(), "src");
        Map<String, String> files = Map.of(
            "A.java", "/* licence */\nclass A {\n    int add(int a, int b) { return a + b; } // sum\n}\n",
            "a.js", "// util\nfunction add(a, b) { return a + b; } /* sum */\n",
            "a.py", "# util\ndef add(a, b):\n    return a + b  # sum\n",
            "a.c", "#include <stdio.h>\nint add(int a, int b) { return a + b; } // sum\n",
            "a.pl", "# util\n%h = (a => 1);\n");
        for (Map.Entry<String, String> e : files.entrySet()) {
            FileUtils.writeStringToFile(new File(src, e.getKey()), e.getValue(), StandardCharsets.UTF_8);
        }
        // Creates a dangling symbolic link; the count of five below shows it gets no hash entry.
        Files.createSymbolicLink(new File(src, "gone.c").toPath(), Path.of("missing.c"));

        new CliStartup().start(new String[] {"--cliMode", "sourcematch", "--filePath", src.getPath()});

        JSONObject result;
        // The result is src.json inside src.json.zip, written beside the scanned folder.
        try (ZipFile zip = new ZipFile(new File(tmp.toFile(), "src.json.zip"))) {
            result = JSON.parseObject(IOUtils.toString(zip.getInputStream(zip.getEntry("src.json")), StandardCharsets.UTF_8));
        }
        Map<String, List<String>> hashes = new HashMap<>();
        result.getJSONArray("sourceRlt").forEach(o -> hashes.put(((JSONObject) o).getString("filePath"),
                ((JSONObject) o).getJSONArray("lineHashs").toJavaList(String.class)));
        String add = sha1("intadd(inta,intb){returna+b;}");
        // Four lines give four entries: the comment line and the lone closing brace are null, and
        // the trailing newline adds no entry.
        assertEquals(Arrays.asList(null, sha1("classA{"), add, null), hashes.get("A.java"));
        assertEquals(Arrays.asList(null, sha1("functionadd(a,b){returna+b;}")), hashes.get("a.js"));
        assertEquals(Arrays.asList(null, sha1("defadd(a,b):"), sha1("returna+b")), hashes.get("a.py"));
        // The #include line is null too. The add line hashes the same as Java's because the two
        // lines differ only in whitespace.
        assertEquals(Arrays.asList(null, add), hashes.get("a.c"));
        assertEquals(Arrays.asList(null, sha1("%h=(a=>1);")), hashes.get("a.pl"));
        assertEquals(5, hashes.size());
        assertEquals(7, result.getJSONArray("dirTree").size());
    }

    @Test
    void formatFilterDropsOnlyItsOwnExtension() throws IOException {
        File dir = new File(tmp.toFile(), "d");
        for (String name : List.of("a.js", "b.json", "Makefile")) {
            FileUtils.writeStringToFile(new File(dir, name), "x\n", StandardCharsets.UTF_8);
        }
        List<FileVo> tree = Utils.getAllFilePaths("0", dir, new ArrayList<>(), Map.of("fileFormatFilter", "json"));
        // The json filter drops b.json but keeps a.js, whose extension only starts the same way,
        // and Makefile, which has no extension. The directory itself is not among the names.
        assertEquals(Set.of("a.js", "Makefile"), tree.stream().map(FileVo::getName).collect(Collectors.toSet()));
    }
}
