package co.mellevel.plugin.wis.process;

import android.content.Context;

import app.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the wis plugin executable with its local port and the device id, and logs its output.
 */
public class PluginProcess {
    private static final String TAG = "PluginProcess";

    private final Context context;
    private final List<String> args;
    private final String deviceId;
    private final int localPort;
    private Process process;

    public PluginProcess(Context context, List<String> args, String deviceId, int localPort) {
        this.context = context;
        this.args = args;
        this.deviceId = deviceId;
        this.localPort = localPort;
    }

    public synchronized void start() {
        if (process != null) {
            return;
        }
        List<String> command = new ArrayList<>(args);
        command.add("--local-port");
        command.add(String.valueOf(localPort));
        command.add("--device-id");
        command.add(deviceId == null ? "" : deviceId);
        try {
            ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
            builder.directory(context.getCacheDir());
            builder.environment().put("TMPDIR", context.getCacheDir().getAbsolutePath());
            builder.environment().put("LD_LIBRARY_PATH", new File(args.get(0)).getParent());
            final Process started = builder.start();
            process = started;
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(started.getInputStream()))) {
                    String line;
                    while ((line = in.readLine()) != null) {
                        Logger.debug(TAG, line);
                    }
                } catch (Exception e) {
                    // process ended
                }
            }, "PluginProcessLog");
            reader.setDaemon(true);
            reader.start();
        } catch (Exception e) {
            Logger.error(TAG, e, "start plugin");
        }
    }

    public synchronized void stop() {
        if (process != null) {
            process.destroy();
            process = null;
        }
    }
}
