/*
 * Stand-in for the phone's VpnService.protect(DatagramSocket), which keeps a UDP socket out of
 * the VPN by binding it to the underlying network (under Robolectric it calls a method that only
 * Android's DatagramSocket has). No traffic goes through the tunnel shadow, so an open socket is
 * out of it already: the call checks that the socket is open and keeps it among the sockets
 * protected so far (protectedSockets()). prepare and protect(Socket) stay Robolectric's.
 */
package host;

import android.net.VpnService;

import java.net.DatagramSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class ShadowVpnProtect extends ShadowVpnService {

    private static final List<DatagramSocket> protectedSockets = new CopyOnWriteArrayList<>();

    public static List<DatagramSocket> protectedSockets() {
        return protectedSockets;
    }

    @Implementation
    protected boolean protect(DatagramSocket socket) {
        if (socket.isClosed()) {
            return false;
        }
        protectedSockets.add(socket);
        return true;
    }
}
