# -*- coding: utf-8 -*-
"""判断 PE 文件（.dll/.exe）的语言类型：含 CLR 头的 .NET 程序集输出 nuget，本地（C/C++）程序输出 cmake。

用法：python3 py_language_parse.py <文件路径>
非 PE 文件不输出任何内容。
"""
import struct
import sys

# 数据目录下标：CLR 运行时头
CLR_DIRECTORY = 14


def data_directory(data, index):
    """返回 PE 可选头中第 index 个数据目录的 (RVA, 大小)，不是 PE 文件时返回 None。"""
    if len(data) < 0x40 or data[:2] != b'MZ':
        return None
    pe = struct.unpack_from('<I', data, 0x3C)[0]
    if data[pe:pe + 4] != b'PE\0\0':
        return None
    optional = pe + 24
    magic = struct.unpack_from('<H', data, optional)[0]
    if magic == 0x10b:
        count_offset, dirs = optional + 92, optional + 96
    elif magic == 0x20b:
        count_offset, dirs = optional + 108, optional + 112
    else:
        return None
    if index >= struct.unpack_from('<I', data, count_offset)[0]:
        return 0, 0
    return struct.unpack_from('<II', data, dirs + index * 8)


def main(path):
    with open(path, 'rb') as f:
        data = f.read()
    directory = data_directory(data, CLR_DIRECTORY)
    if directory is None:
        return
    print('nuget' if directory[0] != 0 else 'cmake')


if __name__ == '__main__':
    try:
        main(sys.argv[1])
    except (IndexError, OSError, struct.error) as e:
        sys.stderr.write('%s\n' % e)
