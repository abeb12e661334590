package free.vpn.unblock.proxy.freenetvpn.util;

import android.content.Context;
import android.content.Intent;

import app.util.DeviceUtils;

import free.vpn.unblock.proxy.freenetvpn.R;

/** The app's share link and share text. */
public final class AppUtils {

    private AppUtils() {
    }

    /** The store page of this app for the install channel: Galaxy Store for samsung, else Google Play. */
    public static String getShareUrl(Context context) {
        if ("samsung".equalsIgnoreCase(DeviceUtils.getChannel(context))) {
            return "https://galaxystore.samsung.com/detail/" + context.getPackageName();
        }
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

    /** A plain-text ACTION_SEND with the share text and the store link. */
    public static Intent getShareIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_text, getShareUrl(context)));
        return intent;
    }
}
