/*
 * Reads the VERSION_INFO resources of a Windows PE file and copies the FileVersion and
 * InternalName strings onto the dependency as its version and name. It then passes the dependency
 * to DependencyFactory.applyIdentifiers. Any parse failure is logged and swallowed, and
 * applyIdentifiers is then not called.
 */
package cn.nornerio.codecheck.utils.binary2;

import cn.nornerio.codecheck.utils.DependencyFactory;
import cn.nornerio.common.dependency.Dependency;

import com.kichik.pecoff4j.PE;
import com.kichik.pecoff4j.ResourceEntry;
import com.kichik.pecoff4j.constant.ResourceType;
import com.kichik.pecoff4j.io.PEParser;
import com.kichik.pecoff4j.io.ResourceParser;
import com.kichik.pecoff4j.resources.StringFileInfo;
import com.kichik.pecoff4j.resources.StringTable;
import com.kichik.pecoff4j.resources.VersionInfo;
import com.kichik.pecoff4j.util.ResourceHelper;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PeDependencyParser {
    private static final Logger LOGGER = LoggerFactory.getLogger(PeDependencyParser.class);

    public static void parsePeVersionInfo(Dependency dependency) {
        try {
            PE peFile = PEParser.parse(new File(dependency.getActualFilePath()));
            ResourceEntry[] versions = ResourceHelper.findResources(peFile.getImageData().getResourceTable(), ResourceType.VERSION_INFO);

            // Resources are visited in order, so a value found in a later resource overwrites one
            // from an earlier resource.
            for (int i = 0; i < versions.length; i++) {
                VersionInfo version = ResourceParser.readVersionInfo(versions[i].getData());
                StringFileInfo fileInfo = version.getStringFileInfo();
                // Only the first string table of each resource is read; any other tables are
                // ignored.
                StringTable table = fileInfo.getTable(0);
                for (int j = 0; j < table.getCount(); j++) {
                    String key = table.getString(j).getKey();
                    String value = table.getString(j).getValue();
                    // Keys match exactly and case-sensitively; a key that is absent leaves the
                    // dependency's existing value untouched.
                    if ("FileVersion".equals(key)) {
                        dependency.setVersion(value);
                    }
                    if ("InternalName".equals(key)) {
                        dependency.setName(value);
                    }
                }
            }

            // Runs after name and version are updated, so it sees the values read from the file.
            DependencyFactory.applyIdentifiers(dependency);
        } catch (Exception e) {
            LOGGER.error("解析{}失败：{}", dependency.getFileName(), e.getMessage());
        }
    }

}
