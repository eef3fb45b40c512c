/*
 * Wraps a stream so that construction fails with EmptyStreamException when the stream yields no
 * bytes, while the stream's first byte stays readable by callers.
 */
package cn.nornerio.codecheck.utils;

import com.google.common.base.Preconditions;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

final class NonEmptyInputStream extends FilterInputStream {

    public NonEmptyInputStream(InputStream inputStream) throws IOException {
        super(new PushbackInputStream(inputStream));
        Preconditions.checkArgument(inputStream != null, "The InputStream is mandatory");
        PushbackInputStream pushbackInputStream = (PushbackInputStream) in;
        // The first byte is read through the pushback wrapper and then pushed back, so callers
        // still see the full stream; an IOException from this read propagates out of the
        // constructor.
        int firstByte = pushbackInputStream.read();
        if (firstByte == -1) {
            throw new EmptyStreamException("No byte can be read from stream " + inputStream);
        }
        pushbackInputStream.unread(firstByte);
    }

    /**
     * 流中没有可读取的字节时抛出
     */
    public static final class EmptyStreamException extends RuntimeException {
        public EmptyStreamException(final String message) {
            super(message);
        }
    }
}
