/*
 * Holds data for one line of a file; Lombok generates equals, hashCode and toString over all
 * fields. The filter code here only reads and writes filteredLine, which each processor narrows
 * and which marks the line as skipped when empty.
 */
package cn.nornerio.common.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 行数据实体类  -- 每行
 */
@EqualsAndHashCode
@ToString
public final class FileLineBean implements Serializable {

    String fileName;	//行代码对应的文件名
    String filePath;	//行代码对应的文件路径
    int lineNum;		//行号
    int removalLineNum;	//该行在去除注释情况下的行号
    public String filteredLine; //去除注释情况下行代码
    String lineHex;		//行哈希
    String zipGav;		//所在包的gav值
    String ext;			//文件后缀
    String head;
    List<String> license = new ArrayList<>();
    String fileHex;		//对应文件的hex
    String copyright = "";
    String filedb;		//行所在的文件库
    String lang;		//文件语言类型
    String requestUuid;
    String licMD5;
    String orgId;       //业务id
}
