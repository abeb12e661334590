package co.mellevel.lib.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Credentials of the SS(R) node of one tier (from the server list's "ssr"/"issr" config) and the
 * server and port that a connection uses.
 */
public class SSRNodeInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Host of the server being connected, set at connect time.
     */
    public String serverIp;
    public int port;
    /**
     * Ports of the node; non-positive entries repeat the previous port.
     */
    public List<Integer> ports = new ArrayList<>();
    /**
     * The port last added to a server for this node.
     */
    public Port vpnPort;
    public String password;
    public String method;
    public String protocol;
    public String protocolParam;
    public String obfs;
    public String obfsParam;
    public boolean use_route;

    /**
     * A node can be used once it has a password and a cipher method.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(password) && !TextUtils.isEmpty(method);
    }

    /**
     * A copy whose changes (server, port, route) do not reach the stored node; a null node gives an
     * empty one.
     */
    public static SSRNodeInfo copy(SSRNodeInfo info) {
        SSRNodeInfo copy = new SSRNodeInfo();
        if (info == null) {
            return copy;
        }
        copy.serverIp = info.serverIp;
        copy.port = info.port;
        copy.ports = new ArrayList<>(info.ports == null ? new ArrayList<>() : info.ports);
        copy.vpnPort = info.vpnPort;
        copy.password = info.password;
        copy.method = info.method;
        copy.protocol = info.protocol;
        copy.protocolParam = info.protocolParam;
        copy.obfs = info.obfs;
        copy.obfsParam = info.obfsParam;
        copy.use_route = info.use_route;
        return copy;
    }

    @Override
    public String toString() {
        // The password is left out of logs.
        return "SSRNodeInfo{" + serverIp + ":" + port + ", method=" + method + ", protocol=" + protocol
                + ", obfs=" + obfs + ", use_route=" + use_route + "}";
    }
}
