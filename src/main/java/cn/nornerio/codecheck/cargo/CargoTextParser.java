/*
 * Supplies default helpers shared by the Cargo parsers: reading a file into trimmed lines with
 * comments and blank lines removed, and pulling a simple key's value out of such lines. Both use
 * @SneakyThrows, so an IO failure or a missing key reaches the caller unchecked.
 */
package cn.nornerio.codecheck.cargo;

import cn.nornerio.common.utils.Utils;

import com.google.common.collect.Lists;

import java.io.File;
import java.nio.charset.Charset;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;

public interface CargoTextParser {
    @SneakyThrows
    default List<String> readLinesTrimmed(File providedFile) {
        List<String> result = Lists.newArrayList();
        for (String line : FileUtils.readLines(providedFile, Charset.defaultCharset())) {
            line = line.trim();
            // Blank lines and whole-line comments are dropped; a trailing comment is cut, so
            // `serde = "1.0" # json` becomes `serde = "1.0"`.
            if (!Utils.isEmpty(line) && !line.startsWith("#")){
                if (line.contains("#")) {
                    line = line.substring(0, line.indexOf("#"));
                    line = line.trim();
                }
                result.add(line);
            }
        }
        return result;
    }

    @SneakyThrows
    default String getValue(List<String> content, String key) {
        String result = "";
        for (String element : content) {
            // The key must be followed by a space or "=", so key "name" does not match a line
            // starting "names"; only the first matching line counts.
            if (element.startsWith(key + " ") || element.startsWith(key + "=")) {
                result = element;

                // `version = "1.2.3"` becomes "1.2.3" after the key is cut and every "=" and quote
                // is removed.
                result = result.substring(key.length()).replaceAll("[=\"]", "").trim();
                break;
            }
        }
        // A missing key or an empty value throws instead of returning an empty string.
        if (Utils.isEmpty(result)) {
            throw new Exception("获取" + key + "值失败");
        }
        return result;
    }
}
