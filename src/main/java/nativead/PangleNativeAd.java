/*
 * Loads a Pangle feed ad for the slot id held in extraInfo and keeps the first TTFeedAd returned.
 * load first asks isBannedDevice whether the remote ban config allows this device. If it does, and
 * no request is in flight and no ad is held, load sends a request through TTAdNative, provided the
 * SDK reports a successful init. preloadEnabled marks a request in flight and is what isLoading
 * reports; the feed callbacks clear it. isLoaded depends only on feedAd and expiry.
 */
package nativead;

import app.remoteconfig.RemoteConfigManager;

import app.util.Logger;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFeedAd;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PangleNativeAd extends BaseNativeAd {

    /**
     * Returned as the format platform, so one class can report under several format names.
     */
    private final String typeName;
    /**
     * adList and feedList receive the same returned ads; feedAd is taken from feedList.
     */
    private final List adList;
    private final ArrayList feedList;
    private TTFeedAd feedAd;
    private FrameLayout adContainer;

    public PangleNativeAd(Context context, String adId, String type) {
        this.context = context;
        extraInfo = adId;
        typeName = type;
        adList = new ArrayList<>();
        feedList = new ArrayList<>();
    }

    // Returns true when loading is allowed on this device; false only for a banned
    // SDK version whose brand is not in the excluded list
    private boolean isBannedDevice() {
        // Read from remote config with an offline fallback.
        JSONObject configObj = RemoteConfigManager.getInstance().getOnlineJsonWithOffline("admob_native_ad_ban_config");
        if (configObj != null) {
            int currentSDKVersion = Build.VERSION.SDK_INT;
            try {
                JSONArray bannedSDKVersions = configObj.getJSONArray("ban_sdk_versions");
                if (bannedSDKVersions != null) {
                    for (int i = 0; i < bannedSDKVersions.length(); i++) {
                        int bannedSDKVersion = bannedSDKVersions.getInt(i);
                        // Only an exact SDK_INT match counts. With ban_sdk_versions [29] on an SDK
                        // 29 device, loading is allowed only if excluded_brands lists Build.BRAND,
                        // compared ignoring case.
                        if (currentSDKVersion == bannedSDKVersion) {
                            String bannedBrand = Build.BRAND;
                            JSONArray excludedBrands = configObj.optJSONArray("excluded_brands");
                            if (excludedBrands != null) {
                                for (int k = 0; k < excludedBrands.length(); k++) {
                                    String brand = excludedBrands.getString(k);
                                    if (!TextUtils.isEmpty(brand) && brand.equalsIgnoreCase(bannedBrand)) {
                                        return true;
                                    }
                                }
                            }
                            return false;
                        }
                    }
                }
            } catch (JSONException e) {
            }
        }
        // Reached when the config is missing, no banned version matches, or the JSON is malformed,
        // and loading is allowed in each of these cases.
        return true;
    }

    /**
     * Only drops references; the lists keep their entries.
     */
    public void releaseFeedAd() {
        if (feedAd != null) {
            feedAd = null;
        }
        adContainer = null;
    }

    @Override
    public void reload() {
        super.reload();
        // Cleared so load can issue a new request.
        preloadEnabled = false;
        // Dropping feedAd makes isLoaded false, which load also requires before it sends a
        // request.
        releaseFeedAd();
        load();
    }

    @Override
    public boolean show() {
        // Reports the show call, then returns false.
        reportShowInvoke();
        return false;
    }

    @Override
    public String getAdId() {
        return extraInfo;
    }

    @Override
    public String getFormatPlatform() {
        return typeName;
    }

    @Override
    public boolean isLoaded() {
        // The feed ad itself is not checked for expiry, only the wrapper.
        return feedAd != null && !isExpired();
    }

    @Override
    public boolean isLoading() {
        return preloadEnabled;
    }

    @Override
    public void bindView(View view) {

    }

    @Override
    public void load() {
        super.load();
        if (isBannedDevice()) {
            if (isExpired()) {
                reportCacheExpired();
                setLoadReason("auto_load_after_expired");
            }

            if (!preloadEnabled && !isLoaded()) {
                try {
                    // If the SDK is not initialised, nothing is requested, preloadEnabled stays
                    // false and no load start is reported.
                    if (TTAdSdk.isInitSuccess()) {
                        TTAdNative adNative = TTAdSdk.getAdManager().createAdNative(context);
                        final AdSlot adSlot = new AdSlot.Builder().setCodeId(extraInfo).build();
                        Logger.debug("ad-pangleNative", "load %s ad, id %s, placement %s", getFormatPlatform(), getAdId(), getPlacement());
                        // Set before the request so that a load while waiting for the callback is
                        // skipped.
                        preloadEnabled = true;
                        adNative.loadFeedAd(adSlot, new TTAdNative.FeedAdListener() {
                            @Override
                            public void onError(int code, String message) {
                                Logger.error("ad-pangleNative", "%s, %s ", code, message);
                                // Both lists are cleared and preloadEnabled reset so a later
                                // load can retry. A previously held feedAd is kept.
                                adList.clear();
                                feedList.clear();
                                preloadEnabled = false;
                            }

                            @Override
                            public void onFeedAdLoad(List<TTFeedAd> ads) {
                                if (ads != null && !ads.isEmpty()) {
                                    adList.clear();
                                    adList.addAll(ads);

                                    feedList.clear();
                                    feedList.addAll(ads);
                                    // Only the first ad is used; the rest stay in the lists.
                                    feedAd = (TTFeedAd) feedList.get(0);

                                    preloadEnabled = false;
                                } else {
                                    // A null or empty result takes the error path with code 9999.
                                    onError(9999, "pangleAd.errorHandler");
                                }
                            }
                        });
                        reportLoadStart();
                    }
                } catch (Throwable ignored) {
                    // A throw from the SDK calls resets the flag, and the load start is then not
                    // reported.
                    preloadEnabled = false;
                }
            }
        } else {
            // On a banned device, isLoading reports true and load keeps sending no request.
            preloadEnabled = true;
        }
    }

    @Override
    public void unbindView() {

    }

}
