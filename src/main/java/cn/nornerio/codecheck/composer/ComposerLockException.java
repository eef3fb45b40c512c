/*
 * Unchecked exception that ComposerLockParser.process throws to wrap JSON reading and parsing
 * failures, keeping the original cause.
 */
package cn.nornerio.codecheck.composer;

import javax.annotation.concurrent.ThreadSafe;

/**
 * 在Composer <b>.lock</ b>文件解析期间可能引发的异常
 *
 */
@ThreadSafe
public final class ComposerLockException extends RuntimeException {

	public ComposerLockException() {

	}

	public ComposerLockException( final java.lang.String message,
	                              final java.lang.Throwable cause ) {
		super(message, cause);
	}
}
