package co.mellevel.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The "ignore" button of the disconnected reminder (extra notification=1): the reminder goes
 * away until it is delivered again.
 */
public class VpnNotifyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getIntExtra("notification", 0) == 1) {
            context.stopService(new Intent(context, VpnNotifyService.class));
        }
    }
}
