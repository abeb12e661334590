/*
 * Drives strongSwan's charon for ACVpnService from one daemon thread. setNextServer, which may be
 * called from any thread, stores the next port and its proposals under this object's lock and
 * wakes the thread. run then stops any running connection and starts the new one, so passing a
 * null port only disconnects. Charon calls updateStatus, protect and the BuilderAdapter methods
 * back. An error state queues a null server, so the teardown also happens on that thread.
 */
package co.mellevel.lib.strongswan;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import app.proxy.Prefs;
import app.util.Logger;

import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.model.Port;

import java.io.File;
import java.io.IOException;

/**
 * The IPsec (IKEv2 with EAP) engine of ACVpnService: runs strongSwan's charon (the native
 * bridge {@link Charon}) for one server at a time on its own thread, gives it the tunnel it asks
 * for, and turns its states into the service's status codes: 2 connecting, 14 connected, 15
 * disconnected; failures go out as errors first.
 */
public class CharonVpnServiceProxy implements StrongSwanProxy, Runnable {

    private static final String TAG = "CharonVpnServiceProxy";
    private static final String TARGET = "ipsec";

    // States that charon reports.
    public static final int STATE_CHILD_SA_UP = 1;
    public static final int STATE_CHILD_SA_DOWN = 2;
    public static final int STATE_AUTH_ERROR = 3;
    public static final int STATE_PEER_AUTH_ERROR = 4;
    public static final int STATE_LOOKUP_ERROR = 5;
    public static final int STATE_UNREACHABLE_ERROR = 6;
    public static final int STATE_CERTIFICATE_UNAVAILABLE = 7;
    public static final int STATE_GENERIC_ERROR = 8;

    private final ACVpnService service;
    /**
     * Started in the constructor and never restarted; it ends only when interrupted while waiting
     * for a request.
     */
    private final Thread thread;

    /**
     * Guarded by this object's lock. A second setNextServer before the thread reads these fields
     * overwrites the first, so only the latest request runs.
     */
    private Port nextPort;
    private String nextIke;
    private String nextEsp;
    private boolean pending;

    /**
     * Volatile because the connection thread writes these and updateStatus reads them.
     */
    private volatile Port currentPort;
    private volatile boolean connected;
    private BuilderAdapter builderAdapter;

    public CharonVpnServiceProxy(ACVpnService service) {
        this.service = service;
        thread = new Thread(this, "CharonThread");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public synchronized void setNextServer(Port port, String ike, String esp) {
        nextPort = port;
        nextIke = ike;
        nextEsp = esp;
        pending = true;
        // Wakes the thread waiting in run.
        notifyAll();
    }

    @Override
    public void run() {
        while (true) {
            Port port;
            String ike;
            String esp;
            synchronized (this) {
                while (!pending) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        // An interrupt ends the thread, after stopping any running connection.
                        stopConnection();
                        return;
                    }
                }
                // Cleared before the fields are read, so a call made during the connection work
                // below is picked up on the next pass.
                pending = false;
                port = nextPort;
                ike = nextIke;
                esp = nextEsp;
            }
            // Each request stops the running connection first, so even the same port again
            // restarts charon.
            stopConnection();
            if (port != null) {
                startConnection(port, ike, esp);
            }
        }
    }

    private void startConnection(Port port, String ike, String esp) {
        currentPort = port;
        connected = false;
        // Set before charon is initialized, so a failed init below reports connecting, then the
        // error, then disconnected.
        service.onStatus(TARGET, 2);

        builderAdapter = new BuilderAdapter();
        File logFile = new File(service.getCacheDir(), "charon.log");
        // Charon gets this proxy for its updateStatus and protect callbacks, and a fresh adapter
        // to build the tunnel with.
        if (!Charon.initialize(this, builderAdapter, logFile.getAbsolutePath(), service.getFilesDir().getAbsolutePath())) {
            Logger.error(TAG, "charon could not be initialized");
            service.onError(TARGET, STATE_GENERIC_ERROR, "charon init failed");
            // currentPort is already set here, so this does deinitialize charon and reports
            // disconnected.
            stopConnection();
            return;
        }
        Charon.initiate(buildConfig(port, ike, esp));
    }

    /**
     * The connection profile in charon's settings format.
     */
    private String buildConfig(Port port, String ike, String esp) {
        StringBuilder config = new StringBuilder();
        config.append("connection {\n");
        config.append("  type = ikev2-eap\n");
        config.append("  server = ").append(port.host).append('\n');
        // A port of 0 or less leaves the port line out.
        if (port.port > 0) {
            config.append("  port = ").append(port.port).append('\n');
        }
        // The credentials are quoted so that a quote or backslash in them cannot break the
        // profile.
        config.append("  username = ").append(quote(Prefs.getEapUser(service))).append('\n');
        config.append("  password = ").append(quote(Prefs.getEapPassword(service))).append('\n');
        // Empty or null proposals leave their lines out.
        if (!TextUtils.isEmpty(ike)) {
            config.append("  ike_proposal = ").append(ike).append('\n');
        }
        if (!TextUtils.isEmpty(esp)) {
            config.append("  esp_proposal = ").append(esp).append('\n');
        }
        config.append("}\n");
        return config.toString();
    }

    private static String quote(String value) {
        // Example: ab\c" becomes "ab\\c\"" with its outer quotes; null becomes "".
        return "\"" + (value == null ? "" : value.replace("\\", "\\\\").replace("\"", "\\\"")) + "\"";
    }

    private void stopConnection() {
        // Returns early when nothing runs, so repeated stops report disconnected only once.
        if (currentPort == null) {
            return;
        }
        Charon.deinitialize();
        currentPort = null;
        connected = false;
        if (builderAdapter != null) {
            builderAdapter.close();
            builderAdapter = null;
        }
        service.onStatus(TARGET, 15);
    }

    /**
     * Called by charon when the state of the connection changes.
     */
    public void updateStatus(int status) {
        // States that arrive after a stop are dropped.
        if (currentPort == null) {
            return;
        }
        switch (status) {
            case STATE_CHILD_SA_UP:
                connected = true;
                service.onStatus(TARGET, 14);
                break;
            case STATE_CHILD_SA_DOWN:
                // charon re-establishes the SA by itself
                if (connected) {
                    connected = false;
                    service.onStatus(TARGET, 2);
                }
                break;
            default:
                Logger.warn(TAG, "charon error state %d", status);
                service.onError(TARGET, status, errorName(status));
                // Queues a disconnect rather than stopping here; the connection thread then
                // deinitializes charon and reports disconnected.
                setNextServer(null, "", "");
                break;
        }
    }

    private static String errorName(int status) {
        switch (status) {
            case STATE_AUTH_ERROR:
                return "auth_error";
            case STATE_PEER_AUTH_ERROR:
                return "peer_auth_error";
            case STATE_LOOKUP_ERROR:
                return "lookup_error";
            case STATE_UNREACHABLE_ERROR:
                return "unreachable_error";
            case STATE_CERTIFICATE_UNAVAILABLE:
                return "certificate_unavailable";
            default:
                return "generic_error";
        }
    }

    /**
     * Called by charon for its own sockets, which must stay out of the tunnel.
     */
    public boolean protect(int fd) {
        // Hands charon's socket to the service and passes its result back.
        return service.protect(fd);
    }

    /**
     * What charon configures the tunnel with, then establish gives it the tunnel's descriptor.
     */
    public class BuilderAdapter {
        private VpnService.Builder builder;
        private ParcelFileDescriptor tun;

        private VpnService.Builder builder() {
            // Created on the first setting, and again on the first setting after each establish.
            if (builder == null) {
                builder = service.createBuilder();
            }
            return builder;
        }

        public synchronized boolean addAddress(String address, int prefixLength) {
            try {
                builder().addAddress(address, prefixLength);
                return true;
            } catch (IllegalArgumentException e) {
                // An invalid value comes back to charon as false instead of an exception.
                return false;
            }
        }

        public synchronized boolean addDnsServer(String address) {
            try {
                builder().addDnsServer(address);
                return true;
            } catch (IllegalArgumentException e) {
                return false;
            }
        }

        public synchronized boolean addRoute(String address, int prefixLength) {
            try {
                builder().addRoute(address, prefixLength);
                return true;
            } catch (IllegalArgumentException e) {
                return false;
            }
        }

        public synchronized boolean addSearchDomain(String domain) {
            try {
                builder().addSearchDomain(domain);
                return true;
            } catch (IllegalArgumentException e) {
                return false;
            }
        }

        public synchronized boolean setMtu(int mtu) {
            try {
                builder().setMtu(mtu);
                return true;
            } catch (IllegalArgumentException e) {
                return false;
            }
        }

        /**
         * The descriptor of the new tunnel, -1 when it could not be made.
         */
        public synchronized int establish() {
            // Closes the previous tunnel before opening another, so a re-establish does not leave
            // the old descriptor open.
            close();
            try {
                tun = builder().establish();
            } catch (Exception e) {
                Logger.error(TAG, e, "establish");
                tun = null;
            }
            // Cleared so that the next round of settings starts with a new builder.
            builder = null;
            // The adapter still owns tun, and close or the next establish closes it.
            return tun == null ? -1 : tun.getFd();
        }

        synchronized void close() {
            if (tun != null) {
                try {
                    tun.close();
                } catch (IOException e) {
                    // already closed
                }
                // Cleared even when closing failed, so the descriptor is not closed twice.
                tun = null;
            }
        }
    }
}
