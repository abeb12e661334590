package serverlist;

import android.content.Context;

import analytics.Analytics;
import vpn.core.ActionCallback;

/**
 * The service's own work when the system revokes the VPN (another VPN app took over, or the user
 * turned it off in the settings): the kill-switch tun is let go, so the device is not left
 * without network, and the revoke is logged.
 */
public final class ActionCallbackFactory {

    private ActionCallbackFactory() {
    }

    public static ActionCallback create(Context context) {
        final Context appContext = context.getApplicationContext();
        return () -> {
            TunHolder.getInstance().release();
            Analytics.logEvent(appContext, "vpn_revoked");
        };
    }
}
