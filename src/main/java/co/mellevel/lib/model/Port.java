package co.mellevel.lib.model;

import java.io.Serializable;
import java.util.Locale;

/**
 * One connectable endpoint of a server. {@link #delay} is the measured latency in ms; 0 or less
 * means not pinged or failed. The natural order puts the fastest valid port first and invalid
 * ports last.
 */
public class Port implements Comparable<Port>, Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    public String host;
    public int port;
    /**
     * "tcp" or "udp".
     */
    public String proto;
    public long delay;
    /**
     * Share of answered samples of the last ping, 0 to 100.
     */
    public int percent;
    /**
     * Plugin config text (xray: a JSON array string).
     */
    public String plugin;
    /**
     * "xray", "wis" or "vest".
     */
    public String pluginName;
    /**
     * XOR key of an obscured OpenVPN port; null for a plain port.
     */
    public String obscureKey;
    public String templateId;
    public String cipher;
    public String dataCipher;

    public Port(String host, String proto, int port) {
        this.host = host;
        this.proto = proto;
        this.port = port;
    }

    /**
     * Stores a ping result: the average round trip, raised by the share of lost samples (80% answered
     * turns 100 ms into 125 ms). No answer leaves the port invalid (0); answers faster than the
     * clock's resolution count as 1 ms.
     */
    public void setDelay(int okPercent, long avgMs) {
        percent = okPercent;
        if (okPercent <= 0) {
            delay = 0;
        } else {
            delay = Math.max(avgMs, 1L) * 100 / okPercent;
        }
    }

    public String mainInfo() {
        return String.format(Locale.US, "%s:%d/%s delay:%d%s", host, port, proto, delay,
                pluginName == null || pluginName.isEmpty() ? "" : " plugin:" + pluginName);
    }

    @Override
    public Port clone() {
        try {
            return (Port) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError();
        }
    }

    @Override
    public int compareTo(Port o) {
        boolean valid = delay > 0;
        boolean otherValid = o.delay > 0;
        if (valid != otherValid) {
            return valid ? -1 : 1;
        }
        return Long.compare(delay, o.delay);
    }

    @Override
    public String toString() {
        return mainInfo();
    }
}
