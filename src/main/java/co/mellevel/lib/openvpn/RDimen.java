package co.mellevel.lib.openvpn;

import java.util.Locale;

/**
 * An IPv4 network in CIDR form: address and prefix length.
 */
public class RDimen {
    public String ip;
    public int len;

    /**
     * A netmask that is not a run of ones followed by zeros gives a /32.
     */
    public RDimen(String ip, String mask) {
        this.ip = ip;
        long netmask = parseLong(mask) + (1L << 32);
        int zeros = 0;
        while ((netmask & 0x1) == 0) {
            zeros++;
            netmask >>= 1;
        }
        len = (netmask == (0x1ffffffffL >> zeros)) ? 32 - zeros : 32;
    }

    public RDimen(String ip, int len) {
        this.ip = ip;
        this.len = len;
    }

    /**
     * Clears the host bits of the address; true when that changed it.
     */
    public boolean normalize() {
        long address = getLong();
        long network = len == 0 ? 0 : address & (0xffffffffL << (32 - len)) & 0xffffffffL;
        if (network != address) {
            ip = toDotted(network);
            return true;
        }
        return false;
    }

    public long getLong() {
        return parseLong(ip);
    }

    public static long parseLong(String dotted) {
        String[] parts = dotted.split("\\.");
        long value = 0;
        for (int i = 0; i < 4; i++) {
            value = (value << 8) + Long.parseLong(parts[i]);
        }
        return value;
    }

    static String toDotted(long value) {
        return String.format(Locale.US, "%d.%d.%d.%d", (value >> 24) & 0xff, (value >> 16) & 0xff, (value >> 8) & 0xff, value & 0xff);
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "%s/%d", ip, len);
    }
}
