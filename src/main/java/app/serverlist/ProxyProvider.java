package app.serverlist;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.proxy.UserState;
import co.mellevel.lib.model.VpnServer;

/**
 * The SS(R) proxies that the app itself runs the VPN through. Their traffic must not loop back
 * into the tunnel: the app's own package is left out of the VPN while it has such proxies, and
 * their addresses are available to be routed outside it (UrlEngine.getProxyHosts). Refreshed after
 * each successful ping of the ssr and issr servers.
 */
public final class ProxyProvider {

    private static final ProxyProvider INSTANCE = new ProxyProvider();

    private final List<String> ipList = new CopyOnWriteArrayList<>();
    private final List<String> disallowedPackages = new CopyOnWriteArrayList<>();

    private ProxyProvider() {
    }

    public static ProxyProvider getInstance() {
        return INSTANCE;
    }

    public synchronized void refresh(Context context) {
        List<String> hosts = new ArrayList<>();
        addHosts(hosts, UserState.ssrServers);
        addHosts(hosts, UserState.vipSsrServers);
        addHosts(hosts, UserState.issrServers);
        addHosts(hosts, UserState.vipIssrServers);
        ipList.clear();
        ipList.addAll(hosts);
        disallowedPackages.clear();
        if (!hosts.isEmpty()) {
            disallowedPackages.add(context.getPackageName());
        }
    }

    private static void addHosts(List<String> hosts, List<VpnServer> servers) {
        if (servers == null) {
            return;
        }
        for (VpnServer server : servers) {
            if (!TextUtils.isEmpty(server.host) && !hosts.contains(server.host)) {
                hosts.add(server.host);
            }
        }
    }

    public List<String> getIpList() {
        return Collections.unmodifiableList(new ArrayList<>(ipList));
    }

    public List<String> getDisallowedPackages() {
        return Collections.unmodifiableList(new ArrayList<>(disallowedPackages));
    }
}
