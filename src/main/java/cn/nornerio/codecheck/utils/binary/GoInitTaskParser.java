package cn.nornerio.codecheck.utils.binary;

import cn.nornerio.codecheck.model.Component;
import cn.nornerio.codecheck.model.PackageInfo;

import cn.nornerio.common.utils.Utils;

import com.google.common.collect.Lists;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import net.fornwall.jelf.ElfFile;
import net.fornwall.jelf.ElfStringTable;

public final class GoInitTaskParser {
    @SneakyThrows
    public static List<String> readInitTaskNames(ElfFile elfFile) {
        ElfStringTable stringTable = elfFile.getStringTable();
        if (stringTable == null) {
            return null;
        }
        final String initTaskPattern = "^\\w+\\.\\w+\\/.+\\.\\.inittask$";

        // 通过反射读取字符串表的原始数据
        Field field = ElfStringTable.class.getDeclaredField("data");
        field.setAccessible(true);
        byte[] data = (byte[]) field.get(stringTable);
        String[] strings = new String(data).split("\u0000");
        return Arrays.stream(strings).filter(
                s -> Pattern.matches(initTaskPattern, s)).map(
                t -> t.replace("..inittask", "")).collect(Collectors.toList());
    }


    /**
     * 为每个库名从已解析的依赖中取版本：优先完全匹配，否则取名称最长的前缀匹配；都没有则跳过
     */
    @SneakyThrows
    public static Component filterDependencies(Component component, List<String> autoLibs) {
        List<PackageInfo> dependencies = component.packages;
        Component filtered = new Component();
        List<PackageInfo> packages = new ArrayList<>();
        for (String mayName : autoLibs) {

            String decodedNameFull = URLDecoder.decode(mayName, "UTF8");
            List<PackageInfo> allMatch, someMatch;
            if (Utils.isEmpty(allMatch = dependencies.stream().filter(
                    t -> t.name.equals(decodedNameFull)).collect(Collectors.toList()))) {
                ArrayList<String> names = Lists.newArrayList();
                dependencies.stream().forEach(t -> {
                    names.add(t.name);
                });
                if (Utils.isEmpty(someMatch = dependencies.stream().filter(t ->
                        decodedNameFull.startsWith(t.name)).sorted((t1, t2) -> t2.name.length() - t1.name.length())
                        .collect(Collectors.toList()))) {
                    continue;
                }
            } else {
                someMatch = allMatch;
            }
            String version = someMatch.get(0).version;
            packages.add(new PackageInfo(decodedNameFull, version));
        }
        filtered.packages = packages;
        filtered.name = component.name;
        return filtered;
    }
}
