/*
 * Reads the single JSON object written by `go mod edit -json` and turns it into the inherited
 * package list and dependency tree. process reads the stream once and collects each Require entry
 * and the Old side of each Replace entry as path/version pairs, with any leading "v" removed. It
 * then calls buildTree with the Module path as the root. The module itself is appended to packages
 * only after the tree is built, and only when its version is known. JSON read, state and type
 * errors surface as AnalysisException.
 */
package cn.nornerio.codecheck.golang;

import cn.nornerio.codecheck.exception.AnalysisException;
import cn.nornerio.common.utils.Utils;

import java.io.InputStream;

import javax.annotation.concurrent.NotThreadSafe;
import javax.json.Json;
import javax.json.JsonException;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.stream.JsonParsingException;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 将go.mod解析为JSON对象列表
 *
 */
@NotThreadSafe
public class GoModJsonParser extends GoModParser {
    /**
     * {@link JsonReader}的JSON阅读器实例。
     */
    private final JsonReader reader;
    private static final Logger LOGGER = LoggerFactory.getLogger(GoModJsonParser.class);

    /**
     * 构造GoModJsonParser的实例。
     *
     * @param inputStream 输入流，即<code> go mod edit -json </code>的输出。
     */
    public GoModJsonParser(final InputStream inputStream) {
        super();
        LOGGER.debug("创建一个ComposerLockParser");
        // Only creates the reader; nothing is read from the stream until process runs.
        this.reader = Json.createReader(inputStream);
    }

    /**
     * 解析输入流并构建一组<code> go.mod </code>包。
     */
    @Override
    @SneakyThrows
    public final void process() {
        try {
            LOGGER.debug("开始解析go.mod");
            // JSON解析异常时，抛出解析异常
            JsonObject result = reader.readObject();
            String pkgPath, pkgVersion;
            JsonObject obj;

            if(result.containsKey("Require")) {
                try {
                    for(JsonObject require : result.getJsonArray("Require").getValuesAs(JsonObject.class)) {
                        obj = require;
                        pkgPath = obj.getString("Path");
                        pkgVersion = obj.getString("Version");
                        // Example: "v3.3.1+incompatible" becomes "3.3.1+incompatible"; a version
                        // without a leading "v" is kept as is.
                        if(pkgVersion.startsWith("v")) {        // go mod versions like v0.0.0, v3.3.1+incompatible
                            pkgVersion = pkgVersion.substring(1);
                        }
                        // Entries are appended without deduplication, so a path listed in both
                        // Require and Replace is added twice.
                        packages.add(new GoModRequirement(pkgPath, pkgVersion));
                    }
                } catch (Exception e) {
                }
            }
            if(result.containsKey("Replace")) {
                try {
                    for(JsonObject replace : result.getJsonArray("Replace").getValuesAs(JsonObject.class)) {
                        // Only the Old side of a replacement is recorded; the New path and version
                        // are never read.
                        obj = replace.getJsonObject("Old");
                        pkgPath = obj.getString("Path");

                        try {
                            pkgVersion = obj.getString("Version");
                        } catch (Exception e) {
                            // 存在一个替换规则，其作用于本地目录
                            // 例如："Old": { "Path": "xxx" }, "New": { "Path": "."}。
                            // 在这种情况下，没有新的版本来替换旧版本。所以直接跳过。
                            continue;
                        }
                        if(pkgVersion.startsWith("v")) {        // go mod versions like v0.0.0, v3.3.1+incompatible
                            pkgVersion = pkgVersion.substring(1);
                        }
                        packages.add(new GoModRequirement(pkgPath, pkgVersion));
                    }
                } catch (Exception e) {
                }
            }
            String module = "";
            String version = "";
            if(result.containsKey("Module")) {
                obj = result.getJsonObject("Module");
                module = obj.getString("Path");
                try {
                    // When Module has no Version key, getString throws for the missing key and the
                    // version becomes the "unknown" marker, which keeps the module out of packages
                    // below.
                    version = obj.getString("Version");
                } catch (Exception ex) {
                    version = "unknown";
                }
                if(version.startsWith("v")) {        // go mod versions like v0.0.0
                    version = version.substring(1);
                }
            }
            // Called before the module is appended, so the root's children are the dependencies
            // only.
            this.buildTree(module, version);
            if(Utils.isNotEmpty(module) && !"unknown".equals(version)) {
                packages.add(new GoModRequirement(module, version));
            }
        } catch (final JsonParsingException e) {
            throw new AnalysisException("解析流时出错", e);
        } catch (final JsonException e) {
            throw new AnalysisException("读取流时出错", e);
        } catch (final IllegalStateException e) {
            // A JsonReader allows one read call, so a second process call on the same instance
            // ends here.
            throw new AnalysisException("go mod流中的非法状态", e);
        } catch (final ClassCastException e) {
            // Raised when Module or its Path is not the JSON type the getters expect.
            throw new AnalysisException("JSON与`go mod edit -json`的输出不完全匹配", e);
        }
    }
}
