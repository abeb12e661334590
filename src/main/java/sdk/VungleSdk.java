package sdk;

import android.content.Context;

import com.vungle.ads.InitializationListener;
import com.vungle.ads.VungleAds;

import adutils.MetaDataReader;

/**
 * The Vungle (Liftoff) SDK: its switch, and its initialisation with the app id from the
 * manifest's "vungle_app_id" meta-data.
 */
public final class VungleSdk {
    private static final boolean ENABLED = SdkPresence.has("com.vungle.ads.VungleAds");
    private static final VungleSdk INSTANCE = new VungleSdk();

    private VungleSdk() {
    }

    public static boolean isEnabled() {
        return ENABLED;
    }

    public static VungleSdk getInstance() {
        return INSTANCE;
    }

    public void init(Context context, InitializationListener listener) {
        VungleAds.init(context.getApplicationContext(), MetaDataReader.getMetaData(context, "vungle_app_id"), listener);
    }
}
