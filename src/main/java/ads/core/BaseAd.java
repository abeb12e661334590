/*
 * Abstract base for one ad unit: it keeps the unit's load and show state, logs an analytics event
 * for each step of the ad's life, and forwards results to two optional listeners. A load begins in
 * startLoad, which stamps the load time and a fresh transaction id and takes snapshots of
 * placement, reason and VPN country; later events read these through buildEventParams.
 * reportLoadedEvent starts the cache clock that expiry checks and cache-time buckets measure from,
 * and a show success, show error or reshow resets it to zero. A click registers the ad for
 * activity lifecycle callbacks so the user's return to the app can be timed. Subclasses call
 * super.load or super.reload first so the shared main handler exists before scheduleReload posts
 * to it.
 */
package ads.core;

import analytics.Analytics;

import app.util.Logger;
import app.util.DeviceUtils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import ad.unity.UnityFullAd;

import ads.open.OpenAd;

import co.mellevel.lib.ad.AdConfigManager;
import co.mellevel.lib.ad.AdManager;

import adutils.AdStorage;
import adutils.MetaDataReader;

import fullscreen.FullAd;
import fullscreen.RewardAd;

import settings.SettingsStore;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Implements the lifecycle callbacks to watch stops, resumes and destroys after a click; the other
 * callbacks do nothing.
 */
public abstract class BaseAd implements Application.ActivityLifecycleCallbacks {
    /**
     * Static, so all ads share one main-looper handler. It is created lazily by reload or load.
     */
    protected static volatile Handler mainHandler;
    /**
     * When true, reportClosed and autoReloadAfterShowError start a new load; it is false until
     * setAutoLoad changes it.
     */
    protected boolean autoLoad = false;
    protected int loadAttempts = 0;
    /**
     * Sent as retry_count on every event.
     */
    protected int retryCount = 0;
    protected Context context;
    /**
     * Weak, so the ad does not keep an activity alive; getActivity returns null once the activity
     * has been collected.
     */
    protected WeakReference<Activity> activityRef;
    /**
     * Both listeners are optional; every report checks each one for null before calling it.
     */
    public AdEventListener2 listener;
    public AdEventListener extraListener;
    protected boolean hasPendingLoad;

    /**
     * Zero until the first load starts; reportShowFail logs nothing while it is zero, and
     * isCacheTimedOut measures from it.
     */
    private long loadStartTime = 0L;
    /**
     * Set when a load succeeds and reset to zero by a show success, show error or reshow;
     * isExpired treats zero as not cached.
     */
    private long cacheStartTime = 0L;
    /**
     * Nonzero from a click until the next counted resume, which is what makes a return-to-app
     * event due.
     */
    private long clickStartTime = 0L;
    private String currentPlacement;
    /**
     * Placement, reason and VPN country as they were at load start; load events use these
     * snapshots, while show events read the current placement.
     */
    private String loadPlacement;
    /**
     * Copied from currentPlacement at each show report, so click and return events carry the
     * placement the ad was shown in.
     */
    private String showPlacement;
    /**
     * -1 turns isExpired off.
     */
    private int expireMinutes = -1;
    /**
     * Zero or less turns isCacheTimedOut off.
     */
    private int expireSeconds;
    private boolean vpnCheckEnabled;
    private String loadVpnCountry;
    private String loadReason;
    private String loadTiming;
    private String adIdDescription;
    /**
     * Empty until the first load; each startLoad replaces it with a new id from generateAdId,
     * which is null if that throws.
     */
    private String transactionId = "";
    private String vpnCountry;
    protected double ecmPrice;
    private String adCountry;
    protected double defaultPrice;
    private String currencyCode;
    protected String extraInfo;
    private String adSource;
    private boolean fullScreen;
    private boolean wasStopped = false;
    protected boolean preloadEnabled;
    private int precisionType;
    protected boolean reloadPending = false;
    /**
     * Holds at most one entry, the current transaction id mapped to the time its show was invoked;
     * a load start and a load success both clear it.
     */
    protected Map<String, Long> transactionTimes = new HashMap();

    public abstract String getAdId();

    public abstract String getFormatPlatform();

    public abstract boolean isLoading();

    public abstract boolean isLoaded();

    public String describe() {
        return toString();
    }

    /**
     * Logs the show attempt and stamps the invoke time for the current transaction, which
     * isReshowAllowed later compares against.
     */
    protected void reportShowInvoke() {
        this.showPlacement = this.currentPlacement;
        Map<String, String> params = buildEventParams(this.showPlacement);
        params.put("cache_time", getCacheTimeBucket());
        Analytics.logEvent(this.context, "ad_show_invoke_all", params);
        this.transactionTimes.clear();
        this.transactionTimes.put(this.transactionId, System.currentTimeMillis());
    }

    /**
     * The caller's params are added last, so they replace any built key of the same name; null
     * falls back to the plain report.
     */
    protected void reportShowInvokeWithExtras(Map<String, String> params) {
        if (params == null) {
            reportShowInvoke();
            return;
        }

        this.showPlacement = this.currentPlacement;
        Map<String, String> eventParams = buildEventParams(this.showPlacement);
        eventParams.put("cache_time", getCacheTimeBucket());
        eventParams.putAll(params);
        Analytics.logEvent(this.context, "ad_show_invoke_all", eventParams);
        this.transactionTimes.clear();
        this.transactionTimes.put(this.transactionId, System.currentTimeMillis());
    }

    /**
     * A forced new load: subclasses drop what they hold and load again, calling super first.
     */
    public void reload() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
    }

    public void setActivity(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    public void setListener(AdEventListener2 listener) {
        this.listener = listener;
    }

    public void setExtraListener(AdEventListener listener) {
        this.extraListener = listener;
    }

    public void setAutoLoad(boolean autoLoad) {
        this.autoLoad = autoLoad;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public void setDefaultPrice(String priceStr) {
        // A negative parsed price is raised to zero, e.g. a parsed -1.5 becomes 0.0.
        double price1 = MetaDataReader.parseDouble(priceStr);
        this.defaultPrice = Math.max(price1, 0.0);
    }

    public void setAdIdDescription(String adIdDescription) {
        this.adIdDescription = adIdDescription;
    }

    public void setEcmPrice(Double price) {
        // A null price counts as zero, and Math.max raises a negative one to zero.
        double safePrice = price == null ? 0.0 : price;
        Logger.debug("setEcmPrice", "ecm: %s, default_price: %s, adInfo: %s", safePrice, this.defaultPrice, toString());
        this.ecmPrice = Math.max(safePrice, 0.0);
    }

    public void setExpireMinutes(int minutes) {
        this.expireMinutes = minutes;
    }

    public void setVpnCheckEnabled(boolean enabled) {
        this.vpnCheckEnabled = enabled;
    }

    /**
     * The reason is copied into loadTiming at the next load start and is sent as load_timing from
     * then on.
     */
    public void setLoadReason(String loadTiming) {
        this.loadReason = loadTiming;
    }

    public void setExpireSeconds(int seconds) {
        this.expireSeconds = seconds;
    }

    public void setAdSource(String adSource) {
        this.adSource = adSource;
    }

    /**
     * Load events see a new placement only from the next load start, while show events see it at
     * the next show report.
     */
    public void setPlacement(String placement) {
        this.currentPlacement = placement;
    }

    public void setPrecisionType(int precisionType) {
        this.precisionType = precisionType;
    }

    public void setLoadAttempts(int attempts) {
        this.loadAttempts = attempts;
    }

    public void setVpnCountry(String vpnCountry) {
        this.vpnCountry = vpnCountry;
    }

    /**
     * Shows the ad in its own way (a full-screen ad opens its screen). Returns whether it was shown.
     */
    public abstract boolean show();

    /**
     * The view of an ad that is shown inside the app's layout (a banner), else null.
     */
    public View getAdView() {
        return null;
    }

    public void hideAdView() {
    }

    /**
     * Frees what the ad holds from its SDK. The ad may be loaded again afterwards.
     */
    public void destroy() {
    }

    /**
     * A load that filled: the loaded event, then the listeners.
     */
    protected void reportLoadSuccess() {
        reportLoaded();
        if (this.listener != null) {
            this.listener.onAdLoadSuccess();
        }
        if (this.extraListener != null) {
            this.extraListener.onAdLoaded(this);
        }
    }

    protected void reportNoFill() {
        reportLoadFail("no_fill");
    }

    /**
     * The ad's screen was closed: the listeners hear it, then the ad reloads if it auto-loads.
     */
    protected void reportClosed() {
        if (this.listener != null) {
            this.listener.onAdClosed();
        }
        if (this.extraListener != null) {
            this.extraListener.onAdClosed(this);
        }
        autoReloadAfterShow(this);
    }

    protected void reportClick() {
        reportClickEvent("ad_click_all", null);
    }

    protected void reportClickWithContent(String contentId) {
        reportClickEvent("ad_click_all", contentId);
    }

    protected void reportShowSuccess() {
        reportShowSuccessWithContent(null);
    }

    protected void reportShowSuccessWithContent(String contentId) {
        reportShowSuccessEvent("ad_show_success_all", contentId);
    }

    protected void reportCacheExpired() {
        // Uses the load-time placement and buckets how long the ad sat in cache with the minute
        // ranges of getExpireBucket.
        Map<String, String> params = buildEventParams(this.loadPlacement);
        params.put("expire_time", getExpireBucket());
        Analytics.logEvent(this.context, "ad_cache_expired_all", params);
    }

    protected void reportLoadFail(String errorCode) {
        // The error code comes from the subclass; reportNoFill passes no_fill. The event is logged
        // before either listener is told.
        reportLoadFailEvent("ad_load_fail_all", errorCode);
        if (this.listener != null) {
            this.listener.onAdLoadFailed();
        }
        if (this.extraListener != null) {
            this.extraListener.onAdFailed(this);
        }
    }

    public boolean isFullScreen() {
        return this.fullScreen;
    }

    // Base ads return false; subclasses may override.
    public boolean isSpecialAd() {
        return false;
    }

    protected void reportLoadStart() {
        startLoad("ad_load_all");
    }

    protected void reportLoaded() {
        reportLoadedEvent("ad_loaded_all");
    }

    /**
     * A show error counts toward the shared show counter just as a success does, and it also
     * clears the cache clock.
     */
    protected void reportShowError(int errorCode, String errorMsg) {
        // showCount starts at zero, so the first report in a process seeds it from storage; a
        // stored zero is read again on each report until the count moves.
        if (showCount == 0) {
            showCount = AdStorage.getShowCount(this.context);
        }

        showCount++;
        AdStorage.saveShowCount(this.context, showCount);
        this.showPlacement = this.currentPlacement;
        Map<String, String> params = buildEventParams(this.showPlacement);
        params.put("error_code", String.valueOf(errorCode));
        params.put("error_msg", errorMsg);
        params.put("cache_time", getCacheTimeBucket());
        Analytics.logEvent(this.context, "ad_show_error_all", params);
        this.cacheStartTime = 0L;
    }

    protected void reportReshowSuccess() {
        Map<String, String> params = buildEventParams(this.currentPlacement);
        params.put("cache_time", getCacheTimeBucket());
        Analytics.logEvent(this.context, "ad_reshow_success_all", params);
        this.cacheStartTime = 0L;
    }

    public void reportShowFail(boolean isShowAvailable) {
        // The reason is chosen in order: loading, then expired, then occupied when the caller says
        // showing was available, else others; e.g. a loaded, unexpired ad with isShowAvailable
        // false gives others.
        if (this.loadStartTime > 0L) {
            Map<String, String> params = buildEventParams(this.currentPlacement);
            if (isLoading()) {
                params.put("show_fail_reason", "loading");
            } else if (isExpired()) {
                params.put("show_fail_reason", "expired");
            } else if (isShowAvailable) {
                params.put("show_fail_reason", "occupied");
            } else {
                params.put("show_fail_reason", "others");
            }
            Analytics.logEvent(this.context, "ad_show_fail_all", params);
        }
    }

    /**
     * Static, so it is shared by all ads and saved through AdStorage on each show success or show
     * error; click events report it as show_ad_count.
     */
    static int showCount;

    protected void reportShowSuccessEvent(String eventName, String contentId) {
        if (showCount == 0) {
            showCount = AdStorage.getShowCount(this.context);
        }

        showCount++;
        AdStorage.saveShowCount(this.context, showCount);
        this.showPlacement = this.currentPlacement;
        Map<String, String> params = buildEventParams(this.showPlacement);
        params.put("cache_time", getCacheTimeBucket());
        // A null or empty content id is left out of the event.
        if (!TextUtils.isEmpty(contentId)) {
            params.put("content_id", contentId);
        }

        Analytics.logEvent(this.context, eventName, params);
        this.cacheStartTime = 0L;
        // Only the main listener hears onAdShown; the extra listener gets no show callback here.
        if (this.listener != null) {
            this.listener.onAdShown();
        }
    }

    public Activity getActivity() {
        return hasActivity() ? this.activityRef.get() : null;
    }

    public String getAdIdDescription() {
        return this.adIdDescription;
    }

    public boolean isVpnChanged() {
        // Compares the VPN country at load start with the current one only when the check is on
        // and at least one of them is nonempty; e.g. null at load and empty now gives false, null
        // then a nonempty code gives true.
        if (this.vpnCheckEnabled && (!TextUtils.isEmpty(this.loadVpnCountry) || !TextUtils.isEmpty(this.vpnCountry))) {
            return !TextUtils.equals(this.loadVpnCountry, this.vpnCountry);
        } else {
            return false;
        }
    }

    public boolean isCacheTimedOut() {
        // Measured from load start, not from the fill; e.g. expireSeconds 30 times out once 30000
        // ms have passed since startLoad.
        return this.expireSeconds > 0 && System.currentTimeMillis() - this.loadStartTime >= this.expireSeconds * 1000L;
    }

    public String getPlacement() {
        return this.currentPlacement;
    }

    @Override
    public String toString() {
        return this.adSource + " / " + this.getPlacement() + " / " + this.getFormatPlatform() + " / id = " + this.getAdId() + " / " + this.getAdIdDescription();
    }

    protected void startLoad(String eventName) {
        // Order matters: resetState clears the previous fill's price and country first, and the
        // new id and snapshots are set before buildEventParams reads them.
        resetState();
        this.loadStartTime = System.currentTimeMillis();
        // Clears the cache clock so isExpired is false while the new load runs.
        this.cacheStartTime = 0L;
        this.transactionId = generateAdId(this.loadStartTime);
        this.loadPlacement = this.currentPlacement;
        this.loadTiming = this.loadReason;
        this.loadVpnCountry = this.vpnCountry;
        Map<String, String> params = buildEventParams(this.loadPlacement);
        Analytics.logEvent(this.context, eventName, params);
        this.transactionTimes.clear();
    }

    protected void reportLoadFailEvent(String eventName, String errorCode) {
        Map<String, String> params = buildEventParams(this.loadPlacement);
        // Load duration since startLoad, in whole-second buckets.
        params.put("cost_time", getDurationBucket(System.currentTimeMillis(), this.loadStartTime));
        params.put("error_code", errorCode);
        Analytics.logEvent(this.context, eventName, params);
    }

    protected void reportLoadedEvent(String eventName) {
        // Starts the cache clock that isExpired and the cache_time buckets measure from.
        this.cacheStartTime = System.currentTimeMillis();
        Map<String, String> params = buildEventParams(this.loadPlacement);
        params.put("cost_time", getDurationBucket(this.cacheStartTime, this.loadStartTime));
        Analytics.logEvent(this.context, eventName, params);
        this.transactionTimes.clear();
    }

    private void resetState() {
        // Revenue fields belong to one fill, so each load starts from zero price and empty country
        // and currency.
        this.ecmPrice = 0.0;
        this.adCountry = "";
        this.currencyCode = "";
        this.precisionType = 0;
    }

    public boolean isAvailableFor(String country) {
        // A loaded ad matches any country unless VPN checking is on; then null and empty count as
        // equal, and otherwise the country must equal the one at load start, e.g. empty at load
        // and null asked gives true.
        if (!isLoaded()) {
            return false;
        }

        if (this.vpnCheckEnabled) {
            if (TextUtils.isEmpty(this.loadVpnCountry) && TextUtils.isEmpty(country)) {
                return true;
            }

            return TextUtils.equals(this.loadVpnCountry, country);
        }

        return true;
    }

    protected boolean isExpired() {
        // A -1 setting or an ad not in cache never expires; e.g. 60 minutes expires once more than
        // 3600000 ms have passed since the fill.
        return this.expireMinutes != -1 && this.cacheStartTime != 0L && System.currentTimeMillis() - this.cacheStartTime > this.expireMinutes * 60 * 1000L;
    }

    protected boolean isReshowAllowed() {
        // True only when the current transaction's show was invoked more than two minutes ago;
        // e.g. 130 s ago gives true, 90 s ago or no entry gives false.
        if (this.transactionTimes.containsKey(this.transactionId)) {
            Long duration = this.transactionTimes.get(this.transactionId);
            if (duration == null) {
                return false;
            }

            if (System.currentTimeMillis() - duration > 120000L) {
                return true;
            }
        }

        return false;
    }

    private String getCacheTimeBucket() {
        // Whole minutes since the fill, rounded down; e.g. 150 s is 2 minutes and gives 2-3m.
        long minutes = (System.currentTimeMillis() - cacheStartTime) / 1000L / 60L;
        if (minutes < 1L) return "<1m";
        if (minutes < 2L) return "1-2m";
        if (minutes < 3L) return "2-3m";
        if (minutes < 4L) return "3-4m";
        if (minutes < 5L) return "4-5m";
        if (minutes < 15L) return "5-15m";
        if (minutes < 30L) return "15-30m";
        if (minutes < 60L) return "30-60m";
        if (minutes < 120L) return "60-120m";
        return ">120m";
    }

    private String getDurationBucket(long now, long startTime) {
        // Whole seconds, rounded down, in one-second buckets up to 15; e.g. 3.9 s gives 3-4s, and
        // 15 s or more gives >15s.
        long seconds = (now - startTime) / 1000L;
        return
                seconds < 1 ? "<1s" :
                        seconds < 2 ? "1-2s" :
                                seconds < 3 ? "2-3s" :
                                        seconds < 4 ? "3-4s" :
                                                seconds < 5 ? "4-5s" :
                                                        seconds < 6 ? "5-6s" :
                                                                seconds < 7 ? "6-7s" :
                                                                        seconds < 8 ? "7-8s" :
                                                                                seconds < 9 ? "8-9s" :
                                                                                        seconds < 10 ? "9-10s" :
                                                                                                seconds < 11 ? "10-11s" :
                                                                                                        seconds < 12 ? "11-12s" :
                                                                                                                seconds < 13 ? "12-13s" :
                                                                                                                        seconds < 14 ? "13-14s" :
                                                                                                                                seconds < 15 ? "14-15s" : ">15s";
    }

    private String getExpireBucket() {
        // Any age under an hour is <60m; above that the steps are five minutes wide up to 80 and
        // ten minutes wide up to 120.
        long minutes = (System.currentTimeMillis() - cacheStartTime) / 1000L / 60L;
        return
                minutes < 60 ? "<60m" :
                        minutes < 65 ? "60-65m" :
                                minutes < 70 ? "65-70m" :
                                        minutes < 75 ? "70-75m" :
                                                minutes < 80 ? "75-80m" :
                                                        minutes < 90 ? "80-90m" :
                                                                minutes < 100 ? "90-100m" :
                                                                        minutes < 110 ? "100-110m" :
                                                                                minutes < 120 ? "110-120m" : ">120m";
    }

    private String generateAdId(long seed) {
        try {
            // The stored device id, the ad id, the load time and a random UUID are joined and
            // passed to DeviceUtils.hash, so two loads of the same unit get different ids; any
            // exception gives null.
            String oaid = SettingsStore.getString(this.context, "device_oa_id");
            String raw = oaid + getAdId() + seed + UUID.randomUUID().toString();
            return DeviceUtils.hash(raw);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds the common fields of every event; the optional text fields are added only when they
     * are nonempty.
     */
    private Map<String, String> buildEventParams(String placement) {
        Map<String, String> params = new HashMap<>();
        params.put("ad_id", getAdId());
        params.put("format_platform", getFormatPlatform());
        if (!TextUtils.isEmpty(placement)) {
            params.put("placement", placement);
        }

        if (!TextUtils.isEmpty(this.loadTiming)) {
            params.put("load_timing", this.loadTiming);
        }

        if (!TextUtils.isEmpty(this.adIdDescription)) {
            params.put("ad_id_description", this.adIdDescription);
        }

        params.put("transaction_id", this.transactionId);
        params.put("retry_count", String.valueOf(this.retryCount));
        params.put("network_status", DeviceUtils.getNetworkType(this.context));
        if (!TextUtils.isEmpty(this.vpnCountry)) {
            params.put("vpn_country", this.vpnCountry);
        }

        // vps_country is always the text null, and ad_country falls back to that text when empty.
        params.put("vps_country", "null");
        params.put("ad_country", !TextUtils.isEmpty(this.adCountry) ? this.adCountry : "null");
        // US symbols keep a dot as the decimal separator on any locale; the pattern allows up to
        // 15 fraction digits and no minimum integer digits, so 2.0 prints 2 and 0.5 prints .5.
        DecimalFormat decimalFormat = new DecimalFormat("#.###############", new DecimalFormatSymbols(Locale.US));
        // String.valueOf prints the double in Java's form, e.g. 2.0.
        params.put("default_price", String.valueOf(this.defaultPrice));
        params.put("ecm", decimalFormat.format(this.ecmPrice));
        // Formats in the list below also get currency_code and precision_type, and one other named
        // mediation format gets precision_type only.
        if (this.getMediationTypes().contains(this.getFormatPlatform())) {
            params.put("currency_code", this.currencyCode);
            params.put("precision_type", String.valueOf(this.precisionType));
        } else if ("tradplus_mediation".equals(this.getFormatPlatform())) {
            params.put("precision_type", String.valueOf(this.precisionType));
        }

        return params;
    }

    private ArrayList<String> getMediationTypes() {
        // A new list is built on each call.
        return new ArrayList<>(Arrays.asList(
                "open_admob",
                "native_admob",
                "banner_admob",
                "full_admob",
                "reward_video_admob",
                "reward_interstitial_admob",
                "banner_adx",
                "native_adx",
                "full_adx"
        ));
    }

    protected boolean hasActivity() {
        return this.activityRef != null && this.activityRef.get() != null;
    }

    protected void reportClickEvent(String eventName, String contentId) {
        // Stamps the click time that onActivityResumed checks and the return event measures from.
        this.clickStartTime = System.currentTimeMillis();
        Map<String, String> params = buildEventParams(this.showPlacement);
        if (!TextUtils.isEmpty(contentId)) {
            params.put("content_id", contentId);
        }

        // The process-wide show count at the time of the click.
        params.put("show_ad_count", String.valueOf(showCount));
        Analytics.logEvent(this.context, eventName, params);
        // Listens for the user's return from the click; onActivityResumed unregisters again.
        Application application = (Application) this.context.getApplicationContext();
        // Removing first means repeated clicks leave the ad registered once, not several times.
        application.unregisterActivityLifecycleCallbacks(this);
        application.registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }


    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // A destroy of any activity, not only the ad's own, ends the listening.
        Context appContext = this.context.getApplicationContext();
        ((Application) appContext).unregisterActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Marks a stop only when AdConfigManager says the app is not in the foreground.
        if (!AdConfigManager.getInstance(this.context).isInForeground()) {
            this.wasStopped = true;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // These ad types ignore the first resume unless the app was stopped meanwhile.
        if ((this instanceof FullAd || this instanceof RewardAd || this instanceof OpenAd) && !this.wasStopped) {
            // Consumes the first resume by marking it, so the next resume is handled as the
            // return.
            this.wasStopped = true;
        } else {
            // A return event is due only after a click.
            if (this.clickStartTime > 0L) {
                reportReturnAppEvent();
            }

            // That subclass keeps listening and leaves its state as it is until a click has
            // happened.
            if (this instanceof UnityFullAd && this.clickStartTime == 0L) {
                return;
            }

            // Every other type stops listening after the first counted resume.
            if (!(this instanceof UnityFullAd)) {
                Context appContext = this.context.getApplicationContext();
                ((Application) appContext).unregisterActivityLifecycleCallbacks(this);
            }

            // Resets both so the next click and resume cycle starts fresh.
            this.wasStopped = false;
            this.clickStartTime = 0L;
        }
    }

    private void reportReturnAppEvent() {
        Map<String, String> params = buildEventParams(this.showPlacement);
        // Time from the click to this resume, in the same second buckets as load duration.
        params.put("return_time", this.getDurationBucket(System.currentTimeMillis(), this.clickStartTime));
        Analytics.logEvent(this.context, "ad_click_return_app_all", params);
    }

    /**
     * Starts a load. Subclasses call super first, so the shared main handler exists.
     */
    public void load() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
    }

    public void scheduleReload(boolean checkOtherPlacements, long delayMs, boolean networkSwitchOnly) {
        // Posts a delayed task on the shared handler and does nothing if no load or reload has
        // created it. Scheduling is skipped when the ad is loaded or loading, unless
        // checkOtherPlacements is set.
        if (checkOtherPlacements || !(this.isLoaded() || this.isLoading())) {
            if (mainHandler != null) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (networkSwitchOnly) {
                            // Gives up if any ad from AdManager.getAdsFor for this load reason is
                            // available for the VPN country; both are read when the task runs, not
                            // when it is posted.
                            for (BaseAd ad : AdManager.getAdsFor(loadReason, BaseAd.this)) {
                                if (ad.isAvailableFor(vpnCountry)) {
                                    return;
                                }
                            }
                        }

                        // checkOtherPlacements forces reload whatever the state; otherwise a load
                        // runs only if the ad is still neither loaded nor loading when the delay
                        // ends.
                        if (checkOtherPlacements) {
                            reload();
                        } else if (!(isLoaded() || isLoading())) {
                            load();
                        }
                    }
                }, delayMs);
            }
        }
    }

    public void autoReloadAfterShow(BaseAd ad) {
        // The listener hears of the reload first, and the reason is set before load so that it is
        // in place when the new load starts.
        if (this.autoLoad) {
            if (this.listener != null) {
                listener.onAdReloadRequested(ad);
            }
            setLoadReason("auto_load_after_show");
            load();
        }
    }

    public void autoReloadAfterShowError(BaseAd ad) {
        // Same as autoReloadAfterShow, but the new load carries the show-error reason.
        if (this.autoLoad) {
            if (this.listener != null) {
                listener.onAdReloadRequested(ad);
            }
            setLoadReason("auto_load_after_show_error");
            load();
        }
    }

}
