/*
 * Stand-in for the phone's tunnel device: android.net.VpnService.Builder, whose establish() asks
 * the system's VPN manager for a TUN interface (not to be had under Robolectric). This shadow
 * keeps what the app configures (addresses, routes, DNS servers, MTU, session, apps left out)
 * and establish() hands back a real descriptor, a FIFO, as the interface: like a TUN device, a
 * read waits for the next packet (Robolectric's createPipe is a plain file, whose reads end at
 * once). The last tunnel made can be read with last().

 */
package host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {

    /** What one established tunnel was configured with. */
    public static class Tunnel {
        public final List<String> addresses;
        public final List<String> routes;
        public final List<String> dnsServers;
        public final List<String> disallowedApps;
        public final int mtu;
        public final String session;
        public final ParcelFileDescriptor fd;
        /** The other end of the FIFO: what the system would read from and write to the tunnel. */
        public final ParcelFileDescriptor peer;

        Tunnel(ShadowVpnBuilder builder, ParcelFileDescriptor fd, ParcelFileDescriptor peer) {
            addresses = Collections.unmodifiableList(new ArrayList<>(builder.addresses));
            routes = Collections.unmodifiableList(new ArrayList<>(builder.routes));
            dnsServers = Collections.unmodifiableList(new ArrayList<>(builder.dnsServers));
            disallowedApps = Collections.unmodifiableList(new ArrayList<>(builder.disallowed));
            mtu = builder.mtu;
            session = builder.session;
            this.fd = fd;
            this.peer = peer;
        }
    }

    private static volatile Tunnel last;

    @RealObject
    private VpnService.Builder realBuilder;

    private final List<String> addresses = new ArrayList<>();
    private final List<String> routes = new ArrayList<>();
    private final List<String> dnsServers = new ArrayList<>();
    private final List<String> disallowed = new ArrayList<>();
    private int mtu;
    private String session;

    public static Tunnel last() {
        return last;
    }

    @Resetter
    public static void reset() {
        last = null;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        check(address, prefixLength);
        addresses.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAddress(InetAddress address, int prefixLength) {
        return addAddress(address.getHostAddress(), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        check(address, prefixLength);
        routes.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(InetAddress address, int prefixLength) {
        return addRoute(address.getHostAddress(), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        check(address, 0);
        dnsServers.add(address);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(InetAddress address) {
        return addDnsServer(address.getHostAddress());
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        if (mtu <= 0) {
            throw new IllegalArgumentException("Bad mtu");
        }
        this.mtu = mtu;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        disallowed.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        try {
            File fifo = new File(Files.createTempDirectory("tun").toFile(), "tun");
            if (new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor() != 0) {
                return null;
            }
            Tunnel tunnel = new Tunnel(this, ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_WRITE),
                    ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_WRITE));
            last = tunnel;
            return tunnel.fd;
        } catch (IOException | InterruptedException e) {
            return null;
        }
    }

    /** The checks of the real builder: a numeric address of the right length. */
    private static void check(String address, int prefixLength) {
        if (address == null || !(address.matches("\\d{1,3}(\\.\\d{1,3}){3}") || address.indexOf(':') >= 0)) {
            throw new IllegalArgumentException("Bad address");
        }
        InetAddress inet;
        try {
            inet = InetAddress.getByName(address); // numeric: no lookup
        } catch (Exception e) {
            throw new IllegalArgumentException("Bad address");
        }
        int max = inet.getAddress().length * 8;
        if (prefixLength < 0 || prefixLength > max) {
            throw new IllegalArgumentException("Bad prefixLength");
        }
    }
}
