package vpn.listener;

/**
 * Told when the servers of a list changed.
 */
public interface ServerListListener {
    void onServersChanged();
}
