/*
 * Fallback provider: every method only logs an error and returns false, 0 or null, without calling
 * any config library.
 */
package app.remoteconfig;

import android.content.Context;
import android.util.Log;

public class NoneRemoteConfigProvider implements RemoteConfigProvider {
    @Override
    public void init(final Context context) {
        Log.e("RemoteConfigManager", "init: NoneRemoteConfig");
    }

    @Override
    public long getFetchTimeMillis() {
        Log.e("RemoteConfigManager", "getFetchTimeMillis: NoneRemoteConfig");
        return 0;
    }

    @Override
    public void applyDefaultConfig(int xmlRes) {
        Log.e("RemoteConfigManager", "applyDefaultConfig: NoneRemoteConfig");
    }

    @Override
    public boolean getBoolean(String key) {
        Log.e("RemoteConfigManager", "getBoolean: NoneRemoteConfig");
        return false;
    }

    @Override
    public long getIntervalInSeconds() {
        Log.e("RemoteConfigManager", "getIntervalInSeconds: NoneRemoteConfig");
        return 0;
    }

    @Override
    public void fetchRemoteConfig(final Context context,
                                  long intervalInSeconds,
                                  final FetchCallback callback) {
        // The callback is never called, so RemoteConfigManager's finished and success flags stay
        // false while this provider is in use.
        Log.e("RemoteConfigManager", "fetchRemoteConfig: NoneRemoteConfig");
    }

    @Override
    public String getString(String key) {
        Log.e("RemoteConfigManager", "getString: NoneRemoteConfig");
        return null;
    }
}
