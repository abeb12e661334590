package co.mellevel.lib.ad;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import ads.core.AdGroup;
import ads.core.BaseAd;
import app.ad.model.AdIdConfig;
import app.ad.model.AdModeConfig;
import app.ad.model.AdPlacement;
import app.ad.model.AdPlacementConfig;
import app.lifecycle.AppHolder;
import app.support.ExitAdHelper;
import app.util.DeviceUtils;
import app.util.Logger;

/**
 * Runs the ad actions the screens ask for ("app_launch", "go_to_background", "vpn_pre_connected",
 * ...). Each action is a timing of platform_ad_config: a load timing loads the ads of its
 * placements, a show timing shows the first ready ad of its placement. The static methods tell
 * which ads a placement or timing holds.
 */
public class AdManager {
    private static final String TAG = "AdManager";

    private static WeakReference<Activity> activityRef;
    private static String lastNetwork;
    private static Handler handler;

    private final Context context;
    private final String action;
    private final String placement;
    private final String source;
    private final String country;

    private AdManager(Builder builder) {
        this.context = builder.context;
        this.action = builder.action;
        this.placement = builder.placement;
        this.source = builder.source;
        this.country = builder.country;
    }

    /**
     * Reads the ad config and remembers the activity that ads are loaded and shown from.
     */
    public static void init(Activity activity) {
        activityRef = new WeakReference<>(activity);
        refreshConfig(activity);
    }

    /**
     * Parses the ad config again; an unchanged config on the same network is kept as it is. Before
     * the app started the ad config (after the privacy policy) there is nothing to parse.
     */
    static void refreshConfig(Context context) {
        if (context == null || !AdConfigManager.isInitialized()) {
            return;
        }
        String network = DeviceUtils.getNetworkKey(context);
        boolean sameNetwork = network.equals(lastNetwork);
        lastNetwork = network;
        AdConfigManager.getInstance(context).refreshPlacementAttrs(context.getApplicationContext(), sameNetwork);
    }

    static Activity getCurrentActivity() {
        return activityRef == null ? null : activityRef.get();
    }

    /**
     * The placements a name stands for: the placement itself, the placement of a show timing, or
     * the placements a load timing loads.
     */
    private static List<String> placementsOf(String name) {
        List<String> placements = new ArrayList<>();
        if (TextUtils.isEmpty(name)) {
            return placements;
        }
        if (AdConfigManager.placementsById.containsKey(name)) {
            placements.add(name);
            return placements;
        }
        Object timing = AdConfigManager.timingConfigs.get(name);
        if (timing instanceof AdPlacement) {
            placements.add(((AdPlacement) timing).placement);
        } else if (timing instanceof AdModeConfig && ((AdModeConfig) timing).adIdConfigs != null) {
            for (AdIdConfig idConfig : ((AdModeConfig) timing).adIdConfigs) {
                placements.add(idConfig.placement);
            }
        }
        return placements;
    }

    private static List<BaseAd> adsOfPlacement(String placement) {
        List<BaseAd> ads = new ArrayList<>();
        AdGroup group = AdConfigManager.placementsById.get(placement);
        if (group != null) {
            for (AdPlacementConfig config : group.getAds()) {
                if (config.ad != null && !ads.contains(config.ad)) {
                    ads.add(config.ad);
                }
            }
        }
        return ads;
    }

    /**
     * The ads a load timing loads for one placement: those its id groups name, else every ad of
     * the placement.
     */
    private static List<BaseAd> adsOf(AdIdConfig idConfig) {
        if (idConfig.idGroups == null) {
            return adsOfPlacement(idConfig.placement);
        }
        List<BaseAd> ads = new ArrayList<>();
        for (List<String> group : idConfig.idGroups) {
            for (String id : group) {
                BaseAd ad = AdConfigManager.adsById.get(id);
                if (ad != null && !ads.contains(ad)) {
                    ads.add(ad);
                }
            }
        }
        return ads;
    }

    /**
     * The ads of a placement or timing, loaded or not; null when the config names neither.
     */
    public static List<BaseAd> getCachedAds(String name) {
        Object timing = AdConfigManager.timingConfigs.get(name);
        if (!AdConfigManager.placementsById.containsKey(name) && timing instanceof AdModeConfig) {
            List<AdIdConfig> idConfigs = ((AdModeConfig) timing).adIdConfigs;
            if (idConfigs == null) {
                return null;
            }
            List<BaseAd> ads = new ArrayList<>();
            for (AdIdConfig idConfig : idConfigs) {
                for (BaseAd ad : adsOf(idConfig)) {
                    if (!ads.contains(ad)) {
                        ads.add(ad);
                    }
                }
            }
            return ads;
        }
        List<String> placements = placementsOf(name);
        if (placements.isEmpty()) {
            return null;
        }
        List<BaseAd> ads = new ArrayList<>();
        for (String placement : placements) {
            for (BaseAd ad : adsOfPlacement(placement)) {
                if (!ads.contains(ad)) {
                    ads.add(ad);
                }
            }
        }
        return ads;
    }

    public static boolean isAdInPlacement(BaseAd ad, String name) {
        List<BaseAd> ads = getCachedAds(name);
        return ads != null && ads.contains(ad);
    }

    /**
     * Whether the config has this placement or timing.
     */
    public static boolean hasPlacement(String name) {
        return !placementsOf(name).isEmpty();
    }

    /**
     * The ads loaded for the same reason as this ad: those of its load timing, else those of the
     * placements that hold it.
     */
    public static List<BaseAd> getAdsFor(String loadReason, BaseAd ad) {
        List<BaseAd> ads = TextUtils.isEmpty(loadReason) ? null : getCachedAds(loadReason);
        if (ads != null) {
            return ads;
        }
        ads = new ArrayList<>();
        for (AdGroup group : AdConfigManager.placementsById.values()) {
            List<BaseAd> placementAds = adsOfPlacement(group.getPlacement());
            if (placementAds.contains(ad)) {
                for (BaseAd placementAd : placementAds) {
                    if (!ads.contains(placementAd)) {
                        ads.add(placementAd);
                    }
                }
            }
        }
        return ads;
    }

    /**
     * Runs the action: a load timing loads, a show timing shows. An action the config does not
     * name does nothing.
     */
    public void show() {
        if (TextUtils.isEmpty(action) || context == null) {
            return;
        }
        refreshConfig(context);
        Object timing = AdConfigManager.timingConfigs.get(action);
        if (timing instanceof AdModeConfig) {
            load((AdModeConfig) timing);
        } else if (timing instanceof AdPlacement) {
            AdPlacement showConfig = (AdPlacement) timing;
            if (showConfig.delayShow > 0) {
                if (handler == null) {
                    handler = new Handler(Looper.getMainLooper());
                }
                handler.postDelayed(() -> show(showConfig), showConfig.delayShow);
            } else {
                show(showConfig);
            }
        } else {
            Logger.debug(TAG, "no timing for %s", action);
        }
    }

    private Activity getActivity() {
        return context instanceof Activity ? (Activity) context : getCurrentActivity();
    }

    private void load(AdModeConfig config) {
        if (config.adIdConfigs == null) {
            return;
        }
        Activity activity = getActivity();
        for (AdIdConfig idConfig : config.adIdConfigs) {
            if (!TextUtils.isEmpty(placement) && !placement.equals(idConfig.placement)) {
                continue;
            }
            for (BaseAd ad : adsOf(idConfig)) {
                if (!TextUtils.isEmpty(source) && !source.equals(ad.getFormatPlatform())) {
                    continue;
                }
                if (activity != null) {
                    ad.setActivity(activity);
                }
                ad.setLoadReason(config.timing);
                ad.setVpnCountry(country);
                if (!ad.isLoading() && !ad.isAvailableFor(country)) {
                    Logger.debug(TAG, "load %s for %s", ad, config.timing);
                    ad.load();
                }
            }
        }
    }

    private void runTimings(List<String> timings) {
        if (timings == null) {
            return;
        }
        for (String timing : timings) {
            new Builder(context).setAction(timing).setCountry(country).build().show();
        }
    }

    private void show(AdPlacement config) {
        runTimings(config.beforeShowTimings);
        BaseAd ad = new AdShow.Builder(getActivity())
                .setPlacement(config.placement)
                .setServerFlag(country)
                .setSource(source)
                .build()
                .getAd();
        if (ad != null) {
            Logger.debug(TAG, "show %s for %s", ad, config.timing);
            // A plain native ad cannot show itself: it is left to the screens that lay it out.
            ExitAdHelper.showExitAd(context, ad);
        }
        runTimings(config.afterShowTimings);
    }

    /**
     * One request: the action (a timing), optionally only one of its placements or one ad
     * format, for the VPN country the ads must suit.
     */
    public static class Builder {
        private final Context context;
        private String action;
        private String placement;
        private String source;
        private String country;

        public Builder(Context context) {
            this.context = context != null ? context : AppHolder.getApplication();
        }

        public Builder setAction(String action) {
            this.action = action;
            return this;
        }

        public Builder setPlacement(String placement) {
            this.placement = placement;
            return this;
        }

        /**
         * An ad format, e.g. "open_admob": only ads of that format take part.
         */
        public Builder setSource(String source) {
            this.source = source;
            return this;
        }

        public Builder setCountry(String country) {
            this.country = country;
            return this;
        }

        public AdManager build() {
            return new AdManager(this);
        }
    }
}
