package cn.nornerio.common.repository.entity;

import java.io.Serializable;

/**
 * jar 包信息
 */
public class JarInfo implements Serializable {

    private static final long serialVersionUID = -1470390917862358219L;
}
