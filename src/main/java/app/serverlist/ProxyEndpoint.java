package app.serverlist;

/** A local HTTP proxy on this device that API calls may go through first. */
public class ProxyEndpoint {

    private final boolean enabled;
    private final int port;
    private final String url;

    public ProxyEndpoint(boolean enabled, int port, String url) {
        this.enabled = enabled;
        this.port = port;
        this.url = url;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getPort() {
        return port;
    }

    public String getUrl() {
        return url;
    }
}
