package co.mellevel.lib.ad;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import ads.core.AdEventListener;
import ads.core.AdGroup;
import ads.core.BaseAd;
import app.ad.model.AdPlacement;
import app.ad.model.AdPlacementConfig;
import app.lifecycle.AdShowLimiter;
import app.lifecycle.AppHolder;

/**
 * Hands a screen the ad to show for a placement: the first ad of the placement that is loaded and
 * suits the server's country, while the placement is enabled and under its daily cap. With a
 * listener and no ad ready, the listener hears when one of the placement's ads loads.
 */
public class AdShow {
    private final Activity activity;
    private final String placement;
    private final String serverFlag;
    private final String source;
    private final AdEventListener listener;

    private AdShow(Builder builder) {
        this.activity = builder.activity;
        this.placement = builder.placement;
        this.serverFlag = builder.serverFlag;
        this.source = builder.source;
        this.listener = builder.listener;
    }

    /**
     * The ad to show now, or null.
     */
    public BaseAd getAd() {
        if (TextUtils.isEmpty(placement)) {
            return null;
        }
        Activity owner = activity != null ? activity : AdManager.getCurrentActivity();
        Context context = owner != null ? owner : AppHolder.getApplication();
        AdManager.refreshConfig(context);
        String groupName = placement;
        AdGroup group = AdConfigManager.placementsById.get(groupName);
        if (group == null) {
            // A show timing stands for its placement.
            Object timing = AdConfigManager.timingConfigs.get(placement);
            if (timing instanceof AdPlacement) {
                groupName = ((AdPlacement) timing).placement;
                group = AdConfigManager.placementsById.get(groupName);
            }
        }
        if (group == null || !group.isReady()) {
            return null;
        }
        if (context != null && !AdShowLimiter.canShowAd(context, groupName)) {
            return null;
        }
        BaseAd found = null;
        for (AdPlacementConfig config : group.getAds()) {
            BaseAd ad = config.ad;
            if (ad == null || (!TextUtils.isEmpty(source) && !source.equals(ad.getFormatPlatform()))) {
                continue;
            }
            if (owner != null) {
                ad.setActivity(owner);
            }
            if (ad.isAvailableFor(serverFlag)) {
                found = ad;
                break;
            }
        }
        if (found != null) {
            found.setPlacement(groupName);
            found.setVpnCountry(serverFlag);
        } else if (listener != null) {
            for (AdPlacementConfig config : group.getAds()) {
                if (config.ad != null) {
                    config.ad.setExtraListener(listener);
                }
            }
        }
        return found;
    }

    public static class Builder {
        private final Activity activity;
        private String placement;
        private String serverFlag;
        private String source;
        private AdEventListener listener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setPlacement(String placement) {
            this.placement = placement;
            return this;
        }

        /**
         * The connected server's flag (or host): ads loaded for another country don't suit it.
         */
        public Builder setServerFlag(String serverFlag) {
            this.serverFlag = serverFlag;
            return this;
        }

        /**
         * An ad format, e.g. "open_admob": only ads of that format are handed out.
         */
        public Builder setSource(String source) {
            this.source = source;
            return this;
        }

        public Builder setListener(AdEventListener listener) {
            this.listener = listener;
            return this;
        }

        public AdShow build() {
            return new AdShow(this);
        }
    }
}
