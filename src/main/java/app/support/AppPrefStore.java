/*
 * Wraps one shared SpKV store, opened lazily as app.mmkv, behind static typed getters and setters
 * plus app-specific counters and flags. Every method first makes sure the store is open through
 * initStore, which serializes opening on ConfigLock and initializes SpKV when the first open
 * fails. Ad display limits combine three calls: setDayShowCount stores a per-class count,
 * recordShowTime stamps the show time, and getTodayShowCount resets the count to 0 once that stamp
 * is no longer today. migrateSharedPrefs moves a legacy SharedPreferences file into the store
 * once.
 */
package app.support;

import app.util.Logger;

import app.proxy.ConfigLock;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import com.mellevel.spkv.SpKV;

public abstract class AppPrefStore {
    /**
     * Public and static, so every caller shares the opened store and can read it directly; it is
     * null until the first initStore call.
     */
    public static SpKV store;


    /**
     * This stamp is what getTodayShowCount checks against today, so a count set without it is
     * reset on the next read.
     */
    public static void recordShowTime(Context context, String className) {
        if (store == null) {
            initStore(context);
        }
        if (store != null) {
            store.setLong("millis_show_" + className, System.currentTimeMillis());
        }
    }

    public static void setStartConnectCount(Context context, long count) {
        initStore(context).setLong("start_connect_count", count);
    }

    public static void markTagCleared(Context context) {
        initStore(context).setString("key_clear_tag_version", "v1");
    }

    /**
     * Writes under day_show_count_ plus key, the same name getTodayShowCount reads.
     */
    public static void setDayShowCount(Context context, String key, int count) {
        Logger.debug("ad-AdShowHelper", "\t>>set %s show count %d", key, count);
        if (store == null) {
            initStore(context);
        }
        if (store != null) {
            store.setInt("day_show_count_" + key, count);
        }
    }

    /**
     * Reads and writes the key as given, without the day_show_count_ prefix, so it does not touch
     * counts kept by setDayShowCount; a missing key reads as 0 and becomes 1.
     */
    public static void incrementDayShowCount(Context context, String key) {
        int count = getInt(context, key);
        if (store != null) {
            store.setInt(key, count + 1);
        }
    }


    public static boolean getFlag(Context context, String key) {
        if (store == null) {
            initStore(context);
        }
        return store != null && store.readBoolean(key, false);
    }

    public static boolean getFlagOrDefault(Context context, String key, boolean getDefaultFlag) {
        if (store == null) {
            initStore(context);
        }
        return store != null && store.readBoolean(key, getDefaultFlag);
    }

    public static int getInt(Context context, String key) {
        if (store == null) {
            initStore(context);
        }
        return store != null ? store.readInt(key, 0) : 0;
    }

    public static int getIntOrDefault(Context context, String key, int getDefaultIntValue) {
        if (store == null) {
            initStore(context);
        }
        return store != null ? store.readInt(key, getDefaultIntValue) : 0;
    }

    public static long getLong(Context context, String key, long getDefaultLongValue) {
        if (store == null) {
            initStore(context);
        }
        return store != null ? store.readLong(key, getDefaultLongValue) : 0;
    }

    public static String getString(Context context, String key) {
        if (store == null) {
            initStore(context);
        }
        // Falls back to an empty string only when the store cannot be opened; a missing key
        // returns null.
        return store != null ? store.readString(key, null) : "";
    }

    public static String getStringOrDefault(Context context, String key, String getDefaultString) {
        if (store == null) {
            initStore(context);
        }
        return store != null ? store.readString(key, getDefaultString) : "";
    }

    public static void putInt(Context context, String key, int value) {
        if (store == null) {
            initStore(context);
        }
        if (store != null) {
            store.setInt(key, value);
        }
    }

    public static void putLong(Context context, String key, long value) {
        if (store == null) {
            initStore(context);
        }
        if (store != null) {
            store.setLong(key, value);
        }
    }

    public static void putString(Context context, String key, String value) {
        if (store == null) {
            initStore(context);
        }
        if (store != null) {
            store.setString(key, value);
        }
    }


    public static void putBoolean(Context context, String key, boolean value) {
        if (store == null) {
            initStore(context);
        }
        if (store != null) {
            store.setBoolean(key, value);
        }
    }

    public static long getConnectedCount(Context context) {
        if (store == null) {
            initStore(context);
        }
        return store != null ? store.readLong("connected_count") : 0;
    }

    public static int getTodayShowCount(Context context, String className) {
        if (store == null) {
            initStore(context);
        }
        // Example: a class last shown yesterday with a stored count of 3 returns 0 and overwrites
        // the count with 0, while one shown earlier today returns 3.
        if (!DateUtils.isToday(getShowTimeMillis(context, className))) {
            if (store != null) {
                store.setInt("day_show_count_" + className, 0);
            }
            return 0;
        } else
            return store != null ? store.readInt("day_show_count_" + className) : 0;
    }

    public static boolean isFirstLaunch(Context context) {
        if (store == null) {
            initStore(context);
        }
        return store != null && store.readBoolean("key_is_first_launch", false);
    }

    /**
     * Double-checked so the lock is taken only while the store is null; the lock is shared with
     * AccountStore, so SpKV initialization runs on one thread at a time.
     */
    private static SpKV initStore(Context context) {
        if (store == null) {
            synchronized (ConfigLock.class) {
                if (store == null) {
                    try {
                        store = SpKV.open("app.mmkv");
                    } catch (IllegalStateException e) {
                        SpKV.initialize(context);
                        store = SpKV.open("app.mmkv");
                    }
                }
            }
        }
        return store;
    }


    public static long getRefreshAccountTimestamp(Context context) {
        return initStore(context).readLong("refresh_account_timestamp");
    }

    private static long getShowTimeMillis(Context context, String className) {
        if (store == null) {
            initStore(context);
        }
        return store != null ? store.readLong("millis_show_" + className) : 0;
    }

    public static long getStartConnectCount(Context context) {
        return initStore(context).readLong("start_connect_count");
    }


    // Copies a SharedPreferences file into the store once, then clears the file.
    public static void migrateSharedPrefs(Context context, String name) {
        if (store == null) {
            initStore(context);
        }
        // The marker key is the file name plus copyed; once it is set, later calls return without
        // reading the file.
        if (store == null || store.hasKey(name + "copyed")) return;
        if (store != null) {
            SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
            store.importFrom(prefs);
            // The marker is written before the source file is cleared, so a repeat call never
            // imports the emptied file.
            store.setBoolean(name + "copyed", true);
            prefs.edit().clear().apply();
        }
    }

    public static boolean isDebugMode(Context context) {
        return initStore(context).readBoolean("debug_mode", false);
    }

    public static boolean needsTagClear(Context context) {
        // True until markTagCleared has stored v1 under the same key.
        return !"v1".equals(initStore(context).readString("key_clear_tag_version"));
    }

    public static void setConnectedCount(Context context, long count) {
        if (store == null) {
            initStore(context);
        }
        if (store != null) {
            store.setLong("connected_count", count);
        }
    }

    public static void setFirstLaunch(Context context, boolean hasShown) {
        if (store == null) {
            initStore(context);
        }
        if (store != null) {
            store.setBoolean("key_is_first_launch", hasShown);
        }
    }

    public static void markRefreshAccountTime(Context context) {
        initStore(context).setLong("refresh_account_timestamp", System.currentTimeMillis());
    }
}
