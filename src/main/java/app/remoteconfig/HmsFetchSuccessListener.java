/*
 * Handles a successful AGConnect fetch. It activates the fetched values, copies every non-empty
 * merged value into KvStore under its key, records the current time as the last fetch time, and
 * then notifies the callback. HmsRemoteConfigProvider.getFetchTimeMillis reads that stored
 * timestamp back.
 */
package app.remoteconfig;

import app.util.DeviceUtils;
import util.KvStore;
import app.util.Logger;

import android.content.Context;
import android.text.TextUtils;

import com.mellevel.spkv.SpKV;
import com.huawei.agconnect.remoteconfig.AGConnectConfig;
import com.huawei.agconnect.remoteconfig.ConfigValues;
import com.huawei.hmf.tasks.OnSuccessListener;

import java.util.Map;
import java.util.Set;

final class HmsFetchSuccessListener implements OnSuccessListener<ConfigValues> {

    private final AGConnectConfig config;
    private final Context context;
    private final FetchCallback callback;

    HmsFetchSuccessListener(AGConnectConfig config, Context context, FetchCallback callback) {
        this.config = config;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void onSuccess(ConfigValues configValues) {
        // A failure to apply is reported, but the caching, timestamp and callback steps below
        // still run.
        try {
            config.apply(configValues);
        } catch (Exception e) {
            DeviceUtils.reportException(e);
        }
        Logger.debug("HmsRemoteConfig", "fetchRemoteConfig onComplete: Success");
        //缓存app所有key值
        Map<String, Object> valueMap = config.getMergedAll();
        Set<String> valueSet = valueMap.keySet();
        for (String key : valueSet) {
            // Values are cast to String here; empty ones are skipped, which leaves any older
            // cached copy in place.
            String baseJson = (String) valueMap.get(key);
            if (!TextUtils.isEmpty(baseJson)) {
                KvStore.getInstance(context).putString(key, baseJson);
            }
        }

        SpKV mmkv = KvStore.getInstance(null);
        if (mmkv != null) {
            mmkv.putLong("hms_last_fetch_timestamp", System.currentTimeMillis());
        }

        if (callback != null) {
            callback.onSuccess();
        }
    }
}
