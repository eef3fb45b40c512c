/*
 * Builds two small PE32+ images in memory, each with a version resource: an executable importing
 * zlib1.dll and a DLL importing KERNEL32.dll. Both go through a Phase_12 analysis. pe lays out one
 * .data section holding the resource tree and the import table, then writes the DOS, PE and
 * optional headers that point at them. versionInfo and entry build the nested VS_VERSIONINFO
 * blocks that pe embeds.
 */
package cn.nornerio.codecheck;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Native Windows binaries (.exe, .dll): the pyConfig scripts tell native from .NET and list the imported
 * libraries, the version resource gives name and version, and the "C Binary Analyzer" hook links them.
 */
class NativePeBinaryTest {

    @TempDir
    Path tmp;

    @Test
    void importedDllIsAChildOfTheExecutable() throws IOException {
        // app.exe imports zlib1.dll, the other file in the zip, so the DLL is expected as its
        // child. KERNEL32.dll is not in the zip.
        JSONObject result = ProjectJobs.analyse(tmp, "pe", Map.of(
                "app.exe", pe("zlib1.dll", "app", "2.0.1"),
                "zlib1.dll", pe("KERNEL32.dll", "zlib", "1.2.13")));
        assertTrue(ProjectJobs.dependencies(result).containsAll(Set.of("cmake app 2.0.1", "cmake zlib 1.2.13")),
                result.toJSONString());
        assertTrue(ProjectJobs.treeEdges(result).contains("app 2.0.1 > zlib 1.2.13"), result.toJSONString());
    }

    /**
     * A minimal PE32+ image with one section at RVA 0x1000 holding a version resource (InternalName,
     * FileVersion) and an import table naming one library.
     */
    private static byte[] pe(String imported, String internalName, String fileVersion) {
        // The section lies at file offset 0x200 and RVA 0x1000, so an offset in s plus 0x1000
        // gives its RVA.
        ByteBuffer s = le(0x400);
        byte[] version = versionInfo(internalName, fileVersion);
        // The resource tree has three directories (type 16, name 1, language 0x409), each with one
        // ID entry. The high bit marks a subdirectory, and the 24-byte levels follow one another
        // at 0, 24 and 48.
        for (int[] dir : new int[][]{{16, 24 | 0x80000000}, {1, 48 | 0x80000000}, {0x409, 72}}) {
            // 1L << 48 sets the ID-entry count to 1 in the last two bytes of the 16-byte directory
            // header.
            s.putInt(0).putInt(0).putLong(1L << 48).putInt(dir[0]).putInt(dir[1]);
        }
        // The data entry at 72 holds the RVA of the version bytes at 88 just after it, their size,
        // a codepage and a reserved word.
        s.putInt(0x1000 + 88).putInt(version.length).putInt(0).putInt(0).put(version);
        int resourceSize = s.position();
        // Imports are aligned to 8. A 20-byte descriptor and its all-zero terminator take 40
        // bytes. Next come a 16-byte lookup table and a hint of 0 with the function name f, and
        // the library name sits at hint+4.
        int imports = align(s.position(), 8);
        int lookup = imports + 40;
        int hint = lookup + 16;
        int name = hint + 4;
        s.position(imports).putInt(0x1000 + lookup).putInt(0).putInt(0).putInt(0x1000 + name).putInt(0x1000 + lookup);
        s.position(lookup).putLong(0x1000 + hint);
        s.position(hint).put(new byte[]{0, 0, 'f', 0}).put(imported.getBytes(StandardCharsets.US_ASCII)).put((byte) 0);
        int sectionSize = s.position();

        ByteBuffer h = le(0x200 + 0x400);
        h.put(0, (byte) 'M').put(1, (byte) 'Z').putInt(0x3C, 0x40).position(0x40);
        // The PE header declares AMD64 and one section. The optional header is 240 bytes: 112
        // fixed plus 16 data directories of 8 bytes.
        h.putInt(0x4550).putShort((short) 0x8664).putShort((short) 1).putInt(0).putInt(0).putInt(0)
                .putShort((short) 240).putShort((short) 0x22);
        h.putShort((short) 0x20b).putShort((short) 14).putInt(0).putInt(0x400).putInt(0).putInt(0).putInt(0x1000);
        h.putLong(0x140000000L).putInt(0x1000).putInt(0x200).putLong(6).putLong(6).putInt(0x2000)
                .putInt(0x200).putInt(0).putShort((short) 3).putShort((short) 0x160)
                .putLong(0x100000).putLong(0x1000).putLong(0x100000).putLong(0x1000).putInt(0).putInt(16);
        // The export directory is empty. Import points at the descriptor with size 40, and
        // resource at RVA 0x1000 over resourceSize; the other 13 directories stay zero.
        h.putLong(0).putInt(0x1000 + imports).putInt(40).putInt(0x1000).putInt(resourceSize);
        h.position(h.position() + 13 * 8);
        // The .data section header gives the virtual size, RVA 0x1000 and 0x400 raw bytes at file
        // offset 0x200, flagged as readable, writable initialized data.
        h.put(".data\0\0\0".getBytes(StandardCharsets.US_ASCII)).putInt(sectionSize).putInt(0x1000).putInt(0x400)
                .putInt(0x200).putInt(0).putInt(0).putInt(0).putInt(0xC0000040);
        h.position(0x200).put(s.array());
        return h.array();
    }

    /** VS_VERSIONINFO with a fixed file info and one string table (040904b0). */
    private static byte[] versionInfo(String internalName, String fileVersion) {
        // valueLength -1 makes entry count UTF-16 units, terminator included, and type 1 marks
        // text.
        byte[] strings = concat(entry("FileVersion", utf16(fileVersion), 1, -1, new byte[0]),
                entry("InternalName", utf16(internalName), 1, -1, new byte[0]));
        byte[] table = entry("040904b0", new byte[0], 1, 0, strings);
        byte[] stringFileInfo = entry("StringFileInfo", new byte[0], 1, 0, table);
        // The 52-byte fixed file info sets only its signature and structure version, so its
        // numeric versions are zero.
        ByteBuffer fixed = le(52).putInt(0xFEEF04BD).putInt(0x10000);
        return entry("VS_VERSION_INFO", fixed.array(), 0, 52, stringFileInfo);
    }

    /** One version-resource block: length, value length, type, key, padding, value, padding, children. */
    private static byte[] entry(String key, byte[] value, int type, int valueLength, byte[] children) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Six bytes are reserved here for length, value length and type, which are filled in once
        // the size is known.
        b.writeBytes(new byte[6]);
        b.writeBytes(utf16(key));
        // Padding after the key and after the value keeps both on 4-byte boundaries. For example,
        // the key FileVersion ends at 30 and is padded to 32.
        b.writeBytes(new byte[align(b.size(), 4) - b.size()]);
        b.writeBytes(value);
        b.writeBytes(new byte[align(b.size(), 4) - b.size()]);
        b.writeBytes(children);
        ByteBuffer out = ByteBuffer.wrap(b.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        // The length counts the block without its trailing padding.
        out.putShort((short) out.capacity()).putShort((short) (valueLength >= 0 ? valueLength : value.length / 2))
                .putShort((short) type);
        // Zero padding to a multiple of 4 lets concat put sibling blocks end to end and keep them
        // aligned.
        byte[] padded = new byte[align(out.capacity(), 4)];
        System.arraycopy(out.array(), 0, padded, 0, out.capacity());
        return padded;
    }

    private static byte[] utf16(String s) {
        return (s + "\0").getBytes(StandardCharsets.UTF_16LE);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static int align(int n, int to) {
        // Rounds up to a multiple of to: align(30, 4) = 32 and align(32, 4) = 32.
        return (n + to - 1) / to * to;
    }
}
