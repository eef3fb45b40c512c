package cn.nornerio.codecheck;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An ELF shared object whose version is only in its SONAME (read with readelf, Debian binutils). */
class NativeElfTest {

    @TempDir
    Path tmp;

    /** A minimal 64-bit ELF shared object: a PT_LOAD over the file and a PT_DYNAMIC holding DT_STRTAB, DT_STRSZ, DT_SONAME. */
    private static byte[] sharedObject(String soname) {
        byte[] strtab = ("\0" + soname + "\0").getBytes(StandardCharsets.US_ASCII);
        int dynamic = 64 + 2 * 56;
        int strings = dynamic + 4 * 16;
        int total = strings + strtab.length;
        ByteBuffer b = ByteBuffer.allocate(total).order(ByteOrder.LITTLE_ENDIAN);
        b.put(new byte[]{0x7f, 'E', 'L', 'F', 2, 1, 1}).position(16);
        b.putShort((short) 3).putShort((short) 0x3E).putInt(1).putLong(0).putLong(64).putLong(0).putInt(0)
                .putShort((short) 64).putShort((short) 56).putShort((short) 2).putShort((short) 64)
                .putShort((short) 0).putShort((short) 0);
        b.putInt(1).putInt(4).putLong(0).putLong(0).putLong(0).putLong(total).putLong(total).putLong(0x1000);
        b.putInt(2).putInt(6).putLong(dynamic).putLong(dynamic).putLong(dynamic).putLong(64).putLong(64).putLong(8);
        b.putLong(5).putLong(strings).putLong(10).putLong(strtab.length).putLong(14).putLong(1).putLong(0).putLong(0);
        b.put(strtab);
        return b.array();
    }

    @Test
    void sonameVersionOfSharedObjectIsItsVersion() throws IOException {
        JSONObject result = ProjectJobs.analyse(tmp, "elf", Map.of("libdemo.so", sharedObject("libdemo.so.1.2.3"),
                "libisofs.so", sharedObject("libisofs.so.6")));
        assertTrue(ProjectJobs.dependencies(result).containsAll(Set.of("elf-cmake libdemo.so 1.2.3", "elf-cmake libisofs.so 6")),
                result.toJSONString());
    }
}
