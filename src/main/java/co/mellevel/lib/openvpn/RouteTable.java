/*
 * Collects IPv4 and IPv6 networks, each marked included or excluded, in a TreeSet ordered by first
 * address and then prefix length. getPositiveRoutes resolves overlaps through a priority queue:
 * wherever a narrower network with the opposite mark lies inside a wider one, the wider one is
 * split in halves until the narrower block stands alone, and the included blocks of the result are
 * returned. getRoutes returns the entries as added, without resolving. Since CIDR blocks are
 * either nested or disjoint, every overlap met during resolving is a containment.
 */
package co.mellevel.lib.openvpn;

import java.math.BigInteger;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.PriorityQueue;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Routes that are included in or excluded from the tunnel. The positive routes are the included
 * networks with the excluded ones cut out, split into CIDR blocks; a more specific route wins
 * over a wider one.
 */
public class RouteTable {

    public static class Entry implements Comparable<Entry> {
        /**
         * Stored with host bits possibly set; getFirstAddress clears them.
         */
        private final BigInteger netAddress;
        public int prefixLength;
        private final boolean included;
        private final boolean isV4;

        public Entry(RDimen ip, boolean include) {
            this(BigInteger.valueOf(ip.getLong()), ip.len, include, true);
        }

        Entry(Inet6Address address, int prefixLength, boolean include) {
            // The signum 1 reads the 16 address bytes as an unsigned number.
            this(new BigInteger(1, address.getAddress()), prefixLength, include, false);
        }

        Entry(BigInteger address, int prefixLength, boolean include, boolean isV4) {
            this.netAddress = address;
            this.prefixLength = prefixLength;
            this.included = include;
            this.isV4 = isV4;
        }

        private int bits() {
            return isV4 ? 32 : 128;
        }

        BigInteger getFirstAddress() {
            int hostBits = bits() - prefixLength;
            return netAddress.shiftRight(hostBits).shiftLeft(hostBits);
        }

        BigInteger getLastAddress() {
            int hostBits = bits() - prefixLength;
            return getFirstAddress().add(BigInteger.ONE.shiftLeft(hostBits).subtract(BigInteger.ONE));
        }

        public boolean contains(Entry network) {
            // True when the other network's range lies within this one's, inclusive at both ends.
            return getFirstAddress().compareTo(network.getFirstAddress()) <= 0
                    && getLastAddress().compareTo(network.getLastAddress()) >= 0;
        }

        private boolean sameNetwork(Entry other) {
            return prefixLength == other.prefixLength && getFirstAddress().equals(other.getFirstAddress());
        }

        Entry[] split() {
            int newLength = prefixLength + 1;
            BigInteger first = getFirstAddress();
            BigInteger second = first.add(BigInteger.ONE.shiftLeft(bits() - newLength));
            return new Entry[]{new Entry(first, newLength, included, isV4), new Entry(second, newLength, included, isV4)};
        }

        public String getIPv4Address() {
            return RDimen.toDotted(getFirstAddress().longValue());
        }

        public String getIPv6Address() {
            // toByteArray can be shorter than 16 bytes or carry a leading sign byte; the last
            // bytes are copied right-aligned, so ::1 fills only the final byte.
            byte[] raw = getFirstAddress().toByteArray();
            byte[] address = new byte[16];
            int copy = Math.min(raw.length, 16);
            System.arraycopy(raw, raw.length - copy, address, 16 - copy, copy);
            try {
                return InetAddress.getByAddress(address).getHostAddress();
            } catch (UnknownHostException e) {
                return null;
            }
        }

        /**
         * By first address, a wider network before the narrower ones it holds.
         */
        @Override
        public int compareTo(Entry another) {
            int compare = getFirstAddress().compareTo(another.getFirstAddress());
            if (compare != 0) {
                return compare;
            }
            compare = Integer.compare(prefixLength, another.prefixLength);
            if (compare != 0) {
                return compare;
            }
            // For the same network an excluded entry sorts before an included one, which resolve
            // relies on when both are present.
            return Boolean.compare(included, another.included);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Entry)) {
                return false;
            }
            Entry other = (Entry) o;
            return sameNetwork(other) && included == other.included && isV4 == other.isV4;
        }

        @Override
        public int hashCode() {
            // Uses the same fields as equals, apart from the booleans, so equal entries hash
            // alike.
            return getFirstAddress().hashCode() * 31 + prefixLength;
        }

        @Override
        public String toString() {
            return (isV4 ? getIPv4Address() : getIPv6Address()) + "/" + prefixLength;
        }
    }

    /**
     * Ordered by compareTo, so adding a network with the same first address, prefix and mark again
     * keeps one entry.
     */
    private final TreeSet<Entry> entries = new TreeSet<>();

    public void add(RDimen network, boolean include) {
        entries.add(new Entry(network, include));
    }

    public void addV6(Inet6Address address, int prefixLength, boolean include) {
        entries.add(new Entry(address, prefixLength, include));
    }

    public void clear() {
        entries.clear();
    }

    /**
     * The routes as they were added, included or excluded ones.
     */
    public Collection<Entry> getRoutes(boolean included) {
        // Copies in sorted order, not insertion order.
        Vector<Entry> routes = new Vector<>();
        for (Entry entry : entries) {
            if (entry.included == included) {
                routes.add(entry);
            }
        }
        return routes;
    }

    private TreeSet<Entry> resolve() {
        // A fresh queue each call, so resolving does not change the stored entries.
        PriorityQueue<Entry> queue = new PriorityQueue<>(entries);
        TreeSet<Entry> done = new TreeSet<>();
        Entry current = queue.poll();
        while (current != null) {
            Entry next = queue.poll();
            // Entries come out in compareTo order, so a next that starts after current's last
            // address does not overlap it, and current is final.
            if (next == null || current.getLastAddress().compareTo(next.getFirstAddress()) < 0) {
                // no overlap
                done.add(current);
                current = next;
            } else if (current.included == next.included) {
                // next lies within current and says the same
            } else if (current.sameNetwork(next)) {
                // the same network both included and excluded: excluded
                current = current.included ? next : current;
            } else {
                // next lies within current and says otherwise: it wins in its part
                for (Entry half : current.split()) {
                    if (!half.sameNetwork(next)) {
                        queue.add(half);
                    }
                }
                queue.add(next);
                // The halves and next go back into the queue, so they are compared again against
                // what follows.
                current = queue.poll();
            }
        }
        return done;
    }

    /**
     * The networks to route into the tunnel (a new collection that callers may add to).
     */
    public Collection<Entry> getPositiveRoutes() {
        Vector<Entry> routes = new Vector<>();
        // Excluded blocks survive resolve as placeholders and are filtered out here.
        for (Entry entry : resolve()) {
            if (entry.included) {
                routes.add(entry);
            }
        }
        return routes;
    }
}
