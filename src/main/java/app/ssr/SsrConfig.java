package app.ssr;

import android.content.Context;

import app.proxy.UserState;

import co.mellevel.lib.model.SSRNodeInfo;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The SS(R) node credentials that the server list config gives for each tier ("ssr" and "issr"
 * sections of the free and the VIP config); the servers of those protocols connect with them.
 */
public abstract class SsrConfig {

    private static final SSRNodeInfo[] nodes = {new SSRNodeInfo(), new SSRNodeInfo(), new SSRNodeInfo(), new SSRNodeInfo()};

    private static int index(boolean vip, boolean issr) {
        return (vip ? 2 : 0) + (issr ? 1 : 0);
    }

    /**
     * Reads a node: password, method, protocol, protocol_param, obfs, obfs_param, and port or
     * ports.
     */
    public static void parse(Context context, JSONObject json, boolean vip, boolean issr) {
        SSRNodeInfo node = new SSRNodeInfo();
        node.password = json.optString("password");
        node.method = json.optString("method");
        node.protocol = json.optString("protocol");
        node.protocolParam = json.optString("protocol_param");
        node.obfs = json.optString("obfs");
        node.obfsParam = json.optString("obfs_param");
        node.port = json.optInt("port");
        JSONArray ports = json.optJSONArray("ports");
        if (ports != null) {
            for (int i = 0; i < ports.length(); i++) {
                node.ports.add(ports.optInt(i));
            }
        }
        synchronized (nodes) {
            nodes[index(vip, issr)] = node;
        }
    }

    /**
     * The stored node of a tier; never null.
     */
    public static SSRNodeInfo getNodeInfo(boolean vip, boolean issr) {
        synchronized (nodes) {
            return nodes[index(vip, issr)];
        }
    }

    /**
     * The node of the user's own tier.
     */
    public static SSRNodeInfo getCurrentNode(boolean issr) {
        return getNodeInfo(UserState.isVip(), issr);
    }
}
