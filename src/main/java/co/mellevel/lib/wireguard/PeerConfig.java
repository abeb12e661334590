package co.mellevel.lib.wireguard;

/**
 * The WireGuard config of one server as its API answers it: errno 0 and the peer.
 */
public class PeerConfig {
    public int errno = -1;
    public Peer peerconf;

    public static class Peer {
        public String PublicKey;
    }
}
