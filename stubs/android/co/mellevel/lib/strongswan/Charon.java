/* Stand-in for strongSwan's charon daemon and its JNI bridge (libandroidbridge, native; not to be
 * had): answers CharonVpnServiceProxy the way charon does, without IKE on the wire: a profile
 * with EAP credentials gets a tunnel (address 10.8.0.2/32, DNS 8.8.8.8, default route, MTU 1400)
 * and CHILD_SA_UP; no credentials gives AUTH_ERROR, a tunnel that can't be made GENERIC_ERROR. */
package co.mellevel.lib.strongswan;

public class Charon {

    private static CharonVpnServiceProxy service;
    private static CharonVpnServiceProxy.BuilderAdapter builder;

    public static synchronized boolean initialize(CharonVpnServiceProxy proxy, CharonVpnServiceProxy.BuilderAdapter adapter,
                                                  String logFile, String appDir) {
        service = proxy;
        builder = adapter;
        return true;
    }

    public static synchronized void deinitialize() {
        service = null;
        builder = null;
    }

    public static void initiate(String config) {
        final CharonVpnServiceProxy proxy;
        final CharonVpnServiceProxy.BuilderAdapter adapter;
        synchronized (Charon.class) {
            proxy = service;
            adapter = builder;
        }
        if (proxy == null) {
            return;
        }
        Thread thread = new Thread(() -> {
            if (value(config, "username").isEmpty() || value(config, "password").isEmpty()) {
                proxy.updateStatus(CharonVpnServiceProxy.STATE_AUTH_ERROR);
                return;
            }
            adapter.addAddress("10.8.0.2", 32);
            adapter.addDnsServer("8.8.8.8");
            adapter.addRoute("0.0.0.0", 0);
            adapter.setMtu(1400);
            int fd = adapter.establish();
            proxy.updateStatus(fd < 0 ? CharonVpnServiceProxy.STATE_GENERIC_ERROR : CharonVpnServiceProxy.STATE_CHILD_SA_UP);
        }, "charon");
        thread.setDaemon(true);
        thread.start();
    }

    private static String value(String config, String key) {
        for (String line : config.split("\n")) {
            String trimmed = line.trim();
            if (trimmed.startsWith(key + " =")) {
                String value = trimmed.substring(key.length() + 2).trim();
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }
        }
        return "";
    }
}
