/*
 * Adds no fields and inherits the coordinate-only equality of MavenArtifact.
 */
package cn.nornerio.common.data.nexus;

/**
 * 仓库查询返回的 maven 构件信息
 */
public class MavenArtifactExtend extends MavenArtifact {

    private static final long serialVersionUID = -6021931790823345178L;
}
