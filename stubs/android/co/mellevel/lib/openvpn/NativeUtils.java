/* Stand-in for the app's native library (libopvpnutil, JNI; not to be had): the keys it hides
 * come from settings, Java system properties that the start and the tests set per run
 * (app.native.local_key, app.native.api_key, app.native.api_header_key), and the interface list
 * comes from the host's network interfaces. */
package co.mellevel.lib.openvpn;

import android.content.Context;

import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NativeUtils {

    /** Key of the app's encrypted local files. */
    public static String getLocalCipherKey(Context context) {
        return System.getProperty("app.native.local_key", "");
    }

    /** Key of the encrypted API bodies. */
    public static String getApiCipherKey(Context context) {
        return System.getProperty("app.native.api_key", "");
    }

    /** Key of the encrypted API header values. */
    public static String getApiHeaderKey(Context context) {
        return System.getProperty("app.native.api_header_key", "");
    }

    /** IPv4 interfaces as triples: name, address, netmask. */
    public static String[] getIfconfig() {
        List<String> list = new ArrayList<>();
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InterfaceAddress address : nif.getInterfaceAddresses()) {
                    if (address.getAddress() instanceof Inet4Address) {
                        int len = address.getNetworkPrefixLength();
                        long mask = len == 0 ? 0 : (0xffffffffL << (32 - len)) & 0xffffffffL;
                        list.add(nif.getName());
                        list.add(address.getAddress().getHostAddress());
                        list.add(((mask >> 24) & 0xff) + "." + ((mask >> 16) & 0xff) + "." + ((mask >> 8) & 0xff) + "." + (mask & 0xff));
                    }
                }
            }
        } catch (Exception e) {
            // no interfaces
        }
        return list.toArray(new String[0]);
    }
}
