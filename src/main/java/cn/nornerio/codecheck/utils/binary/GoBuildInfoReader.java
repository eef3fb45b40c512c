/*
 * Extracts the Go version and the module dependency list from an ELF binary's build-info block.
 * readSegments must run first, because it fills archive.entries, the only place readBytesAtAddress
 * looks when mapping an address to bytes. readBuildInfo finds the block and reads its header to
 * pick the pointer width and byte order. It then follows two pointers through readPointerData to a
 * version string and a module text, which parseBuildInfoText turns into PackageInfo entries. Any
 * failure returns the Component with an empty package list.
 */
package cn.nornerio.codecheck.utils.binary;

import cn.nornerio.codecheck.model.Archive;
import cn.nornerio.codecheck.model.Component;
import cn.nornerio.codecheck.model.PackageInfo;
import cn.nornerio.codecheck.model.Section;

import cn.nornerio.common.utils.Utils;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fornwall.jelf.ElfFile;
import net.fornwall.jelf.ElfSection;
import net.fornwall.jelf.ElfSegment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoBuildInfoReader {

    private static final Logger LOGGER = LoggerFactory.getLogger(GoBuildInfoReader.class);

    public static void readSegments(Archive archive, ElfFile elf, byte[] bytes) {
        //解段
        List<Section> sections = new ArrayList<>();
        for (int i = 0; i < elf.num_ph; i++) {
            ElfSegment ph = elf.getProgramHeader(i);
            // Headers that reach outside the file are skipped. Comparing file_size with
            // bytes.length - offset, rather than adding offset and file_size, keeps the check from
            // overflowing.
            if (ph.offset < 0 || ph.file_size < 0 || ph.offset > bytes.length
                    || ph.file_size > bytes.length - ph.offset) {
                LOGGER.debug("skip program header {}: offset {}, size {}", i, ph.offset, ph.file_size);
                continue;
            }
            byte[] data = new byte[(int) ph.file_size];
            System.arraycopy(bytes, (int) ph.offset, data, 0, data.length);
            sections.add(new Section(ph.type + "", ph.offset, ph.virtual_address
                    , ph.file_size, ph.isWriteable(), data));
        }
        archive.entries = sections;
    }

    public static Component readBuildInfo(Archive archive, ElfFile elf) {
        Component component = new Component();
        // 未读到构建信息时返回空的依赖列表
        component.packages = Lists.newArrayList();
        long build_inf_adr = findBuildInfoAddress(elf);
        //查找'\xff Go buildinf:' adr的64k数据
        byte[] data = readBytesAtAddress(archive, build_inf_adr, 64 * 1024);
        if (data == null) {
            return component;
        }

        List<Byte> bslist = toList(data);
        byte[] magic2nd = new byte[data.length - 1];
        System.arraycopy(data, 1, magic2nd, 0, magic2nd.length);

        //'\xff Go buildinf:' 判断一个文件是否是go二进制程序
        String magic3rd = BinaryFileUtils.decodeString(magic2nd, magic2nd.length, "");
        // The header starts with byte 0xff (signed -1) followed by the "Go buildinf:" text. The
        // search gives up once fewer than 32 bytes remain.
        while (!(data[0] == -1 && magic3rd.trim().startsWith("Go buildinf:"))) {
            if (bslist.size() < 32) {
                return component;
            }
            // 标记按16字节对齐，不在开头时向后查找
            bslist = bslist.subList(16, bslist.size());
            data = toByteArray(bslist);
            magic3rd = BinaryFileUtils.decodeString(Arrays.copyOfRange(data, 1, data.length), data.length - 1, "");
        }
        //获取第14、15字节，判断指针长度和字节顺序
        byte pointerSize = bslist.get(14);
        if ((pointerSize != 4 && pointerSize != 8) || bslist.size() < 16 + 2 * pointerSize) {
            return component;
        }
        boolean flag_endian = bslist.get(15) != 0;
        byte[] pointerStart = toByteArray(bslist);
        // This maps the header to a ByteOrderReader format: width 8 with byte 15 zero gives 3,
        // which is 8-byte little-endian.
        final int valueFormat = pointerSize == 4 ? (flag_endian ? 0 : 1) : (flag_endian ? 2 : 3);

        //第一个指针
        byte[] pointerDatas = new byte[pointerSize];
        // The pointer at offset 16 leads to the version string, and the one at 16 + pointerSize
        // leads to the module text.
        System.arraycopy(pointerStart, 16, pointerDatas, 0, pointerSize);
        //name 解析
        byte[] nameData = readPointerData(archive, (byte) valueFormat, pointerSize,
                ByteOrderReader.readValue((byte) valueFormat, pointerDatas));
        if (nameData == null) {
            return component;
        }
        String name = BinaryFileUtils.decodeString(nameData, nameData.length, "");
        if (Utils.isEmpty(name)) {
            name = null;
        }
        if (name == null) {
            return component;
        }

        component.goVersion = name;
        //依赖信息解析
        pointerDatas = new byte[pointerSize];
        System.arraycopy(pointerStart, 16 + pointerSize, pointerDatas, 0, pointerSize);
        byte[] pv = readPointerData(archive, (byte) valueFormat, pointerSize,
                ByteOrderReader.readValue((byte) valueFormat, pointerDatas));
        data = pv;
        String content = "";
        // The module text is used only if it is longer than 33 bytes and the 17th byte from the
        // end is a newline. Sixteen bytes are then cut from each end, so a 100-byte blob decodes
        // bytes 16 to 83.
        if (data != null && data.length > 32 + 1 && data[data.length - 16 - 1] == '\n') {
            pv = new byte[data.length - 32];
            System.arraycopy(data, 16, pv, 0, data.length - 32);
            content = BinaryFileUtils.decodeString(pv, pv.length, "");
        }
        parseBuildInfoText(content, component);
        return component;
    }


    /**
     * 解析构建信息文本：mod 行给出名称，其余（path 行除外）至少三列的行给出依赖及版本
     *
     * @param content 构建信息文本
     * @param component 结果写入 {@link Component#packages }
     */
    private static void parseBuildInfoText(String content, Component component) {
        List<PackageInfo> buildDeps = Lists.newArrayList();
        // Empty text leaves packages as the empty list set by readBuildInfo and leaves the name
        // unset.
        if (Utils.isEmpty(content)) {
            return;
        }
        String[] lines = content.split("\n");
        for (String line : lines) {
            if (line.startsWith("mod")) {
                component.name = line.split("\t")[1];
            } else if (!line.startsWith("path")) {

                //mod	example.com/fun	(devel)
                //build	-buildmode=pie
                //dep	github.com/BurntSushi/toml	v0.3.1	h1:...
                // => github.com/BurntSushi/toml, 0.3.1
                String[] tabs;

                // A line needs at least three tab columns, and its version loses its first
                // character, so "v0.3.1" becomes "0.3.1". A two-column line such as
                // "build\t-buildmode=pie" is skipped.
                if ((tabs = line.split("\t")).length > 2) {
                    String version = tabs[2];
                    version = version.substring(1);
                    buildDeps.add(new PackageInfo(tabs[1], version));
                }
            }
        }
        component.packages = buildDeps;
    }

    private static byte[] toByteArray(List<Byte> list) {
        byte[] buf = new byte[list.size()];
        for (int i = 0; i < list.size(); i++) {
            buf[i] = list.get(i);
        }
        return buf;
    }

    /**
     * The boxed copy lets readBuildInfo slide its search window with subList and turn it back into
     * an array.
     */
    private static List<Byte> toList(byte[] bytes) {
        List<Byte> list = new ArrayList<>();
        for (byte b : bytes) {
            list.add(b);
        }
        return list;
    }

    /**
     * Uses the .go.buildinfo section address if that section exists, otherwise the first PT_LOAD
     * segment. It returns 0 when neither is found, and also after an exception, which is logged at
     * debug level.
     */
    private static long findBuildInfoAddress(ElfFile elf) {
        try {
            ElfSection buildInfoSection = elf.firstSectionByName(".go.buildinfo");
            if (buildInfoSection != null) {
                return buildInfoSection.header.address;
            }
            // Otherwise, use the address of the first loadable segment (PT_LOAD).
            for (int i = 0; i < elf.num_ph; i++) {
                ElfSegment ph = elf.getProgramHeader(i);
                if (ph.type == ElfSegment.PT_LOAD) {
                    return ph.virtual_address;
                }
            }
        } catch (Exception e) {
            LOGGER.debug(e.getMessage(), e);
        }
        return 0;
    }

    /**
     * Returns the bytes from adr to the end of the first section that contains it, capped at
     * lengthMax, or null if no section does. For example, start 0x1000, size 0x200, adr 0x1100 and
     * cap 64 give 64 bytes from offset 0x100.
     */
    private static byte[] readBytesAtAddress(Archive archive, long adr, long lengthMax) {
        for (Section section : archive.entries) {
            long start = section.start;
            long end = section.size;
            if (start <= adr && adr <= start + end - 1) {
                long len = start + end - adr;
                len = len > lengthMax ? lengthMax : len;
                long offset = adr - start;
                byte[] buf = new byte[(int) len];
                System.arraycopy(section.data, (int) offset, buf, 0, buf.length);
                return buf;
            }
        }
        return null;
    }

    /**
     * Reads a pointer-sized address and then a pointer-sized length at adr, and fetches that many
     * bytes from that address. It returns null if either read comes up short or the length is
     * negative.
     */
    private static byte[] readPointerData(Archive archive, byte format, int pSize, long adr) {
        byte[] data = readBytesAtAddress(archive, adr, 2 * pSize);
        byte[] pdata;
        if (data == null || data.length < 2 * pSize) {
            return null;
        } else {
            pdata = new byte[pSize];
            System.arraycopy(data, pSize, pdata, 0, pSize);
        }
        long dstAdr = ByteOrderReader.readValue(format, data);
        long dstLen = ByteOrderReader.readValue(format, pdata);
        if (dstLen < 0) {
            return null;
        }
        byte[] dst = readBytesAtAddress(archive, dstAdr, dstLen);
        if (dst == null || dst.length < dstLen) {
            return null;
        }
        return dst;
    }
}
