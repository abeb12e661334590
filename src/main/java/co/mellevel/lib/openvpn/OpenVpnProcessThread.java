/*
 * Starts the OpenVPN executable with argv, LD_LIBRARY_PATH set to the native library folder and
 * TMPDIR set to the cache folder, then writes the whole config to its standard input and closes
 * it. A daemon thread drains the merged stdout and stderr into the debug log while this thread
 * blocks in waitFor. On a normal exit, an interrupt or a failure to start, the finally block
 * destroys the process and reports status 0; only failures other than an interrupt report an error
 * with code -1 first.
 */
package co.mellevel.lib.openvpn;

import android.content.Context;

import app.util.Logger;

import co.mellevel.lib.ACVpnService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Runs the OpenVPN executable: the config goes to its standard input, its output to the log.
 * Interrupting the thread kills the process; when the process ends the service hears status 0
 * from "ov".
 */
public class OpenVpnProcessThread implements Runnable {
    private static final String TAG = "OpenVpnProcessThread";

    private final Context context;
    private final OpenVpnCallback callback;
    private final String[] argv;
    private final String nativeLibDir;
    private final String config;

    public OpenVpnProcessThread(ACVpnService service, String[] argv, String nativeLibDir, String config) {
        // ACVpnService serves as both the context and the callback.
        this(service, service, argv, nativeLibDir, config);
    }

    public OpenVpnProcessThread(Context context, OpenVpnCallback callback, String[] argv, String nativeLibDir, String config) {
        this.context = context;
        this.callback = callback;
        this.argv = argv;
        this.nativeLibDir = nativeLibDir;
        this.config = config;
    }

    @Override
    public void run() {
        Process process = null;
        try {
            // Merging stderr into stdout lets one reader drain both, so neither pipe can fill and
            // stall the process.
            ProcessBuilder builder = new ProcessBuilder(argv).redirectErrorStream(true);
            builder.environment().put("LD_LIBRARY_PATH", nativeLibDir);
            builder.environment().put("TMPDIR", context.getCacheDir().getAbsolutePath());
            process = builder.start();

            // Closing stdin after the write tells the process the config is complete.
            try (OutputStream stdin = process.getOutputStream()) {
                stdin.write(config.getBytes(StandardCharsets.UTF_8));
            }

            final Process running = process;
            // The loop ends when the output stream closes as the process exits or is destroyed;
            // read errors are swallowed.
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(running.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = in.readLine()) != null) {
                        Logger.debug(TAG, line);
                    }
                } catch (Exception e) {
                    // the process ended
                }
            }, "OpenVPNProcessLog");
            reader.setDaemon(true);
            reader.start();

            // Interrupting this thread makes waitFor throw InterruptedException, which leads to
            // destroy in the finally block.
            int exitCode = process.waitFor();
            Logger.info(TAG, "openvpn exited with %d", exitCode);
        } catch (InterruptedException e) {
            Logger.info(TAG, "openvpn stopped");
        } catch (Exception e) {
            Logger.error(TAG, e, "openvpn could not run");
            callback.onError("ov", -1, "openvpn could not run: " + e.getMessage());
        } finally {
            if (process != null) {
                process.destroy();
            }
            // Runs on every path, success included, so the service always hears status 0 when the
            // process is gone.
            callback.onStatus("ov", 0);
        }
    }
}
