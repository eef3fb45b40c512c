package cn.nornerio.model.cli;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 目录树节点
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FileVo implements Serializable {

    // 节点id
    private String id;

    // 类型：0 目录，1 文件
    private int type;

    // 文件路径
    private String path;

    // 文件名
    private String name;

    // 父节点id，根节点为 "0"
    private String parentId;

    // 文件后缀，目录为空
    private String ext;

    // 文件大小，如 "123B"、"1.5KB"，目录为空
    private String size;
}
