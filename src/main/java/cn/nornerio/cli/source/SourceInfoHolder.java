/*
 * Wraps a fresh SourceFileInfo that buildSourceInfo fills and returns.
 */
package cn.nornerio.cli.source;

import cn.nornerio.model.cli.SourceFileInfo;

public final class SourceInfoHolder {

    SourceFileInfo info = new SourceFileInfo();
}
