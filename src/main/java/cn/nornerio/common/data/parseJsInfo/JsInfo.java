/*
 * Declares no fields or methods beyond its serialization identifier.
 */
package cn.nornerio.common.data.parseJsInfo;

import java.io.Serializable;

/**
 * js 组件信息
 */
public class JsInfo implements Serializable {

    private static final long serialVersionUID = 4372301588546196618L;
}
