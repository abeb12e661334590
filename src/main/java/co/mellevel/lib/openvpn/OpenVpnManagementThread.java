/*
 * Accepts one management connection from the OpenVPN process on a filesystem local socket and
 * reads its line-based output on this thread until the stream ends. Each ">COMMAND:argument" line
 * goes through processLine: holds are released or kept pending depending on the network and
 * waitForRelease, states become numeric codes for the callback, byte counts become totals plus
 * deltas, the password query is answered from ConfigLock, and NEED-OK requests go to the
 * OpenVpnTunnel. File descriptors that arrive as ancillary data are queued and taken in arrival
 * order by PROTECTFD requests. openManagementInterface must return true before run starts; pause,
 * resume, reconnect and stopVpn write from other threads through the synchronized
 * managementCommand.
 */
package co.mellevel.lib.openvpn;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;

import app.proxy.ConfigLock;
import app.util.Logger;

import co.mellevel.lib.ACVpnService;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Talks to the OpenVPN process over its management interface: the app listens on a local socket
 * in the cache folder ("management-client" makes OpenVPN connect to it). It releases the hold,
 * answers the password query, turns the states into the service's status codes (RESOLVE and
 * TCP_CONNECT 10, CONNECTING 2, WAIT 3, AUTH 4, GET_CONFIG 5, ASSIGN_IP 6, ADD_ROUTES 7,
 * CONNECTED 8, RECONNECTING 9, EXITING 0) and the byte counts into onByteCount, and answers the
 * tunnel requests of the Android build of OpenVPN (IFCONFIG, ROUTE, DNSSERVER, PROTECTFD,
 * OPENTUN...) through the proxy, or for the older OpenVpnService through that service itself.
 */
public class OpenVpnManagementThread implements Runnable {
    private static final String TAG = "OpenVpnManagement";
    /**
     * The target string passed with every callback report from this class.
     */
    private static final String TARGET = "ov";
    /** The error code of a refused username/password. */
    public static final int AUTH_FAILED = 4;

    /**
     * Gives the cache folder for the socket path, protects sockets, and is the context for
     * ConfigLock's credentials.
     */
    private final VpnService service;
    private final OpenVpnCallback callback;
    /**
     * Null when built for OpenVpnService; then a RECONNECTING state does not call
     * establishBlocking.
     */
    private final OpenVpnServiceProxy proxy;
    /**
     * Receives every NEED-OK tunnel request except PROTECTFD.
     */
    private final OpenVpnTunnel tunnel;
    private final boolean waitForRelease;
    /**
     * Written by the reader thread and read by getStatus and wouldReconect from other threads,
     * hence volatile.
     */
    private volatile int status;

    /**
     * Closed right after the first accept, or by stopVpn when no command could be sent.
     */
    private LocalServerSocket serverSocket;
    /**
     * Null until accept returns; managementCommand checks for null, so commands sent before then
     * return false.
     */
    private LocalSocket socket;
    /**
     * FIFO of descriptors received alongside the management data; only the run thread touches it,
     * and anything left at the end is closed.
     */
    private final LinkedList<FileDescriptor> receivedFds = new LinkedList<>();

    /**
     * Starts true so the first HOLD is released at once unless waitForRelease is set.
     */
    private volatile boolean networkAvailable = true;
    /**
     * True while a HOLD has arrived but not yet been released; setNetworkAvailable and resume
     * clear it through releaseHold.
     */
    private volatile boolean waitingForRelease = false;
    private volatile boolean stopping = false;
    /**
     * Once any hold was released, resume releases again even when no HOLD is pending.
     */
    private boolean holdReleased = false;
    /**
     * -1 marks that no byte count has been seen yet, so the first report gives zero deltas.
     */
    private long lastIn = -1;
    private long lastOut = -1;

    /**
     * waitForRelease: keep the hold until resume() even when the network is there.
     */
    public OpenVpnManagementThread(ACVpnService service, OpenVpnServiceProxy proxy, boolean waitForRelease) {
        // ACVpnService is both the VpnService and the callback, and the proxy is both the proxy
        // and the tunnel.
        this(service, service, proxy, proxy, waitForRelease);
    }

    /**
     * For OpenVpnService, which makes the tunnel itself and hears the engine through callback.
     */
    public OpenVpnManagementThread(OpenVpnService service, OpenVpnCallback callback) {
        // No proxy and no waiting: holds follow the network state alone.
        this(service, callback, null, service, false);
    }

    private OpenVpnManagementThread(VpnService service, OpenVpnCallback callback, OpenVpnServiceProxy proxy, OpenVpnTunnel tunnel, boolean waitForRelease) {
        this.service = service;
        this.callback = callback;
        this.proxy = proxy;
        this.tunnel = tunnel;
        this.waitForRelease = waitForRelease;
    }

    static File getSocketFile(VpnService service) {
        // The same path is deleted and bound by openManagementInterface, so whatever points
        // OpenVPN at the socket has to use this file.
        return new File(service.getCacheDir(), "mgmtsocket");
    }

    /**
     * Binds the socket that OpenVPN will connect to; false when it can't be had.
     */
    public boolean openManagementInterface() {
        File file = getSocketFile(service);
        // a socket file left by an earlier run blocks the bind
        file.delete();
        LocalSocket bound = new LocalSocket();
        // Up to 8 bind attempts 300 ms apart, about 2.4 s at most; an interrupt during the sleep
        // gives up early. The same LocalSocket is reused for every attempt.
        for (int tries = 0; tries < 8; tries++) {
            try {
                bound.bind(new LocalSocketAddress(file.getAbsolutePath(), LocalSocketAddress.Namespace.FILESYSTEM));
                // The server socket wraps the bound socket's descriptor rather than binding a name
                // of its own.
                serverSocket = new LocalServerSocket(bound.getFileDescriptor());
                return true;
            } catch (IOException e) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException ignored) {
                    break;
                }
            }
        }
        // serverSocket stays null here, so run must only be started after this method returned
        // true.
        Logger.error(TAG, "management socket could not be bound");
        try {
            bound.close();
        } catch (IOException ignored) {
        }
        return false;
    }

    @Override
    public void run() {
        // A read can end mid-line, so bytes are gathered in pending and only complete lines are
        // processed.
        byte[] buffer = new byte[2048];
        StringBuilder pending = new StringBuilder();
        try {
            // Blocks until OpenVPN connects to the management socket.
            socket = serverSocket.accept();
            InputStream in = socket.getInputStream();
            // only one connection, from our own OpenVPN
            try {
                // Closing the listener after the first accept means no second client can connect.
                serverSocket.close();
            } catch (IOException ignored) {
            }
            while (true) {
                int read = in.read(buffer);
                if (read == -1) {
                    break;
                }
                // Ancillary descriptors belong to the bytes just read, so they are collected after
                // every read and appended in arrival order for later PROTECTFD requests.
                FileDescriptor[] fds = socket.getAncillaryFileDescriptors();
                if (fds != null) {
                    Collections.addAll(receivedFds, fds);
                }
                pending.append(new String(buffer, 0, read, StandardCharsets.UTF_8));
                int end;
                // Takes each complete line; trim drops a trailing \r. For example
                // ">STATE:1,CONNECTED,SUCCESS\r\n>BYTEC" processes the STATE line and keeps
                // ">BYTEC" until the next read completes it.
                while ((end = pending.indexOf("\n")) >= 0) {
                    String line = pending.substring(0, end).trim();
                    pending.delete(0, end + 1);
                    if (!line.isEmpty()) {
                        processLine(line);
                    }
                }
            }
        } catch (IOException e) {
            // stopVpn sets stopping, so the error from an expected shutdown is not logged.
            if (!stopping) {
                Logger.error(TAG, e, "management connection");
            }
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        FileDescriptor queued;
        // Descriptors no PROTECTFD request claimed are closed here so they do not stay open.
        while ((queued = receivedFds.pollFirst()) != null) {
            closeFd(queued);
        }
        // The end of the connection is always reported as status 0, the same code as EXITING.
        status = 0;
        callback.onStatus(TARGET, 0);
    }

    private void processLine(String line) {
        // Replies to our own commands, such as "SUCCESS: ..." lines, do not start with '>' and are
        // dropped here.
        if (!line.startsWith(">") || !line.contains(":")) {
            return;
        }
        int colon = line.indexOf(':');
        // The command is the text between '>' and the first colon; the argument keeps any later
        // colons, as in ">PASSWORD:Need 'Auth' username/password".
        String command = line.substring(1, colon);
        String argument = line.substring(colon + 1);
        switch (command) {
            case "INFO":
                // INFO is the greeting sent on connect; the replies ask for byte counts every 2
                // seconds and real-time state notifications.
                managementCommand("version 3\n");
                managementCommand("bytecount 2\n");
                managementCommand("state on\n");
                break;
            case "HOLD":
                handleHold();
                break;
            case "STATE":
                processState(argument);
                break;
            case "BYTECOUNT":
                processByteCount(argument);
                break;
            case "PASSWORD":
                processPassword(argument);
                break;
            case "NEED-OK":
                processNeedCommand(argument);
                break;
            case "LOG":
                Logger.debug(TAG, argument);
                break;
            case "FATAL":
                // A fatal message is reported with code -1 and the raw text.
                callback.onError(TARGET, -1, argument);
                break;
            default:
                Logger.debug(TAG, "unhandled %s", line);
                break;
        }
    }

    private void handleHold() {
        // Released at once only with network up and no waitForRelease; otherwise the pending hold
        // is remembered for setNetworkAvailable or resume.
        if (networkAvailable && !waitForRelease) {
            releaseHold();
        } else {
            waitingForRelease = true;
        }
    }

    private void releaseHold() {
        waitingForRelease = false;
        holdReleased = true;
        managementCommand("hold release\n");
    }

    private void processState(String argument) {
        // time,STATE,detail,...
        String[] parts = argument.split(",", 4);
        if (parts.length < 2) {
            return;
        }
        int status = stateCode(parts[1]);
        // For RECONNECTING (9) the proxy's establishBlocking runs before the status is reported.
        if (status == 9 && proxy != null) {
            proxy.establishBlocking();
        }
        // Unknown states map to -1 and leave the status unchanged, with no report.
        if (status >= 0) {
            this.status = status;
            callback.onStatus(TARGET, status);
        }
    }

    private static int stateCode(String state) {
        switch (state) {
            case "CONNECTING":
                return 2;
            case "WAIT":
                return 3;
            case "AUTH":
            case "AUTH_PENDING":
                return 4;
            case "GET_CONFIG":
                return 5;
            case "ASSIGN_IP":
                return 6;
            case "ADD_ROUTES":
                return 7;
            case "CONNECTED":
                return 8;
            case "RECONNECTING":
                return 9;
            case "RESOLVE":
            case "TCP_CONNECT":
                return 10;
            case "EXITING":
                return 0;
            default:
                return -1;
        }
    }

    private void processByteCount(String argument) {
        // in,out
        int comma = argument.indexOf(',');
        if (comma < 0) {
            return;
        }
        // Example: the first "1000,500" reports deltas 0 and 0; a following "1500,700" reports 500
        // and 200; a total lower than the last one gives a delta of 0, not a negative number.
        long in = Long.parseLong(argument.substring(0, comma).trim());
        long out = Long.parseLong(argument.substring(comma + 1).trim());
        long diffIn = lastIn < 0 ? 0 : Math.max(0, in - lastIn);
        long diffOut = lastOut < 0 ? 0 : Math.max(0, out - lastOut);
        lastIn = in;
        lastOut = out;
        callback.onByteCount(in, out, diffIn, diffOut);
    }

    private void processPassword(String argument) {
        // A refused login is reported as AUTH_FAILED and no credentials are sent again.
        if (argument.startsWith("Verification Failed")) {
            callback.onError(TARGET, AUTH_FAILED, "auth_failed");
            return;
        }
        // Need 'Auth' username/password
        int start = argument.indexOf('\'');
        // The credential type is the text between the first two single quotes, e.g. Auth.
        int end = argument.indexOf('\'', start + 1);
        if (start < 0 || end < 0) {
            return;
        }
        String type = argument.substring(start + 1, end);
        if (type.equals("Auth")) {
            // The device id is sent as the username and the app UUID as the password, each quoted
            // by escape, with the type echoed back in single quotes.
            managementCommand(String.format(Locale.US, "username '%s' %s\n", type, escape(ConfigLock.getDeviceId(service))));
            managementCommand(String.format(Locale.US, "password '%s' %s\n", type, escape(ConfigLock.getAppUuid(service))));
        } else {
            Logger.warn(TAG, "no answer for password type %s", type);
        }
    }

    private static String escape(String value) {
        if (value == null) {
            value = "";
        }
        // Backslashes are doubled before quotes are escaped, so the added escapes are not doubled
        // again; a"b becomes "a\"b", and null becomes "".
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * The Android build of OpenVPN asks the app to make and configure the tunnel.
     */
    private void processNeedCommand(String argument) {
        // 'NEEDED' confirmation MSG:extra
        int start = argument.indexOf('\'');
        int end = argument.indexOf('\'', start + 1);
        if (start < 0 || end < 0) {
            return;
        }
        String needed = argument.substring(start + 1, end);
        int msg = argument.indexOf("MSG:");
        String extra = msg >= 0 ? argument.substring(msg + 4) : "";
        // Every handled request is answered "ok" except PERSIST_TUN_ACTION, which sends the
        // tunnel's answer, and a failed OPENTUN, which sends "cancel".
        String status = "ok";

        switch (needed) {
            case "PROTECTFD":
                // Takes the oldest received descriptor; when none is queued nothing is protected
                // but the request is still answered ok.
                protectFileDescriptor(receivedFds.pollFirst());
                break;
            case "DNSSERVER":
            case "DNS6SERVER":
                tunnel.addDNS(extra);
                break;
            case "DNSDOMAIN":
                tunnel.setDomain(extra);
                break;
            case "ROUTE": {
                String[] route = extra.split(" ");
                // Five fields carry a device in the fifth; three or four give a route without a
                // device; fewer add nothing but are still answered ok.
                if (route.length == 5) {
                    tunnel.addRoute(route[0], route[1], route[2], route[4]);
                } else if (route.length >= 3) {
                    tunnel.addRoute(route[0], route[1], route[2], null);
                }
                break;
            }
            case "ROUTE6": {
                String[] route = extra.split(" ");
                tunnel.addRoutev6(route[0], route.length > 1 ? route[1] : null);
                break;
            }
            case "IFCONFIG": {
                String[] ifconfig = extra.split(" ");
                int mtu = Integer.parseInt(ifconfig[2]);
                tunnel.setLocalIP(ifconfig[0], ifconfig[1], mtu, ifconfig.length > 3 ? ifconfig[3] : null);
                break;
            }
            case "IFCONFIG6":
                tunnel.setLocalIPv6(extra);
                break;
            case "PERSIST_TUN_ACTION":
                status = tunnel.getTunReopenStatus();
                break;
            case "OPENTUN":
                // sendTunFd writes its own needok with the descriptor attached, so returning here
                // avoids a second answer.
                if (sendTunFd(needed)) {
                    return;
                }
                status = "cancel";
                break;
            default:
                Logger.warn(TAG, "unknown need command %s", argument);
                // Unknown requests get no answer at all.
                return;
        }
        managementCommand(String.format(Locale.US, "needok '%s' %s\n", needed, status));
    }

    private void protectFileDescriptor(FileDescriptor fd) {
        if (fd == null) {
            return;
        }
        try {
            // The duplicate supplies the int descriptor protect needs and is closed afterwards;
            // the original queued descriptor is closed by closeFd.
            ParcelFileDescriptor pfd = ParcelFileDescriptor.dup(fd);
            if (!service.protect(pfd.getFd())) {
                Logger.warn(TAG, "could not protect the VPN socket");
            }
            pfd.close();
        } catch (IOException e) {
            Logger.error(TAG, e, "protect");
        }
        closeFd(fd);
    }

    private static void closeFd(FileDescriptor fd) {
        try {
            Os.close(fd);
        } catch (ErrnoException ignored) {
        }
    }

    private boolean sendTunFd(String needed) {
        ParcelFileDescriptor pfd = tunnel.openTun();
        if (pfd == null) {
            return false;
        }
        try {
            // The descriptor rides as ancillary data on the next write, the needok line, and is
            // cleared so later commands do not carry it; the local copy is closed once the other
            // process has received its own.
            socket.setFileDescriptorsForSend(new FileDescriptor[]{pfd.getFileDescriptor()});
            managementCommand(String.format(Locale.US, "needok '%s' %s\n", needed, "ok"));
            socket.setFileDescriptorsForSend(null);
            pfd.close();
            return true;
        } catch (IOException e) {
            Logger.error(TAG, e, "could not send the tunnel");
            // A false result makes processNeedCommand answer "cancel".
            return false;
        }
    }

    /**
     * Synchronized because the reader thread and callers of pause, resume, reconnect and stopVpn
     * all write; false means not connected yet or the write failed.
     */
    private synchronized boolean managementCommand(String command) {
        try {
            if (socket != null && socket.getOutputStream() != null) {
                OutputStream out = socket.getOutputStream();
                out.write(command.getBytes(StandardCharsets.UTF_8));
                out.flush();
                return true;
            }
        } catch (IOException e) {
            // the process is gone
        }
        return false;
    }

    /**
     * The last status code (see above); 0 before the first state and after the end.
     */
    public int getStatus() {
        return status;
    }

    /**
     * Whether OpenVPN is on its way back to a connection: reconnecting, or held until the network
     * returns.
     */
    public boolean wouldReconect() {
        // Code 9 is RECONNECTING.
        return status == 9 || waitingForRelease;
    }

    public void setNetworkAvailable(boolean available) {
        networkAvailable = available;
        // A pending hold is released when the network returns, unless waitForRelease is set; then
        // only resume releases it.
        if (available && waitingForRelease && !waitForRelease) {
            releaseHold();
        }
    }

    /**
     * Holds the connection (no network for a while).
     */
    public void pause() {
        // "hold on" makes the restart that SIGUSR1 triggers stop at a hold until released.
        managementCommand("hold on\n");
        managementCommand("signal SIGUSR1\n");
    }

    public void resume() {
        managementCommand("hold off\n");
        // "hold off" alone does not free a restart already waiting at a hold, so a pending or
        // previously released hold is released explicitly.
        if (waitingForRelease || holdReleased) {
            releaseHold();
        }
    }

    /**
     * Restarts the connection; with the tunnel kept unless closeTun.
     */
    public void reconnect(boolean closeTun) {
        managementCommand(closeTun ? "signal SIGHUP\n" : "signal SIGUSR1\n");
    }

    /**
     * Asks OpenVPN to exit; true when the request could be sent.
     */
    public boolean stopVpn(boolean vpnError) {
        // Set first so the socket error caused by the exit is not logged; when SIGINT cannot be
        // sent, the listener is closed instead.
        stopping = true;
        boolean sent = managementCommand("signal SIGINT\n");
        if (!sent) {
            try {
                if (serverSocket != null) {
                    serverSocket.close();
                }
            } catch (IOException ignored) {
            }
        }
        return sent;
    }
}
