package sdk;

import android.content.Context;

import com.inmobi.sdk.SdkInitializationListener;

import co.mellevel.lib.ad.R;

/**
 * The InMobi SDK: its switch, and its initialisation with the account id of the string resource
 * "inmobi_app_id".
 */
public final class InMobiSdk {
    private static final boolean ENABLED = SdkPresence.has("com.inmobi.sdk.InMobiSdk");
    private static final InMobiSdk INSTANCE = new InMobiSdk();

    private InMobiSdk() {
    }

    public static boolean isEnabled() {
        return ENABLED;
    }

    public static InMobiSdk getInstance() {
        return INSTANCE;
    }

    public void init(Context context, SdkInitializationListener listener) {
        com.inmobi.sdk.InMobiSdk.init(context.getApplicationContext(), context.getString(R.string.inmobi_app_id), null, listener);
    }
}
