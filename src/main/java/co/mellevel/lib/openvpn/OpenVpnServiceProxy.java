/*
 * Runs one OpenVPN session for the VPN service. startOpenVpn(Port) checks state and may load a
 * plugin, then a handler runnable moves the start to a worker thread. That thread builds the
 * config text, starts a management thread and then a process thread, and close() stops all three.
 * The public setters such as addRoute, addDNS and setLocalIP store tunnel settings in this object,
 * which is passed to the management thread, and openTun turns those settings into a VpnService
 * interface and then clears them. notifyNetworkInfo reconnects, resumes or schedules a delayed
 * pause as the network changes, with start and stop state shared through volatile flags and
 * mProcessLock.
 */
package co.mellevel.lib.openvpn;

import app.util.DeviceUtils;
import app.util.Logger;

import app.proxy.ActionUtil;
import app.proxy.AppUtils;
import app.proxy.ConfigLock;
import app.proxy.UrlEngine;
import serverlist.TunHolder;
import template.TemplateUtils;
import analytics.Analytics;
import co.mellevel.lib.plugin.OpenVpnPlugin;
import res.R;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import androidx.annotation.Keep;

import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.model.DefaultPort;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.PriorPort;

import java.lang.reflect.Constructor;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Keep
public class OpenVpnServiceProxy implements OpenVpnProxy, OpenVpnTunnel {
    /**
     * loadPlugin fills %s with a plugin key and builds the class by reflection through a
     * constructor that takes a Context.
     */
    public static final String PLUGIN_CLASS = "co.mellevel.plugin.%s.OpenVpnPluginImpl";
    private static final String TAG = "OpenVpnServiceProxy";
    /**
     * This is the port of the current start; loadPlugin overwrites its port and proto, so
     * generateConfigs sees the changed values.
     */
    private Port mConnectPort;
    private Handler mHandler;
    /**
     * openTun takes this snapshot from getTunConfigString before it clears the settings, and
     * getTunReopenStatus compares against it.
     */
    private String mLastTunCfg;
    private int mMtu;
    /**
     * It is set only after the management thread is running, so isRunning and the start guard
     * treat the session as live from then on; close and stopOldOpenVPNProcess clear it.
     */
    private volatile OpenVpnManagementThread mOpenVpn;
    private volatile OpenVpnPlugin mOpenVpnPlugin;
    /**
     * Holds the text passed as netmask to setLocalIP; addRoute sends a gateway equal to it into
     * the tunnel.
     */
    private String mRemoteGW;

    /**
     * True from startOpenVpn until the worker finishes or gives up; it rejects overlapping starts
     * and keeps close from calling stopForeground during a start.
     */
    private volatile boolean mStartingOpenVPN = false;
    private final Object mProcessLock = new Object();
    /**
     * Guarded by mProcessLock; forceStopOpenVpnProcess interrupts this thread, while close only
     * drops the reference.
     */
    private Thread mProcessThread = null;

    /**
     * DNS servers, routes, domain and local addresses build up through the public setters between
     * one openTun call and the next; openTun reads all of them and then clears them.
     */
    private final Vector<String> mDnslist = new Vector<>();
    private final RouteTable mRoutes = new RouteTable();
    private final RouteTable mRoutesv6 = new RouteTable();
    private String mDomain = null;
    private RDimen mLocalIP = null;
    private String mLocalIPv6 = null;
    /**
     * When true, an OutOfMemoryError while starting a thread leads to a one-second wait and
     * another try instead of giving up.
     */
    private volatile boolean mAllowWaitingConnect = true;

    private ACVpnService mACVpnService;
    private NetworkInfo mNetworkInfo;
    /**
     * Only the pause runnable sets this; notifyNetworkInfo reads it to resume instead of
     * reconnecting.
     */
    private volatile boolean mVpnPaused = false;
    private volatile boolean mPluginUdpProxy = true;

    /**
     * Posted 20 seconds after the network is reported lost and removed when it returns, so a
     * shorter outage never pauses the session.
     */
    private Runnable mPauseOpenVpnRunnable = new Runnable() {
        @Override
        public void run() {
            if (mOpenVpn != null) {
                mOpenVpn.pause();
                mVpnPaused = true;
            }
        }
    };

    @SuppressLint("MissingPermission")
    public OpenVpnServiceProxy(ACVpnService service, Handler handler) {
        mACVpnService = service;
        mHandler = handler;
        // The network that is active at construction becomes the baseline for the first
        // notifyNetworkInfo comparison.
        ConnectivityManager manager = (ConnectivityManager) mACVpnService.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null)
            mNetworkInfo = manager.getActiveNetworkInfo();
    }

    private Runnable mStartOpenVpnRunnable = new Runnable() {
        @Override
        public void run() {
            // The start runs on a new thread so that config generation, the one-second sleeps and
            // the thread-start loops in startOpenVpn() stay off the handler.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    mACVpnService.reprotectSockets();
                    // reprotectSockets runs first; when isPortFresh is false the start is dropped
                    // with no error report.
                    if (mACVpnService.isPortFresh()) {
                        try {
                            startOpenVpn();
                        } catch (Throwable e) {
                            if (Logger.enabled) {
                                Logger.trace("auto_disconnect", e, "OpenVpnServiceProxy error ");
                            }
                            DeviceUtils.reportException(e);
                            VpnAgent.getInstance(mACVpnService).onStartFailed();
                            // The flag is cleared before close because close skips stopForeground
                            // while a start is still marked as in progress.
                            mStartingOpenVPN = false;
                            close();
                            mACVpnService.onStatus("ov", 0);
                        }
                    } else {
                        mStartingOpenVPN = false;
                        close();
                    }
                }
            });

            try {
                thread.start();
            } catch (OutOfMemoryError e) {
                if (Logger.enabled) {
                    Logger.trace("auto_disconnect", e, "OpenVpnServiceProxy error2 ");
                }
                if (!mAllowWaitingConnect) {
                    DeviceUtils.reportException(e);
                    mStartingOpenVPN = false;
                    close();
                } else {
                    // Thread creation ran out of memory; when waiting is allowed the whole
                    // runnable is posted again after one second, and this repeats until a thread
                    // starts or waiting is turned off.
                    mHandler.postDelayed(mStartOpenVpnRunnable, 1000);
                }
            }
        }
    };

    /**
     * Reads interface entries from NativeUtils.getIfconfig and stores each remaining network in
     * mRoutes with the flag false, the excluded set in getTunConfigString. It skips loopback, tun*
     * and rmnet* interfaces, entries with a null field, and the interface that holds the tunnel's
     * own address. mLocalIP must be set, and openTun calls this only when it is.
     */
    private void addLocalNetworksToRoutes() {
        String[] ifconfig = NativeUtils.getIfconfig();
        // Each interface takes three slots in a row (name, ip, netmask), so the loop steps by
        // three.
        for (int i = 0; i < ifconfig.length; i += 3) {

            String name = ifconfig[i];
            String ip = ifconfig[i + 1];
            String netmask = ifconfig[i + 2];

            if (name == null || name.equals("lo") || name.startsWith("tun") || name.startsWith("rmnet")
                    || ip == null || netmask == null)
                continue;

            if (ip.equals(mLocalIP.ip))
                continue;

            RDimen route = new RDimen(ip, netmask);
            mRoutes.add(route, false);
        }
    }

    /**
     * Two nulls count as equal, and one null against a value does not.
     */
    private boolean equalsObj(Object a, Object b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    @Override
    public void setAllowWaitingConnect(boolean allowWaitingConnect) {
        mAllowWaitingConnect = allowWaitingConnect;
    }

    /**
     * Interrupts the process thread, waits a fixed second, then forgets it; holding mProcessLock
     * keeps startOpenVpn() from installing a new process thread during the wait.
     */
    private void forceStopOpenVpnProcess() {
        if (Logger.enabled) {
            Logger.trace("auto_disconnect", new Exception(), "forceStopOpenVpnProcess");
        }
        synchronized (mProcessLock) {
            if (mProcessThread != null) {
                mProcessThread.interrupt();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                mProcessThread = null;
            }
        }
    }

    /**
     * Stops an earlier session before a new one: it waits a second only when stopVpn(false)
     * returns true, then force-stops any process thread.
     */
    private void stopOldOpenVPNProcess() {
        if (mOpenVpn != null) {
            if (mOpenVpn.stopVpn(false)) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }
            mOpenVpn = null;
        }

        forceStopOpenVpnProcess();
    }

    @Override
    public boolean isRunning() {
        return (mOpenVpn != null);
    }

    /**
     * Builds the full OpenVPN config text from the port's template: it rewrites the remote and
     * cipher lines by port type, then appends host routes and a fixed management block. It is
     * static and reads only the context and the port.
     */
    static String generateConfigs(Context context, Port port) {
        String temp = TemplateUtils.loadTemplate(context, port.templateId);

        Logger.debug("openvpn", "connecting>>>>: %s:%d(%s)", port.host, port.port, port.proto);

        if (port instanceof PriorPort) {
            // For a PriorPort an obscure-key line is appended, and (?m) makes every line that is
            // just remote, or remote followed by a space or tab, take this port's host, port and
            // proto.
            String remoteCommand = String.format(Locale.US, "remote %s %d %s", port.host, port.port, port.proto);

            temp = temp + String.format("obscure-key %s\r\n", port.obscureKey);
            temp = temp.replaceAll("(?m)^remote([ \\t].*)?$", remoteCommand);

            // config cipher
            if (!TextUtils.isEmpty(port.cipher)) {
                temp = temp.replaceAll("cipher(.*)", String.format(Locale.US, "cipher %s", port.cipher));
            }

            // data-ciphers comes from the port's dataCipher, else its cipher, else the first
            // cipher text found in the template renamed. For example, a template line "cipher
            // AES-256-CBC" with both port fields empty appends "data-ciphers AES-256-CBC". Only
            // the first match is used, and nothing is appended if there is none.
            if (!TextUtils.isEmpty(port.dataCipher)) {
                temp += String.format("data-ciphers %s\r\n", port.dataCipher);
            } else if (!TextUtils.isEmpty(port.cipher)) {
                temp += String.format("data-ciphers %s\r\n", port.cipher);
            } else {
                Pattern pattern = Pattern.compile("cipher(.*)");
                Matcher matcher = pattern.matcher(temp);
                if (matcher.find()) {
                    String sub = matcher.group(0);
                    if (sub != null) {
                        String text = sub.replace("cipher", "data-ciphers") + "\r\n";
                        temp += text;
                    }
                }

            }
        } else if (port instanceof DefaultPort) {
            // A DefaultPort has only its remote lines rewritten; any other Port subclass keeps the
            // template's remote lines.
            temp = temp.replaceAll("(?m)^remote([ \\t].*)?$", String.format(Locale.US, "remote %s %d %s", port.host, port.port, port.proto));
        }

        // Only the exact text "connect-retry-max 5" is lowered to 1; other values in the template
        // stay as they are.
        temp = temp.replaceAll("connect-retry-max 5", "connect-retry-max 1");

        List<String> hostList = UrlEngine.getProxyHosts(context);
        // Each proxy host gets a /32 route via net_gateway, so OpenVPN sends traffic to it outside
        // the tunnel.
        if (!hostList.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            for (String host : hostList) {
                builder.append(String.format(Locale.US, "route %s 255.255.255.255 net_gateway\r\n", host));
            }
            temp = temp + builder.toString();
        }

        // Add fixed options
        temp = temp + String.format(Locale.US, "\r\nmanagement %s/mgmtsocket unix\r\n", context.getCacheDir().getAbsolutePath());
        temp = temp + String.format(Locale.US, "tmp-dir %s\r\n", context.getCacheDir().getAbsolutePath());
        // With these management lines OpenVPN connects as a client to a unix socket in the cache
        // directory, asks for passwords over it and holds until released; startOpenVpn() opens
        // that interface before the process starts.
        temp = temp + "management-client\r\n";

        temp = temp + "management-query-passwords\r\n";
        temp = temp + "management-hold\r\n";

        temp = temp + "machine-readable-output\r\n";

        // ignore tls cipher check
        temp = temp + "tls-cipher \"DEFAULT:@SECLEVEL=0\"\r\n";
        // minimum tls version 1.0
        temp = temp + "tls-version-min 1.0\r\n";

        return temp;
    }

    @Override
    public void notifyNetworkInfo(NetworkInfo info) {
        // A null info, or any state other than CONNECTED, counts as a lost network.
        if (info != null && info.getState() == NetworkInfo.State.CONNECTED) {
            try {
                if (mOpenVpn != null) {
                    mOpenVpn.setNetworkAvailable(true);
                    mHandler.removeCallbacks(mPauseOpenVpnRunnable);
                }

                // Networks match when their type and extra info agree, and null extra info on both
                // sides counts as equal.
                boolean sameNetwork = (mNetworkInfo != null
                        && mNetworkInfo.getType() == info.getType()
                        && equalsObj(mNetworkInfo.getExtraInfo(), info.getExtraInfo()));

                if (TextUtils.equals(mACVpnService.getProtocol(), "ov")) {

                    if (mOpenVpn != null) {
                        // A paused session resumes even on a different network; reconnect is used
                        // only when the session was not paused and the network changed.
                        if (!mVpnPaused && !sameNetwork) {
                            mOpenVpn.reconnect(false);
                        } else {
                            mOpenVpn.resume();
                            mVpnPaused = false;
                        }
                    }
                }
            } catch (NullPointerException e) {
            }
            // This is updated only on connect, so after a loss the next network is compared with
            // the last connected one.
            mNetworkInfo = info;
        } else {
            try {
                if (mOpenVpn != null) {
                    mOpenVpn.setNetworkAvailable(false);
                    // The pause waits 20 seconds, and a connected report in that time removes it.
                    mHandler.postDelayed(mPauseOpenVpnRunnable, 20 * 1000);
                }
            } catch (NullPointerException exception) {
            }
        }
    }

    /**
     * Follows the same flow as notifyNetworkInfo(NetworkInfo), but before reconnecting it records
     * the reason with the agent; when the service counts as connected it also sets netChanged and
     * logs an analytics event.
     */
    public void notifyNetworkInfo(Context context, NetworkInfo info) {
        if (info != null && info.getState() == NetworkInfo.State.CONNECTED) {
            try {
                if (mOpenVpn != null) {
                    mOpenVpn.setNetworkAvailable(true);
                    mHandler.removeCallbacks(mPauseOpenVpnRunnable);
                }

                boolean sameNetwork = (mNetworkInfo != null
                        && mNetworkInfo.getType() == info.getType()
                        && equalsObj(mNetworkInfo.getExtraInfo(), info.getExtraInfo()));

                if (TextUtils.equals(mACVpnService.getProtocol(), "ov")) {

                    if (mOpenVpn != null) {
                        if (!mVpnPaused && !sameNetwork) {
                            if (ACVpnService.isConnected()) {
                                VpnAgent.getInstance(context).netChanged = true;
                                Analytics.logEvent(context, "vpn_5_ov_change_net");
                            }
                            VpnAgent.getInstance(context).setReconnectReason("ov_net_change");
                            mOpenVpn.reconnect(false);
                        } else {
                            mOpenVpn.resume();
                            mVpnPaused = false;
                        }
                    }
                }
            } catch (NullPointerException e) {
            }
            mNetworkInfo = info;
        } else {
            try {
                if (mOpenVpn != null) {
                    mOpenVpn.setNetworkAvailable(false);
                    mHandler.postDelayed(mPauseOpenVpnRunnable, 20 * 1000);
                }
            } catch (NullPointerException exception) {
            }
        }
    }

    /**
     * Names starting with tun, the literal "(null)" and "vpnservice-tun" count as the tunnel
     * device; null does not.
     */
    private boolean isAndroidTunDevice(String device) {
        return device != null
                && (device.startsWith("tun")
                || "(null)".equals(device)
                || "vpnservice-tun".equals(device));
    }

    /**
     * This private overload adds a tunnel route with no gateway checks; setLocalIP uses it for the
     * local network.
     */
    private void addRoute(RDimen route) {
        mRoutes.add(route, true);
    }

    public void addRoute(String dest, String mask, String gateway, String device) {
        RDimen route = new RDimen(dest, mask);
        boolean device_isARoute = isAndroidTunDevice(device);

        RouteTable.Entry gatewayRoute = new RouteTable.Entry(new RDimen(gateway, 32), false);
        if (mLocalIP == null) {
            return;
        }

        if (new RouteTable.Entry(mLocalIP, true).contains(gatewayRoute)) {
            device_isARoute = true;
        }
        if (gateway != null && (gateway.equals("255.255.255.255") || gateway.equals(mRemoteGW))) {
            device_isARoute = true;
        }
        mRoutes.add(route, device_isARoute);
    }

    /**
     * Expects "address/prefix": the address goes through getAllByName and the prefix is parsed as
     * an int, and an UnknownHostException drops the route without notice.
     */
    public void addRoutev6(String network, String device) {
        String[] netparts = network.split("/");
        boolean device_isARoute = isAndroidTunDevice(device);
        try {
            Inet6Address ip = (Inet6Address) InetAddress.getAllByName(netparts[0])[0];
            int prefixLength = Integer.parseInt(netparts[1]);
            mRoutesv6.addV6(ip, prefixLength, device_isARoute);
        } catch (UnknownHostException e) {
        }
    }

    public void addDNS(String dns) {
        mDnslist.add(dns);
    }

    /**
     * The first value wins until openTun resets mDomain to null.
     */
    public void setDomain(String domain) {
        if (this.mDomain == null) {
            this.mDomain = domain;
        }
    }

    public void setLocalIP(String local, String netmask, int mtu, String mode) {
        this.mLocalIP = new RDimen(local, netmask);
        this.mMtu = mtu;
        this.mRemoteGW = null;

        long netMaskAsInt = RDimen.parseLong(netmask);

        if (this.mLocalIP.len == 32 && !netmask.equals("255.255.255.255")) {
            int newbits;
            long newNetmask;
            if ("net30".equals(mode)) {
                newbits = 30;
                newNetmask = -4L;
            } else {
                newbits = 31;
                newNetmask = -2L;
            }

            if ((netMaskAsInt & newNetmask) == (newNetmask & this.mLocalIP.getLong())) {
                this.mLocalIP.len = newbits;
            } else {
                // Use a fixed /32
                this.mLocalIP.len = 32;
            }
        }

        // A local prefix of 31 bits or fewer adds the normalized local network as a tunnel route,
        // and a /32 adds none.
        if (mLocalIP.len <= 31) {
            RDimen network = new RDimen(mLocalIP.ip, mLocalIP.len);
            network.normalize();
            addRoute(network);
        }

        // From here on addRoute(String...) sends a gateway equal to this raw mask text into the
        // tunnel.
        this.mRemoteGW = netmask;
    }

    /**
     * Takes "address/prefix"; openTun splits it on "/".
     */
    public void setLocalIPv6(String ipv6addr) {
        this.mLocalIPv6 = ipv6addr;
    }

    public void setMtu(int mtu) {
        this.mMtu = mtu;
    }

    /**
     * When blocking is enabled and TunHolder has no established interface, this builds a
     * placeholder interface with fixed addresses, DNS servers and MTU 1500. It takes all IPv6
     * traffic and IPv4 traffic apart from the proxy hosts, and the result is attached to
     * TunHolder; openTun releases it once its own establish returns.
     */
    void establishBlocking() {
        if (ConfigLock.isBlockingEnabled(mACVpnService) && !TunHolder.getInstance().isEstablished()) {
            VpnService.Builder builder = mACVpnService.createBuilder();
            builder.addAddress("172.16.252.1", 32);
            builder.addAddress("fd00::fd02:1", 128);

            // add default routes
            builder.addRoute("::", 0);

            // add dns servers
            builder.addDnsServer("8.8.8.8");
            builder.addDnsServer("2001:4860:4860::8888");

            builder.setMtu(1500);

            RDimen defaultRoute = new RDimen("0.0.0.0", 0);
            RouteTable routes = new RouteTable();
            routes.add(defaultRoute, true);

            // Proxy hosts go in as excluded /32 entries next to the included default route, only
            // what getPositiveRoutes returns reaches the builder, and entries the builder rejects
            // are skipped.
            List<String> exclude = UrlEngine.getProxyHosts(mACVpnService);
            for (String proxyHost : exclude) {
                RDimen newRoute = new RDimen(proxyHost, 32);
                routes.add(newRoute, false);
            }

            for (RouteTable.Entry route : routes.getPositiveRoutes()) {
                try {
                    builder.addRoute(route.getIPv4Address(), route.prefixLength);
                } catch (IllegalArgumentException ia) {
                }
            }
            builder.setBlocking(true);
            ParcelFileDescriptor pfd = builder.establish();
            if (pfd != null) {
                // TunHolder keeps the descriptor with MTU 1500; a null from establish leaves
                // nothing attached.
                TunHolder.getInstance().attach(pfd, 1500);
            }
        }
    }

    /**
     * Turns the stored settings into an interface. It returns null when neither address was set,
     * when the builder rejects an address, or when establish fails; DNS servers and routes the
     * builder rejects are skipped one by one instead.
     */
    public ParcelFileDescriptor openTun() {
        VpnService.Builder builder = mACVpnService.createBuilder();

        if (mLocalIP == null && mLocalIPv6 == null) {
            return null;
        }

        if (mLocalIP != null) {
            // Local interface networks are added as excluded routes before the routes are read
            // below.
            addLocalNetworksToRoutes();

            try {
                builder.addAddress(mLocalIP.ip, mLocalIP.len);
            } catch (IllegalArgumentException iae) {
                return null;
            }
        }

        if (mLocalIPv6 != null) {
            String[] ipv6parts = mLocalIPv6.split("/");
            try {
                builder.addAddress(ipv6parts[0], Integer.parseInt(ipv6parts[1]));
            } catch (IllegalArgumentException iae) {
                return null;
            }
        }


        for (String dns : mDnslist) {
            try {
                builder.addDnsServer(dns);
            } catch (IllegalArgumentException iae) {
            }

        }

        String version = Build.VERSION.RELEASE;

        builder.setMtu(mMtu);


        Collection<RouteTable.Entry> positiveIPv4Routes = mRoutes.getPositiveRoutes();
        Collection<RouteTable.Entry> positiveIPv6Routes = mRoutesv6.getPositiveRoutes();


        // On one device brand, the first DNS server is added as a /32 tunnel route unless a
        // positive route already contains it; it goes into the collection that getPositiveRoutes
        // returned.
        if ("samsung".equals(Build.BRAND) && mDnslist.size() >= 1) {

            try {
                RouteTable.Entry dnsRoute = new RouteTable.Entry(new RDimen(mDnslist.get(0), 32), true);
                boolean dnsInRoutes = false;
                for (RouteTable.Entry route : positiveIPv4Routes) {
                    if (route.contains(dnsRoute))
                        dnsInRoutes = true;
                }
                if (!dnsInRoutes)
                    positiveIPv4Routes.add(dnsRoute);
            } catch (Exception e) {
            }
        }

        // skip routes inside the multicast range
        RouteTable.Entry multicastRange = new RouteTable.Entry(new RDimen("224.0.0.0", 3), true);
        for (RouteTable.Entry route : positiveIPv4Routes) {
            try {
                if (!multicastRange.contains(route))
                    builder.addRoute(route.getIPv4Address(), route.prefixLength);
            } catch (IllegalArgumentException ia) {
            }

        }

        for (RouteTable.Entry route : positiveIPv6Routes) {
            try {
                builder.addRoute(route.getIPv6Address(), route.prefixLength);
            } catch (IllegalArgumentException ia) {
            }

        }

        if (mDomain != null)
            builder.addSearchDomain(mDomain);


        // null makes the VPN follow the system's default network.
        builder.setUnderlyingNetworks(null);

        String type = mACVpnService.getString(R.string.app_name);

        // The session label shows both addresses when both exist, else the one that exists; the
        // IPv6-only case reuses the IPv4 format string.
        String description;
        if (mLocalIP != null && mLocalIPv6 != null) {
            description = mACVpnService.getString(R.string.session_ipv6string, type, mLocalIP, mLocalIPv6);
        } else if (mLocalIP != null) {
            description = mACVpnService.getString(R.string.session_ipv4string, type, mLocalIP);
        } else {
            description = mACVpnService.getString(R.string.session_ipv4string, type, mLocalIPv6);
        }

        builder.setSession(description);


        // The snapshot must come before the reset below, or it would record the cleared state
        // instead of what was established.
        mLastTunCfg = getTunConfigString();

        // Reset information
        mDnslist.clear();
        // Clearing here makes the next openTun use only settings reported after this one.
        mRoutes.clear();
        mRoutesv6.clear();
        mLocalIP = null;
        mLocalIPv6 = null;
        mDomain = null;

        ParcelFileDescriptor pfd;
        try {
            pfd = builder.establish();
            // The TunHolder placeholder is released once establish returns, even if it returned
            // null; a null descriptor is turned into an exception only so the shared catch returns
            // null.
            TunHolder.getInstance().release();
            if (pfd == null) {
                throw new NullPointerException("Android establish() method returned null (Really broken network configuration?)");
            }
        } catch (Exception e) {
            pfd = null;
        }

        return pfd;
    }

    /**
     * A snapshot equal to the one from the last openTun gives NOACTION, and any difference gives
     * OPEN_BEFORE_CLOSE. It reads the live settings, so it means something only after new settings
     * arrive and before openTun clears them.
     */
    public String getTunReopenStatus() {
        String currentConfiguration = getTunConfigString();
        if (currentConfiguration.equals(mLastTunCfg)) {
            return "NOACTION";
        } else {
            String release = Build.VERSION.RELEASE;
            return "OPEN_BEFORE_CLOSE";
        }
    }

    private String getTunConfigString() {
        // The format of the string is not important, only that
        // two identical configurations produce the same result
        String cfg = "TUNCFG UNQIUE STRING ips:";

        // A null domain appends the text "null", so two unset states still compare equal.
        if (mLocalIP != null)
            cfg += mLocalIP.toString();
        if (mLocalIPv6 != null)
            cfg += mLocalIPv6;

        cfg += "routes: " + TextUtils.join("|", mRoutes.getRoutes(true)) + TextUtils.join("|", mRoutesv6.getRoutes(true));
        cfg += "excl. routes:" + TextUtils.join("|", mRoutes.getRoutes(false)) + TextUtils.join("|", mRoutesv6.getRoutes(false));
        cfg += "dns: " + TextUtils.join("|", mDnslist);
        cfg += "domain: " + mDomain;
        cfg += "mtu: " + mMtu;
        return cfg;
    }

    @Override
    public boolean startOpenVpn(Port port) {
        // Returns false with no side effects when the port is null, a session exists or a start is
        // in progress; otherwise it marks the start and queues it on the handler.
        if (port == null || mOpenVpn != null || mStartingOpenVPN) {
            return false;
        }
        mVpnPaused = false;
        mConnectPort = port;
        mStartingOpenVPN = true;

        // A port with plugin text needs a loaded plugin; a failed load clears the start flag and
        // returns false.
        if (!TextUtils.isEmpty(mConnectPort.plugin)) {
            loadPlugin();
            if (mOpenVpnPlugin == null) {
                mStartingOpenVPN = false;
                return false;
            }
        }

        mHandler.post(mStartOpenVpnRunnable);
        return true;
    }

    private synchronized void close() {
        // Stops everything with no error flag and with stopped set to true.
        close(false, true);
    }

    @Override
    public synchronized void close(boolean vpnerror, boolean stopped) {
        if (Logger.enabled) {
            Logger.trace("auto_disconnect", new Exception(), "close");
        }
        // Each part is stopped and nulled on its own, so a repeat call or a partly started session
        // finds the missing parts null and skips them.
        if (mOpenVpn != null) {
            mOpenVpn.stopVpn(vpnerror);
            mOpenVpn = null;
        }

        synchronized (mProcessLock) {
            // The process thread is only forgotten here, not interrupted; forceStopOpenVpnProcess
            // is the path that interrupts it.
            mProcessThread = null;
        }

        if (mOpenVpnPlugin != null) {
            mOpenVpnPlugin.stopPlugin();
            mOpenVpnPlugin = null;
        }

        // stopForeground is skipped while a start is marked in progress, when stopped is false, or
        // when the service protocol is not ov.
        if (!mStartingOpenVPN && stopped && TextUtils.equals(mACVpnService.getProtocol(), "ov")) {
            mACVpnService.stopForeground(true);
        }
    }

    /**
     * The worker thread runs this: it builds the config, lets the plugin rewrite it and start,
     * stops any earlier session, then starts the management thread and the process thread in that
     * order. Each failure path clears mStartingOpenVPN before close().
     */
    private void startOpenVpn() {
        String ovpnConfigData = null;
        try {
            ovpnConfigData = generateConfigs(mACVpnService, mConnectPort);
            if (mOpenVpnPlugin != null) {
                // The plugin rewrites the config before the process gets it; any throw here aborts
                // with a report and no process started.
                ovpnConfigData = mOpenVpnPlugin.interceptOpenVpnConfig(ovpnConfigData, mConnectPort.plugin);
                mOpenVpnPlugin.startPlugin(ConfigLock.getDeviceId(mACVpnService));
                VpnAgent.pluginStarted = true;
            }
        } catch (Throwable e) {
            DeviceUtils.reportException(e);
            mStartingOpenVPN = false;
            close();
            return;
        }

        String nativeLibDir = mACVpnService.getApplicationInfo().nativeLibraryDir;
        String[] argv = ActionUtil.buildArgs(mACVpnService);

        OpenVpnManagementThread mOpenVpnManagerThread;
        // The old session is stopped before the management interface opens, and its fixed waits
        // can add a second or more.
        stopOldOpenVPNProcess();

        mOpenVpnManagerThread = new OpenVpnManagementThread(mACVpnService, this, false);
        if (mOpenVpnManagerThread.openManagementInterface()) {
            // Retries on OutOfMemoryError while waiting is allowed, checking isPortFresh before
            // each try; mAllowWaitingConnect is read again after the sleep, so a change during the
            // wait ends the loop.
            while (true) {
                if (mACVpnService.isPortFresh()) {
                    try {
                        new Thread(mOpenVpnManagerThread, "OpenVPNManagementThread").start();
                        break;
                    } catch (OutOfMemoryError e) {
                        if (mAllowWaitingConnect) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException ie) {
                            }

                            if (mAllowWaitingConnect) {
                                continue;
                            }
                        }
                        DeviceUtils.reportException(e);
                        mStartingOpenVPN = false;
                        close();
                        return;
                    }
                } else {
                    mStartingOpenVPN = false;
                    close();
                    return;
                }
            }

            // Published only once its thread is running.
            mOpenVpn = mOpenVpnManagerThread;
            OpenVpnProcessThread openVPNThread = new OpenVpnProcessThread(mACVpnService, argv, nativeLibDir, ovpnConfigData);

            // The lock is held across the retry loop and its sleeps, so close and
            // forceStopOpenVpnProcess wait until the process thread is set or the start is
            // abandoned.
            synchronized (mProcessLock) {
                while (true) {
                    if (mACVpnService.isPortFresh()) {
                        try {
                            mProcessThread = new Thread(openVPNThread, "OpenVPNProcessThread");
                            mProcessThread.start();
                            break;
                        } catch (OutOfMemoryError e) {
                            mProcessThread = null;
                            if (mAllowWaitingConnect) {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException ie) {
                                }

                                if (mAllowWaitingConnect) {
                                    continue;
                                }
                            }
                            DeviceUtils.reportException(e);
                            mStartingOpenVPN = false;
                            close();
                            return;
                        }
                    } else {
                        mStartingOpenVPN = false;
                        close();
                        return;
                    }
                }
            }

            // The start is finished, so close may stop the foreground state again.
            mStartingOpenVPN = false;

        } else {

            mStartingOpenVPN = false;
            close();
        }
    }

    /**
     * Maps pluginName to an implementation class and builds it. The first key always uses its
     * fixed class and turns mPluginUdpProxy off. For the other two keys, the URL-decoded plugin
     * text's "plugin" query parameter is split on ";". Its first part is matched against the
     * ";"-separated prefix list from AppUtils, where an entry "a=b" maps prefix a to class key b
     * and a lone "a" maps to itself.
     */
    private void loadPlugin() {
        try {
            String pluginClass = null;
            if ("xray".equals(mConnectPort.pluginName)) {
                mPluginUdpProxy = false;

                pluginClass = String.format(Locale.US, PLUGIN_CLASS, "xray");

            } else if ("wis".equals(mConnectPort.pluginName) || "vest".equals(mConnectPort.pluginName)) {
                String logicPlugin = null;
                Uri uri = Uri.parse(URLDecoder.decode(mConnectPort.plugin, "UTF-8"));
                String pluginOption = uri.getQueryParameter("plugin");

                if (pluginOption != null) {
                    String[] meta = pluginOption.split(";");
                    // A first part ending in "udp" turns the UDP flag on. For example, with
                    // prefixes "ab=cd;ef" and a first part "ab-udp", logicPlugin is "cd" and the
                    // class is co.mellevel.plugin.cd.OpenVpnPluginImpl.
                    mPluginUdpProxy = meta[0].endsWith("udp");

                    String prefixes = AppUtils.getPluginPrefixes(mACVpnService);
                    if (!TextUtils.isEmpty(prefixes)) {
                        String[] prefixArray = prefixes.split(";");
                        for (String prefix : prefixArray) {
                            String[] array = prefix.split("=");
                            if (meta[0].startsWith(array[0])) {
                                logicPlugin = array.length == 2 ? array[1] : array[0];
                                break;
                            }
                        }
                    }
                }

                if (logicPlugin != null) {
                    pluginClass = String.format(Locale.US, PLUGIN_CLASS, logicPlugin);
                }
            }

            // With no class key, the exception below is only logged, mOpenVpnPlugin is left as it
            // was and the port is not changed.
            if (!TextUtils.isEmpty(pluginClass)) {
                VpnAgent.getInstance(mACVpnService).setPluginClass(pluginClass);

                // The class needs a public constructor that takes a Context.
                Class<?> clazz = Class.forName(pluginClass);
                Constructor<?> constructor = clazz.getConstructor(new Class[]{Context.class});
                mOpenVpnPlugin = (OpenVpnPlugin) constructor.newInstance(mACVpnService);
            } else {
                throw new IllegalStateException("unsupported plugin: " + mConnectPort.plugin);
            }
        } catch (Throwable e) {
            Logger.error(TAG, e, "OpenVpn Plugin Exception");
            return;
        }

        // After a load, the port switches to UDP on a random port from 4001 to 10000, since
        // nextInt(6000) gives 0 to 5999; generateConfigs then writes these into the remote line.
        if (mConnectPort != null) {
            Random random = new Random(System.currentTimeMillis());
            mConnectPort.port = random.nextInt(6000) + 4001;
            mConnectPort.proto = "udp";
        }
    }
}
