/*
 * Builds ELF images byte by byte for two checks. In the first, two shared objects go through a
 * whole Phase_12 run, and each is expected to take its version from the suffix of its SONAME. In
 * the second, synthetic Go build info is read directly with GoBuildInfoReader against an ELF that
 * has one null section header. goSegment places the build info in an Archive section at a chosen
 * address, and goBuildInfo reduces the reader's Component to one comparable string.
 */
package cn.nornerio.codecheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.nornerio.codecheck.model.Archive;
import cn.nornerio.codecheck.model.Component;
import cn.nornerio.codecheck.model.Section;
import cn.nornerio.codecheck.utils.binary.GoBuildInfoReader;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.fornwall.jelf.ElfFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An ELF shared object whose version is only in its SONAME (read with readelf, Debian binutils), and the Go build
 * info that the Go ELF step of an image scan reads from a binary.
 */
class NativeElfTest {

    @TempDir
    Path tmp;

    /** A minimal 64-bit ELF shared object: a PT_LOAD over the file and a PT_DYNAMIC holding DT_STRTAB, DT_STRSZ, DT_SONAME. */
    private static byte[] sharedObject(String soname) {
        // The leading NUL makes 1 the string-table index of the SONAME, which is the value the
        // DT_SONAME entry below uses.
        byte[] strtab = ("\0" + soname + "\0").getBytes(StandardCharsets.US_ASCII);
        // The layout is a 64-byte ELF header and two 56-byte program headers, so the dynamic table
        // starts at 176. Four 16-byte dynamic entries then put the strings at 240.
        int dynamic = 64 + 2 * 56;
        int strings = dynamic + 4 * 16;
        int total = strings + strtab.length;
        ByteBuffer b = ByteBuffer.allocate(total).order(ByteOrder.LITTLE_ENDIAN);
        // The ELF identification holds the magic, the 64-bit class, little-endian data and version
        // 1; the rest of the 16 ident bytes stay zero.
        b.put(new byte[]{0x7f, 'E', 'L', 'F', 2, 1, 1}).position(16);
        // The header is that of a shared object (type 3) for x86-64. Its program headers sit at
        // offset 64, and it has no section headers.
        b.putShort((short) 3).putShort((short) 0x3E).putInt(1).putLong(0).putLong(64).putLong(0).putInt(0)
                .putShort((short) 64).putShort((short) 56).putShort((short) 2).putShort((short) 64)
                .putShort((short) 0).putShort((short) 0);
        // PT_LOAD maps the whole file at address 0, so virtual addresses equal file offsets and
        // the dynamic table can use file offsets as addresses.
        b.putInt(1).putInt(4).putLong(0).putLong(0).putLong(0).putLong(total).putLong(total).putLong(0x1000);
        b.putInt(2).putInt(6).putLong(dynamic).putLong(dynamic).putLong(dynamic).putLong(64).putLong(64).putLong(8);
        // The dynamic entries are DT_STRTAB, DT_STRSZ, DT_SONAME pointing at index 1, and the
        // closing DT_NULL.
        b.putLong(5).putLong(strings).putLong(10).putLong(strtab.length).putLong(14).putLong(1).putLong(0).putLong(0);
        b.put(strtab);
        return b.array();
    }

    @Test
    void sonameVersionOfSharedObjectIsItsVersion() throws IOException {
        JSONObject result = ProjectJobs.analyse(tmp, "elf", Map.of("libdemo.so", sharedObject("libdemo.so.1.2.3"),
                "libisofs.so", sharedObject("libisofs.so.6")));
        // The part after .so becomes the version, whether it has three parts or one. containsAll
        // lets any other findings pass.
        assertTrue(ProjectJobs.dependencies(result).containsAll(Set.of("elf-cmake libdemo.so 1.2.3", "elf-cmake libisofs.so 6")),
                result.toJSONString());
    }

    /**
     * A loadable segment at {@code start} holding Go build info as Go up to 1.17 writes it, 16 bytes in: its header
     * points at the headers (address, length) of the version string and of the module text.
     */
    private static Archive goSegment(long start, long versionHeader, long modHeader) {
        // Sixteen bytes frame the module text at each end. The expected results show that these
        // bytes are never taken as modules.
        byte[] mod = ("0123456789abcdefpath\texample.org/app\nmod\texample.org/app\t(devel)\t\n"
                + "dep\texample.org/lib\tv1.0.0\t\n0123456789abcdef").getBytes(StandardCharsets.US_ASCII);
        ByteBuffer b = ByteBuffer.allocate(256 + mod.length).order(ByteOrder.LITTLE_ENDIAN);
        // The build info starts 16 bytes in: the marker, pointer size 8, a little-endian flag,
        // then the absolute addresses of the two string headers.
        b.position(16);
        b.put((byte) 0xff).put(" Go buildinf:".getBytes(StandardCharsets.US_ASCII)).put((byte) 8).put((byte) 0)
                .putLong(start + versionHeader).putLong(start + modHeader);
        // Each string header is an address and a length. The version sits at offset 96 with length
        // 6, and the module text at 256 with its full length; both addresses are offset by start.
        b.putLong(64, start + 96).putLong(72, 6).putLong(128, start + 256).putLong(136, mod.length);
        b.position(96).put("go1.17".getBytes(StandardCharsets.US_ASCII)).position(256).put(mod);
        Archive archive = new Archive();
        archive.entries.add(new Section("1", 0, start, b.capacity(), false, b.array()));
        return archive;
    }

    /** The version and the modules read; the ELF (a null section only) gives the address 0 of its first loadable segment. */
    private static String goBuildInfo(Archive archive) throws IOException {
        byte[] so = sharedObject("app");
        // Adds one all-zero 64-byte section header at the end of the file. e_shoff (offset 40) is
        // pointed at it, and e_shnum (offset 60) is set to 1.
        byte[] elf = ByteBuffer.wrap(Arrays.copyOf(so, so.length + 64)).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(40, so.length).putShort(60, (short) 1).array();
        Component info = GoBuildInfoReader.readBuildInfo(archive, ElfFile.from(elf));
        return info.goVersion + " " + info.packages.stream().map(p -> p.name + "@" + p.version).collect(Collectors.toList());
    }

    @Test
    void goBuildInfoIsFoundInTheSegmentAndWhatCannotBeReadIsLeftOut() throws IOException {
        // Only the dep line becomes a package, with the v of v1.0.0 removed; the main module's mod
        // line is not listed.
        assertEquals("go1.17 [example.org/lib@1.0.0]", goBuildInfo(goSegment(0, 64, 128)));
        // The module text, the version string or the whole build info lies outside the segment.
        assertEquals("go1.17 []", goBuildInfo(goSegment(0, 64, 0x7000)));
        assertEquals("null []", goBuildInfo(goSegment(0, 0x7000, 128)));
        // The segment starts at 0x1000 while the ELF gives address 0, so the reader finds no build
        // info at all.
        assertEquals("null []", goBuildInfo(goSegment(0x1000, 64, 128)));
    }
}
