/*
 * Builds an id from the local host address with its dots removed, followed by the file path's hash
 * code.
 */
package cn.nornerio.fileio;

import java.net.Inet4Address;
import java.net.UnknownHostException;

public final class IdGenerator {

    public static String buildId(String filePath) {
        String hostAddress = "127.0.0.1";
        try {
            hostAddress = Inet4Address.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return hostAddress.replace(".", "") + String.valueOf(filePath.hashCode());
    }
}
