package app.proxy;

import android.content.Context;

import java.io.File;

/**
 * Action names of the app's own broadcasts and binds, made from the package name so that two
 * builds of the app on one phone do not hear each other, and the command line of the OpenVPN
 * engine.
 */
public abstract class ActionUtil {

    /**
     * The broadcast of the VPN status (extras status, protocol, error).
     */
    public static String getBroadcastAction(Context context) {
        return context.getPackageName() + ".ACTION_VPN_STATUS";
    }

    /**
     * The broadcast of the steps of the server list and account tasks (extra step).
     */
    public static String getStepAction(Context context) {
        return context.getPackageName() + ".ACTION_STEP";
    }

    /**
     * The broadcast sent while connected when the ad timer of the connection runs out.
     */
    public static String getTickAction(Context context) {
        return context.getPackageName() + ".ACTION_VPN_TICK";
    }

    /**
     * The action with which a bind to ACVpnService gets its binder.
     */
    public static String getBindAction(Context context) {
        return context.getPackageName() + ".ACTION_BIND_VPN";
    }

    /**
     * The OpenVPN engine, shipped as a library in the native library folder; the config comes on
     * its standard input.
     */
    public static String[] buildArgs(Context context) {
        String nativeLibDir = context.getApplicationInfo().nativeLibraryDir;
        return new String[]{nativeLibDir + File.separator + "libopenvpn.so", "--config", "stdin"};
    }
}
