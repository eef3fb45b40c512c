/*
 * Holds one module path and version, and turns a given name and version into a Dependency that
 * shares its parent's actual file. The constructor stores the path as both path and name.
 * createDependency reads none of these fields and uses only its arguments. It sets the display
 * name and package path, a synthetic file path and its SHA-1, and a package URL identifier, or a
 * generic golang: one when building that fails. It also copies extended details from the parent.
 */
package cn.nornerio.codecheck.golang;

import cn.nornerio.common.dependency.Confidence;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.dependency.naming.GenericIdentifier;
import cn.nornerio.common.dependency.naming.PackageURL;
import cn.nornerio.common.dependency.naming.PackageURLBuilder;
import cn.nornerio.common.dependency.naming.PurlIdentifier;
import cn.nornerio.common.utils.Checksum;
import cn.nornerio.common.utils.Utils;

import com.github.packageurl.MalformedPackageURLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * go.mod 中的一条模块依赖（require 或 replace 的旧模块）
 */
public class GoModRequirement {

    private static final Logger LOGGER = LoggerFactory.getLogger(GoModRequirement.class);

    private static final String ECOSYSTEM = "Golang";

    /**
     * 模块路径，如 github.com/pkg/errors
     */
    public final String path;

    /**
     * 依赖名称，即模块路径
     */
    public final String name;

    /**
     * 模块版本，已去掉前缀 v
     */
    public final String version;

    /**
     * @param path 模块路径
     * @param version 模块版本
     */
    public GoModRequirement(String path, String version) {
        // path and name always hold the same string, and version is stored exactly as passed.
        this.path = path;
        this.name = path;
        this.version = version;
    }

    /**
     * 以 go.mod 文件为父依赖，创建该模块对应的依赖
     *
     * @param parent go.mod 文件对应的依赖
     * @param name 依赖名称
     * @param version 依赖版本
     * @return 新建的依赖
     */
    public final Dependency createDependency(Dependency parent, String name, String version) {
        Dependency dependency = new Dependency(parent.getActualFile(), true);
        dependency.setEcosystem(ECOSYSTEM);
        dependency.setDisplayFileName(name + ":" + version);
        dependency.setName(name);
        dependency.setVersion(version);
        dependency.setPackagePath(String.format("%s:%s", name, version));
        // 路径中包含 go.mod 的路径，不同 go.mod 下的同一模块得到不同的校验值
        String filePath = String.format("%s:%s/%s", parent.getFilePath(), name, version);
        dependency.setFilePath(filePath);
        // The hash is over the path text, not any file contents. For example, parent /p/go.mod
        // with name a and version 1.0 hashes the string /p/go.mod:a/1.0.
        dependency.setSha1sum(Checksum.getSHA1Checksum(filePath));
        try {
            PackageURL packageURL = PackageURLBuilder.aPackageURL().withType(ECOSYSTEM).withName(name)
                    .withVersion(version).build();
            dependency.addSoftwareIdentifier(new PurlIdentifier(packageURL, Confidence.HIGHEST));
        } catch (MalformedPackageURLException e) {
            LOGGER.warn("为{}构建PackageURL错误：{}", name, e.getMessage());
            String id = Utils.isEmpty(version) ? name : name + "@" + version;
            dependency.addSoftwareIdentifier(new GenericIdentifier("golang:" + id, Confidence.HIGHEST));
        }
        // Each call reads the parent's whole file and stores it in the extended detail, using the
        // parent's depth and the parent's path for both source fields.
        String content = Utils.getFileContent(parent.getActualFile());
        dependency.setDepExtDetail("直接依赖", parent.getDepth(), "compile", "file", parent.getFilePath(),
                parent.getFilePath(), content, name, "require", false);
        return dependency;
    }

    @Override
    public String toString() {
        return path + ": " + version;
    }

}
