package serverlist;

import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;

import app.util.Logger;

/**
 * Holds the kill-switch tun: while the VPN reconnects, a blocking tun keeps the device's traffic
 * from leaving outside the tunnel. Its packets are read and dropped so that the device's writes
 * never stall. Released when the real tun is established or the VPN is revoked.
 */
public final class TunHolder {
    private static final TunHolder INSTANCE = new TunHolder();

    private ParcelFileDescriptor tun;
    private Thread drainThread;

    private TunHolder() {
    }

    public static TunHolder getInstance() {
        return INSTANCE;
    }

    public synchronized boolean isEstablished() {
        return tun != null;
    }

    public synchronized void attach(ParcelFileDescriptor pfd, int mtu) {
        release();
        tun = pfd;
        final ParcelFileDescriptor held = pfd;
        drainThread = new Thread(() -> drain(held, mtu), "tun-holder");
        drainThread.setDaemon(true);
        drainThread.start();
    }

    private static void drain(ParcelFileDescriptor pfd, int mtu) {
        byte[] packet = new byte[Math.max(mtu, 1500)];
        try (FileInputStream in = new FileInputStream(pfd.getFileDescriptor())) {
            while (!Thread.currentThread().isInterrupted()) {
                if (in.read(packet) < 0) {
                    break;
                }
            }
        } catch (IOException e) {
            Logger.debug("TunHolder", "blocking tun closed: " + e.getMessage());
        }
    }

    public synchronized void release() {
        if (drainThread != null) {
            drainThread.interrupt();
            drainThread = null;
        }
        if (tun != null) {
            try {
                tun.close();
            } catch (IOException ignored) {
            }
            tun = null;
        }
    }
}
