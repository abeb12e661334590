/*
 * Connects the OpenVPN plugin interface to the native libwis.so executable. The constructor picks
 * one local port. interceptOpenVpnConfig writes that port into the config, and startPlugin passes
 * the same port to PluginProcess, so the two agree.
 */
package co.mellevel.plugin.wis;

import android.content.Context;

import androidx.annotation.Keep;

import co.mellevel.lib.plugin.OpenVpnPlugin;
import co.mellevel.plugin.wis.config.ConfigInterceptor;
import co.mellevel.plugin.wis.process.PluginProcess;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@Keep
public class OpenVpnPluginImpl implements OpenVpnPlugin {
    private Context applicationContext;
    private int mLocalPort;
    private PluginProcess mPluginProcess;

    public OpenVpnPluginImpl(Context context) {
        applicationContext = context.getApplicationContext();
        // Random local port in the range 1024..3023
        Random random = new Random(System.currentTimeMillis());
        // The port is picked once per instance and reused by every later config rewrite and
        // process start.
        mLocalPort = random.nextInt(2000) + 1024;
    }

    public String getPluginName() {
        return "wis";
    }

    @Override
    public String interceptOpenVpnConfig(String vpnConfig, String socksServerConfig) {
        return ConfigInterceptor.intercept(vpnConfig, socksServerConfig, mLocalPort);
    }

    @Override
    public void startPlugin(String deviceID) {
        List<String> args = new ArrayList<>();
        // This is the executable path, the first element of the process argument list.
        args.add(applicationContext.getApplicationInfo().nativeLibraryDir + File.separator + "libwis.so");
        mPluginProcess = new PluginProcess(applicationContext, args, deviceID, mLocalPort);
        mPluginProcess.start();
    }

    @Override
    public void stopPlugin() {
        if (mPluginProcess != null) {
            mPluginProcess.stop();
            // Clearing the reference makes a repeated stopPlugin a no-op.
            mPluginProcess = null;
        }
    }
}
