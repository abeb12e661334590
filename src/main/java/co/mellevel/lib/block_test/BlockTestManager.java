/*
 * Sorts users into block-test groups from a remotely configured JSON. The chosen group decides
 * whether Firebase is initialized and whether Analytics, Messaging and Crashlytics are on. init
 * reads the stored remote value, parses it into the static testConfig and checks the time window.
 * It then picks a group with a 0–99 random number stored next to the exact JSON, so a user keeps
 * the same group until the JSON changes. The group is held in the static currentBlockType, which
 * isTypeBlocked and getTestName read; isTypeBlocked reports false while no group is set.
 */
package co.mellevel.lib.block_test;

import app.remoteconfig.RemoteConfigManager;

import firebase.FirebaseManager;

import app.util.Logger;
import app.util.JsonUtil;
import util.KvStore;
import app.util.DeviceUtils;

import android.content.Context;
import android.text.TextUtils;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Random;

public abstract class BlockTestManager {

    /**
     * Parsed config, set by init and reset to null outside the test window, so isInTestPeriod and
     * getTestName then see no config.
     */
    private static BlockTestBean testConfig;
    /**
     * Group picked by decideTestGroup. It is not assigned when the config is empty, the window is
     * closed, or the number lands past the summed percents.
     */
    private static BlockTestBean.BlockTypeBean currentBlockType;

    private static void decideTestGroup(Context context, String json) {
        int randomNumber;
        // The stored number is reused only when the stored JSON is identical, which keeps the
        // assignment stable across launches; any change to the config rerolls it.
        if (TextUtils.equals(json, KvStore.getInstance(context).getString("config"))) {
            randomNumber = KvStore.getInstance(context).getInt("random_number");
            Logger.debug("TAG-BlockTestManager", "decideTestGroup: using exists test group");
        } else {
            // A fresh number in 0..99, saved together with the JSON that produced it.
            Random random = new Random(System.currentTimeMillis());
            randomNumber = random.nextInt(100);
            KvStore.getInstance(context).putInt("random_number", randomNumber);
            KvStore.getInstance(context).putString("config", json);
            Logger.debug("TAG-BlockTestManager", "decideTestGroup: using new generating test group");
        }
        Logger.debug("TAG-BlockTestManager", "decideTestGroup: random number=" + randomNumber);
        if (testConfig != null) {
            int percent = 0;
            // Percents form cumulative buckets in list order. With percents 30 and 50, numbers
            // 0–29 pick the first type, 30–79 pick the second, and 80–99 pick neither, leaving
            // currentBlockType unchanged.
            for (BlockTestBean.BlockTypeBean item : testConfig.getBlockTypes()) {
                percent += item.getPercent();
                if (randomNumber < percent) {
                    currentBlockType = item;
                    Logger.debug("TAG-BlockTestManager", "decideTestGroup: " + currentBlockType);
                    break;
                }
            }
        }
    }

    private static void applyBlockSettings(Context context, boolean isInTest) {
        boolean enableFirebase, enableAnalytics, enableConfig, enableMessaging, enableCrashlytics;
        // Type codes 0–4 correspond to Firebase core, Analytics, Config, Messaging and
        // Crashlytics. Outside a test, every feature is enabled.
        if (isInTest) {
            enableFirebase = !isTypeBlocked(0);
            enableAnalytics = !isTypeBlocked(1);
            enableConfig = !isTypeBlocked(2);
            enableMessaging = !isTypeBlocked(3);
            enableCrashlytics = !isTypeBlocked(4);
        } else {
            enableFirebase = enableAnalytics = enableConfig = enableMessaging = enableCrashlytics = true;
        }

        // The SDK is initialized if any feature is enabled, so it is skipped only when all five
        // types are blocked.
        if (enableFirebase || enableAnalytics || enableConfig || enableMessaging || enableCrashlytics) {
            Logger.debug("TAG-BlockTestManager", "One of Firebase function enabled, init Firebase SDK");
            FirebaseApp.initializeApp(context);
        }

        Logger.debug("TAG-BlockTestManager", enableAnalytics ? "Enable Analytics" : "Block Analytics");
        FirebaseManager.getInstance().setAnalyticsEnabled(context, enableAnalytics);

        Logger.debug("TAG-BlockTestManager", enableConfig ? "Enable Config" : "Block Config");

        Logger.debug("TAG-BlockTestManager", enableMessaging ? "Enable Messaging" : "Block Messaging");
        // Messaging is configured only when core Firebase is enabled and the device supports it;
        // blocking it also deletes the existing token.
        if (enableFirebase && DeviceUtils.isMessagingSupported(context)) {
            FirebaseMessaging.getInstance().setAutoInitEnabled(enableMessaging);
            FirebaseMessaging.getInstance().setDeliveryMetricsExportToBigQuery(enableMessaging);
            if (!enableMessaging) {
                Logger.debug("TAG-BlockTestManager", "Delete Messaging token");
                FirebaseMessaging.getInstance().deleteToken();
            }
        }

        Logger.debug("TAG-BlockTestManager", enableCrashlytics ? "Enable Crashlytics" : "Block Crashlytics");
        // Crashlytics is set only when core Firebase is enabled.
        if (enableFirebase) {
            FirebaseManager.getInstance().setCrashlyticsEnabled(context, enableCrashlytics);
        }
    }

    /**
     * Joins the config name and the group's type name with no separator, leaving out whichever is
     * null; before any config is loaded the result is an empty string.
     */
    public static String getTestName() {
        StringBuilder builder = new StringBuilder();
        if (testConfig != null) {
            builder.append(testConfig.getName());
        }
        if (currentBlockType != null) {
            builder.append(currentBlockType.getTestTypeName());
        }
        return builder.toString();
    }

    /**
     * @return whether current in test period
     */
    public static boolean init(Context context) {
        final Context app = context.getApplicationContext();
        final String json = RemoteConfigManager.getInstance().getStoredValue(app, "block_test_config");

        // With no config, any stored group is forgotten and every Firebase feature is enabled.
        if (TextUtils.isEmpty(json)) {
            KvStore.getInstance(app).remove("config");
            KvStore.getInstance(app).remove("random_number");
            Logger.info("TAG-BlockTestManager", "init: config null, SKIP block test, initialize Firebase all...");
            applyBlockSettings(app, false);
            return false;
        }

        testConfig = JsonUtil.fromJson(json, BlockTestBean.class);
        boolean inTestPeriod = isInTestPeriod(app);
        Logger.debug("TAG-BlockTestManager", "init: with config=" + json + (inTestPeriod ? "\nIn block test" : "\nNot in block test"));

        if (inTestPeriod) {
            decideTestGroup(app, json);
        } else {
            // clear cache
            Logger.info("TAG-BlockTestManager", "Not in Testing, clear cache, SKIP...");
            // Clearing the stored JSON and number means a later test period assigns a fresh group.
            testConfig = null;
            KvStore.getInstance(app).remove("config");
            KvStore.getInstance(app).remove("random_number");
        }

        applyBlockSettings(app, inTestPeriod);
        return inTestPeriod;
    }

    public static boolean isTypeBlocked(int type) {
        if (currentBlockType == null) {
            return false;
        }
        // An allow group lists the permitted types, so any type missing from the list is blocked;
        // otherwise the list names the blocked types. For example, an allow group with types [0,
        // 1] blocks type 4.
        if (currentBlockType.isAllow()) {
            return !currentBlockType.getTypes().contains(type);
        } else {
            return currentBlockType.getTypes().contains(type);
        }
    }

    public static boolean isInTestPeriod(Context context) {
        if (testConfig == null) {
            return false;
        }
        // Config timestamps are in seconds and are converted to milliseconds. A non-positive bound
        // means no test period, and both ends of the window are exclusive.
        long start = testConfig.getStartTimestampS() * 1000L;
        long end = testConfig.getEndTimestampS() * 1000L;
        if (start <= 0 || end <= 0) {
            return false;
        }
        long now = System.currentTimeMillis();
        if (start < now && now < end) {
            return true;
        }
        Logger.debug("TAG-BlockTestManager", "Time period not meet");
        return false;
    }

}
