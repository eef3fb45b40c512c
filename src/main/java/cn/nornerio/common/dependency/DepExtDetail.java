/*
 * Records one declaration of a component in a dependency file: its relation, depth, scope,
 * location, and the text and section used to find its line. Lombok @Data supplies accessors and
 * value equality over all fields. The seven-argument constructor leaves evidence, tag and lineNum
 * unset; Dependency fills them in afterwards, and lineNum 0 means no line was found.
 */
package cn.nornerio.common.dependency;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 依赖明细：组件在某个依赖文件中的一次声明（位置、深度、依赖关系等）
 */
@Data
@NoArgsConstructor
public class DepExtDetail implements Serializable {

    private static final long serialVersionUID = -5316264470862183749L;

    /**
     * 依赖关系，如 直接依赖/间接依赖
     */
    private String depRank;

    /**
     * 依赖深度
     */
    private String depth;

    /**
     * 作用域，如 compile
     */
    private String scope;

    /**
     * 明细类型，file 或 binary
     */
    private String type;

    /**
     * 声明位置，可能带行号及依赖路径，如 pom.xml:42
     */
    private String path;

    /**
     * 声明所在的原始文件路径
     */
    private String oriPath;

    /**
     * 在文件中查找声明时使用的文本
     */
    private String evidence;

    /**
     * 声明所在的区块标记，如 &lt;dependencies&gt;、require
     */
    private String tag;

    /**
     * 声明所在行号（从1开始），0 表示未找到
     */
    private int lineNum;

    /**
     * 是否为包自带的依赖
     */
    private boolean packageSelfed;

    public DepExtDetail(String depRank, String depth, String scope, String type, String path, String oriPath,
                        boolean packageSelfed) {
        this.depRank = depRank;
        this.depth = depth;
        this.scope = scope;
        this.type = type;
        this.path = path;
        this.oriPath = oriPath;
        this.packageSelfed = packageSelfed;
    }
}
