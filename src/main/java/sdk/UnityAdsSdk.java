package sdk;

import android.content.Context;

import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.UnityAds;

import adutils.MetaDataReader;

/**
 * The Unity Ads SDK: its switch, and one initialisation with the game id from the manifest's
 * "unity_game_id" meta-data.
 */
public final class UnityAdsSdk {
    private static final boolean ENABLED = SdkPresence.has("com.unity3d.ads.UnityAds");
    private static final UnityAdsSdk INSTANCE = new UnityAdsSdk();

    private UnityAdsSdk() {
    }

    public static boolean isEnabled() {
        return ENABLED;
    }

    public static UnityAdsSdk getInstance() {
        return INSTANCE;
    }

    public void init(Context context, IUnityAdsInitializationListener listener) {
        String gameId = MetaDataReader.getMetaData(context, "unity_game_id");
        UnityAds.initialize(context.getApplicationContext(), gameId, false, listener);
    }
}
