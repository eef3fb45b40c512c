/*
 * Resolves Maven version strings that use ${...} placeholders against parsed POM models, and
 * returns the input unchanged whenever no value is found or any lookup throws.
 */
package cn.nornerio.codecheck.utils;

import cn.nornerio.common.utils.Utils;

import java.util.Iterator;
import java.util.List;

import org.apache.maven.model.Model;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MavenVersionResolver {
    private static final Logger LOGGER = LoggerFactory.getLogger(MavenVersionResolver.class);
    /**
     * 解析变量属性的版本信息
     * 优先从properties获取，如果没有再找项目版本号，最后找父项目版本号
     */
    public static String resolveProperty(String version, Model model) {
        try {
            // "${spring.version}" becomes the key "spring.version"; a literal "1.0" becomes key
            // "1.0", which is normally absent, and is returned unchanged.
            String key = version.replace("${", "").replace("}", "");
            String value = model.getProperties().getProperty(key);
            if (Utils.isNotEmpty(value)) {
                return value;
            } else if (version.contains("project.version")) {
                String pVersion = model.getVersion();
                if (Utils.isNotEmpty(pVersion)) {
                    return pVersion;
                } else {
                    // A model without a parent throws here, which is logged and leads to the
                    // original string being returned.
                    pVersion = model.getParent().getVersion();
                    if (Utils.isNotEmpty(pVersion)) {
                        return pVersion;
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("获取version属性值失败，原因：{}", e.getMessage());
        }
        return version;
    }

    /**
     * 从父级获取版本信息
     */
    public static String resolveVersionFromParents(String version, Model model, List<Model> models) {
        try {
            // The direct parent's version is used only when it is concrete, meaning it contains no
            // "$".
            if ("${parent.version}".equals(version) && Utils.isNotEmpty(model.getParent().getVersion()) && !model.getParent().getVersion().contains("$")) {
                return model.getParent().getVersion();
            }
            // Otherwise the first model whose artifactId equals the parent's is used to resolve
            // properties; group ids are not compared.
            String artifactId = model.getParent().getArtifactId();
            Iterator<Model> it = models.iterator();
            while (it.hasNext()) {
                Model candidate = it.next();
                if (artifactId.equals(candidate.getArtifactId())) {
                    return resolveProperty(version, candidate);
                }
            }
        } catch (Exception e) {
            LOGGER.error("从全局获取版本值失败，原因：{} ", e.getMessage());
        }
        return version;
    }
}
