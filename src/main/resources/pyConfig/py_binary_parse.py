# -*- coding: utf-8 -*-
"""列出 PE 文件（.dll/.exe）导入表中引用的动态库名称，每行一个。

用法：python3 py_binary_parse.py <文件路径>
非 PE 文件或没有导入表时不输出任何内容。
"""
import struct
import sys

# 数据目录下标：导入表
IMPORT_DIRECTORY = 1


def parse_headers(data):
    """返回 (导入表 RVA, 节表列表)，节表项为 (虚拟地址, 虚拟大小, 文件偏移, 文件大小)。"""
    if len(data) < 0x40 or data[:2] != b'MZ':
        return None
    pe = struct.unpack_from('<I', data, 0x3C)[0]
    if data[pe:pe + 4] != b'PE\0\0':
        return None
    sections_count = struct.unpack_from('<H', data, pe + 6)[0]
    optional_size = struct.unpack_from('<H', data, pe + 20)[0]
    optional = pe + 24
    magic = struct.unpack_from('<H', data, optional)[0]
    if magic == 0x10b:
        count_offset, dirs = optional + 92, optional + 96
    elif magic == 0x20b:
        count_offset, dirs = optional + 108, optional + 112
    else:
        return None
    import_rva = 0
    if struct.unpack_from('<I', data, count_offset)[0] > IMPORT_DIRECTORY:
        import_rva = struct.unpack_from('<I', data, dirs + IMPORT_DIRECTORY * 8)[0]
    sections = []
    table = optional + optional_size
    for i in range(sections_count):
        vsize, vaddr, raw_size, raw_ptr = struct.unpack_from('<IIII', data, table + i * 40 + 8)
        sections.append((vaddr, vsize, raw_ptr, raw_size))
    return import_rva, sections


def rva_to_offset(rva, sections):
    for vaddr, vsize, raw_ptr, raw_size in sections:
        if vaddr <= rva < vaddr + max(vsize, raw_size):
            return raw_ptr + rva - vaddr
    return None


def read_string(data, offset):
    end = data.find(b'\0', offset)
    return data[offset:end if end >= 0 else len(data)].decode('ascii', 'replace')


def main(path):
    with open(path, 'rb') as f:
        data = f.read()
    headers = parse_headers(data)
    if headers is None or headers[0] == 0:
        return
    import_rva, sections = headers
    offset = rva_to_offset(import_rva, sections)
    names = []
    # 每个导入描述符 20 字节，全 0 表示结束
    while offset is not None and offset + 20 <= len(data):
        descriptor = struct.unpack_from('<IIIII', data, offset)
        if descriptor == (0, 0, 0, 0, 0):
            break
        name_offset = rva_to_offset(descriptor[3], sections)
        if name_offset is not None:
            name = read_string(data, name_offset)
            if name and name not in names:
                names.append(name)
        offset += 20
    for name in names:
        print(name)


if __name__ == '__main__':
    try:
        main(sys.argv[1])
    except (IndexError, OSError, struct.error) as e:
        sys.stderr.write('%s\n' % e)
