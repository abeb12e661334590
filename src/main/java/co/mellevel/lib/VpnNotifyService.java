package co.mellevel.lib;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import app.proxy.ActionUtil;
import app.proxy.VpnNotificationHelper;

import broadcast.BroadcastUtils;

/**
 * Keeps the "disconnected" reminder in the notification bar while the VPN is off and the user
 * allowed it (VpnNotificationHelper.deliverDisconnectNotify); ends when the VPN connects or the
 * user ignores the reminder.
 */
public class VpnNotifyService extends Service {

    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int status = intent.getIntExtra("status", 0);
            if (status == 8 || status == 12 || status == 14) {
                stopSelf();
            }
        }
    };
    private boolean registered;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // From Android O the start was a foreground start: the notification must be shown.
        VpnNotificationHelper.showVpnNotification(this, -1);
        if (VpnAgent.getInstance(this).isConnected()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (!registered) {
            BroadcastUtils.register(this, statusReceiver, new IntentFilter(ActionUtil.getBroadcastAction(this)));
            registered = true;
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (registered) {
            BroadcastUtils.unregister(this, statusReceiver);
            registered = false;
        }
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
