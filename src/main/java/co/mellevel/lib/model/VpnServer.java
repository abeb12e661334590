/*
 * Entry in a VPN server list, carrying address, location, load, measured delay, protocol and
 * ports, and ordering itself for sorting. getScore combines delay and load, and compareTo uses
 * that score after placing VIP servers first and servers that AppUtils marks as low priority last.
 * getSignal turns delay into a 0–4 bar level. Ports live in a private list: setPorts replaces it
 * with a sorted copy, and clone gives the copy its own list of Port.clone results.
 */
package co.mellevel.lib.model;

import app.proxy.AppUtils;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class VpnServer implements Comparable<VpnServer>, Serializable, Cloneable {
    public static final int SCORE_AVERAGE_RECORD = 4;
    /**
     * type separates server rows from header rows and defaults to a server row.
     */
    public static final int TYPE_SERVER = 1;
    public static final int TYPE_HEADER = 2;
    public static final int DELAY_PENDING_TO_REMOVE = 10000;
    private static final long serialVersionUID = -5022069150630789289L;
    public String host = "";
    public int port = 0;
    private List<Port> totalPorts = new ArrayList<>();
    public String ike;
    public String esp;
    public String country = "";
    public int load = 0;
    public String flag = "us";
    public String area = "";
    public int is_promoting = 0;
    public ProbePorts probePorts = new ProbePorts();
    public int type = TYPE_SERVER;
    /**
     * Stays -1 until a delay is set; getScore and getSignal both return 0 for it.
     */
    public int delay = -1;
    public boolean isVipServer;
    public ServerType serverType = ServerType.FREE;
    public String protocol = "ov";
    public String tag;
    public RecommendType recommendType = RecommendType.LEVEL_0;
    public String imgUrl;
    public boolean virtual = false;//是否为虚拟地址

    public VpnServer() {
    }

    public VpnServer(String country) {
        this();
        setCountry(country);
    }

    public void addPort(Port port) {
        totalPorts.add(port);
    }


    public void addPorts(List<Port> ports) {
        totalPorts.addAll(ports);
    }

    /**
     * For example, delay 200 with load 250 gives ratio 0.5, a weighted delay of 200 × 1.5 = 300,
     * and a score of 2700. Weighted delays of 3000 or more score 1 and unmeasured delays score 0,
     * so any measured server outranks an unmeasured one.
     */
    public int getScore() {
        if (delay <= 0) return 0;
        float loadRatio = (float) (500 - Math.min(500, load)) / 500;
        int newDelay = (int) (delay * (1 + 2 * loadRatio * loadRatio));
        return newDelay < 3000 ? 3000 - newDelay : 1;
    }

    public int getSignal() {
        // IPsec servers, and servers with a single plugin port, show 3 bars for any positive
        // delay. Otherwise a delay of 0 to 300 gives 4, up to 500 gives 3, up to 1000 gives 2,
        // anything higher gives 1, and a negative delay gives 0.
        boolean isIpsec = TextUtils.equals(protocol, "ipsec");
        if (delay > 0 && (isIpsec || hasPlugin()))
            return 3;
        if (delay < 0) return 0;
        if (delay <= 300) return 4;
        if (delay <= 500) return 3;
        if (delay <= 1000) return 2;
        return 1;
    }

    public List<Port> getTotalPorts() {
        return totalPorts;
    }

    /**
     * True only when there is exactly one port and that port names a plugin.
     */
    public boolean hasPlugin() {
        if (totalPorts != null && totalPorts.size() == 1) {
            return !TextUtils.isEmpty(totalPorts.get(0).plugin);
        }
        return false;
    }

    public boolean isSameArea(VpnServer server) {
        if (server == null) return false;
        boolean sameType = server.isVipServer == isVipServer && server.serverType == serverType;
        // Matches on VIP flag, server type and flag, plus the same area, with null and empty areas
        // counted as equal.
        return sameType && TextUtils.equals(flag, server.flag) && (TextUtils.isEmpty(area) && TextUtils.isEmpty(server.area) || TextUtils.equals(area, server.area));
    }

    public void reSetCountry() {
        country = AppUtils.getCountryName(flag);
    }

    public void removeInvalidPorts() {
        if (totalPorts != null && totalPorts.size() != 0) {
            //移除出错的端口
            for (Iterator<Port> iterator = totalPorts.iterator(); iterator.hasNext(); ) {
                Port port = iterator.next();
                // Ports without a positive delay are dropped through the iterator, so the list can
                // be changed during the loop.
                if (port.delay <= 0) iterator.remove();
            }
        }
    }

    /**
     * flag keeps the code passed in and country its display name from AppUtils; reSetCountry
     * recomputes the name from flag.
     */
    public void setCountry(String country) {
        this.flag = country;
        this.country = AppUtils.getCountryName(country);
    }

    /**
     * Null or empty input resets the ports to a new empty list; otherwise a sorted copy is stored,
     * so later changes to the argument do not affect this server.
     */
    public void setPorts(List<Port> ports) {
        if (ports == null || ports.isEmpty()) {
            totalPorts = new ArrayList<>();
        } else {
            totalPorts = new ArrayList<>(ports);
            Collections.sort(totalPorts);
        }
    }

    @Override
    public String toString() {
        return host + "(" + flag + "), " + "load:" + load + ", delay:" + delay
                + ", score:" + getScore() + ", area: " + area + ", virtual: " + virtual
                + ", vipServer: " + isVipServer + ", protocol: " + protocol;
    }

    @Override
    public VpnServer clone() {
        try {
            // super.clone copies the totalPorts reference, so it is replaced with a new list of
            // cloned ports.
            VpnServer info = (VpnServer) super.clone();
            List<Port> ports = new ArrayList<>(info.getTotalPorts().size());
            for (Port port : info.getTotalPorts()) {
                ports.add(port.clone());
            }
            info.totalPorts = ports;
            return info;
        } catch (CloneNotSupportedException e) {
            // Unreachable, since the class implements Cloneable.
            throw new AssertionError();
        }
    }

    @Override
    public int compareTo(VpnServer o) {
        // VIP servers sort first. Among servers with the same VIP status, a low-priority server
        // sorts after a normal one, and servers with equal priority order by descending score.
        if (isVipServer == o.isVipServer) {
            int thisScore = getScore();
            int thatScore = o.getScore();

            boolean thisPriority = AppUtils.isLowPriority(this);
            boolean thatPriority = AppUtils.isLowPriority(o);
            if (thisPriority && thatPriority || !thisPriority && !thatPriority) {
                return Integer.compare(thatScore, thisScore);
            } else {
                if (thisPriority) {
                    return 1;
                } else {
                    return -1;
                }
            }
        } else {
            return isVipServer ? -1 : 1;
        }
    }
}
