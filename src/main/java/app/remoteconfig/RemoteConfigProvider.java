/*
 * Contract shared by the Firebase, AGConnect and no-op providers that RemoteConfigManager selects
 * and calls.
 */
package app.remoteconfig;

import android.content.Context;

public interface RemoteConfigProvider {
    void init(Context context);

    long getFetchTimeMillis();

    void applyDefaultConfig(int xmlRes);

    boolean getBoolean(String key);

    long getIntervalInSeconds();

    void fetchRemoteConfig(final Context context,
                           long intervalInSeconds,
                           final FetchCallback callback);

    String getString(String key);
}
