/*
 * Maps each scan type to a single scanner instance created with the registry, so repeated lookups
 * return the same scanner and its accumulated results.
 */
package cn.nornerio.cli.scan;

import java.util.HashMap;
import java.util.Map;

public final class ScannerRegistry {

    public enum ScanType {
        NEXUS2, NEXUS3, NORMAL;
    }

    public Map<ScanType, Scanner> map = new HashMap<ScanType, Scanner>() {
        {
            put(ScanType.NEXUS2, new Nexus2Scanner());
            put(ScanType.NEXUS3, new Nexus3Scanner());
            put(ScanType.NORMAL, new DirectoryTask());
        }
    };

}
