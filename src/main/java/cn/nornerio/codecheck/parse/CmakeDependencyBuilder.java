/*
 * Turns one parsed cmake/vcpkg component (name and version) into a virtual dependency tied to the
 * file that declares it. toDependency derives a checksum and every path field from the
 * "name:version" pair, adds a cmake purl when one can be built, and records the declaring file and
 * the quoted name to search for.
 */
package cn.nornerio.codecheck.parse;

import cn.nornerio.common.dependency.Confidence;
import cn.nornerio.common.dependency.Dependency;
import cn.nornerio.common.dependency.naming.PackageURL;
import cn.nornerio.common.dependency.naming.PackageURLBuilder;
import cn.nornerio.common.dependency.naming.PurlIdentifier;
import cn.nornerio.common.utils.Checksum;
import cn.nornerio.common.utils.Utils;

import com.github.packageurl.MalformedPackageURLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * cmake 依赖对象构造器类，用于将解析出的依赖构造为虚拟依赖
 *
 */
public class CmakeDependencyBuilder {
    private static final Logger LOGGER = LoggerFactory.getLogger(CmakeDependencyBuilder.class);
    // 组件名称
    String name;
    // 组件版本
    String version;

    /**
     * @param name     组件名称
     * @param version  组件版本号
     */
    public CmakeDependencyBuilder(String name, String version) {
        this.name = name;
        this.version = version;
    }

    /**
     * 将解析出的依赖信息构建成为虚拟依赖
     *
     * @param baseDep 声明该依赖的文件对应的依赖对象
     * @return 目标依赖对象
     */
    public final Dependency toDependency(Dependency baseDep) {
        Dependency dependency = new Dependency();
        // 语言生态设为 cmake
        dependency.setEcosystem("cmake");
        // The hash is the SHA-1 of "name:version", for example "zlib:1.3". The same pair always
        // gives the same hash, and different versions give different ones.
        String sha1sum = Checksum.getSHA1Checksum(String.format("%s:%s", this.name, this.version));
        dependency.setSha1sum(sha1sum);
        // 组件名称
        dependency.setName(this.name);
        // 组件版本
        dependency.setVersion(this.version);
        // 依赖包即自身，填充所有的路径
        String filePath = String.format("%s:%s", this.name, this.version);
        dependency.setDisplayFileName(filePath);
        dependency.setPackagePath(filePath);
        dependency.setFileName(filePath);
        dependency.setFilePath(filePath);
        dependency.setActualFilePath(filePath);
        dependency.setVirtual(true);

        try {
            // 构造 purl 标识
            PackageURL purl = PackageURLBuilder.aPackageURL().withType("cmake").withName(this.name).withVersion(this.version).build();
            dependency.addSoftwareIdentifier(new PurlIdentifier(purl, Confidence.HIGHEST));
        } catch (MalformedPackageURLException e) {
            LOGGER.debug("无法为{}构建PackageURL，原因：{}", filePath, e);
        }
        // 查找依赖声明行数
        String fileContent = Utils.getFileContent(baseDep.getActualFile());
        // The name is wrapped in double quotes, as in "\"zlib\"", so the search matches the name
        // as a quoted string in the declaring file.
        String identify = String.format("\"%s\"", this.name);
        // The location is the declaring file's path with no line number added, and the detail is
        // filed under "dependencies".
        dependency.setDepExtDetail("直接依赖", baseDep.getDepth(), "compile", "file", baseDep.getFilePath(), baseDep.getFilePath(), fileContent, identify, "dependencies", false);
        return dependency;
    }
}
