/*
 * Decodes a signed integer from the start of a byte array in one of four width and byte-order
 * formats, and returns 0 for any other format.
 */
package cn.nornerio.codecheck.utils.binary;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class ByteOrderReader {
    // 按长度和字节序从字节数组开头读取数值：0 - 4字节大端；1 - 4字节小端；2 - 8字节大端；3 - 8字节小端；其他返回0
    public static long readValue(byte format, byte[] buf) {
        long ret_val = 0;
        switch (format) {
            case 0: //4 bytes - Big-Endian;
                // getInt is sign-extended to long, so the bytes FF FF FF FF give -1. A buffer
                // shorter than the width throws BufferUnderflowException.
                ret_val = ByteBuffer.wrap(buf).order(ByteOrder.BIG_ENDIAN).getInt();
                break;
            case 1: //4 bytes - Little-Endian;
                ret_val = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).getInt();
                break;
            case 2: //8 bytes - Big-Endian;
                ret_val = ByteBuffer.wrap(buf).order(ByteOrder.BIG_ENDIAN).getLong();
                break;
            case 3: //8 bytes - Little-Endian;
                ret_val = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).getLong();
                break;
            default:
                break;
        }
        return ret_val;
    }
}
