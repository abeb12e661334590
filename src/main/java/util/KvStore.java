package util;

import android.content.Context;

import com.mellevel.spkv.SpKV;

/**
 * The app's one key-value store: the fetched remote-config values (under their names without
 * ".json") and the block-test state. getInstance(null) gives the store once it is open, or null.
 */
public final class KvStore {

    private static volatile SpKV store;

    private KvStore() {
    }

    public static SpKV getInstance(Context context) {
        if (store == null) {
            synchronized (KvStore.class) {
                if (store == null) {
                    try {
                        store = SpKV.open("kv.store");
                    } catch (IllegalStateException e) {
                        if (context == null) {
                            return null;
                        }
                        SpKV.initialize(context);
                        store = SpKV.open("kv.store");
                    }
                }
            }
        }
        return store;
    }
}
