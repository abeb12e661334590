/*
 * Builds a self-promoted native ad from the remote JSON under home_ad_config, with no ad network
 * involved. load does one of two things. When no content id was given to the constructor,
 * fetchConfig picks an entry by weighted random choice on a TaskExecutor thread. When a content id
 * was given, loadFromConfig takes the matching entry on the calling thread. applyConfig copies the
 * chosen entry into the fields. The icon and image are then decoded from the cache's pic folder or
 * downloaded, and each finished asset calls tryShowAd, which reports success through mainHandler
 * once isLoaded holds. bindView wires click handling and counts one impression per content id, and
 * fetchConfig uses that count to drop entries that reached show_times.
 */
package nativead;

import app.remoteconfig.RemoteConfigManager;

import app.util.DeviceUtils;

import analytics.Analytics;

import adutils.AdStorage;
import adutils.MetaDataReader;

import co.mellevel.lib.stat.executor.TaskExecutor;

import ads.core.AdCallback;

import ad.unity.AdMarker;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeNativeAd extends BaseNativeAd {

    /**
     * -1 until an entry is applied; otherwise the entry's layout_type.
     */
    public int layoutType;
    private View adView;
    private String appPkgName;
    private String imageName;
    private String iconName;
    private String adClickUrl;
    /**
     * Set when load starts a request; tryShowAd measures the refresh delay from it.
     */
    private long showStartTime;
    /**
     * Overwritten for each entry while fetchConfig filters, so after the loop it holds the last
     * entry's value.
     */
    private int showTimes = 2;
    /**
     * fetchConfig writes loading and adReady on a TaskExecutor thread while other threads read
     * them, hence volatile.
     */
    private volatile boolean loading = false;
    private volatile boolean adReady = false;
    /**
     * Decides, for a package that is not installed, whether a click opens adClickUrl or calls
     * openApp.
     */
    private boolean useTrackUrl = true;

    /**
     * In seconds; 0 notifies as soon as the assets are ready.
     */
    private int refreshDelaySeconds = 0;

    /**
     * In config mode, this is the entry to load. In fetchConfig mode it holds the id of the last
     * applied entry, which the next pick skips, so a reload moves on to a different ad.
     */
    private String contentId;
    private boolean useConfigMode = false;

    /**
     * reset2 also clears listener, so listeners must be set after construction.
     */
    public HomeNativeAd(Context context, String adId) {
        this.context = context;
        extraInfo = adId;
        reset2();
    }

    public HomeNativeAd(Context context, String adId, String contentId) {
        this.context = context;
        extraInfo = adId;
        reset2();
        // Set after reset2, which touches neither contentId nor useConfigMode, so both survive
        // reload.
        this.contentId = contentId;
        useConfigMode = true;
    }

    /**
     * Gathers entries from every array in the config, not only the active placement, so files used
     * by other placements are kept too.
     */
    private void clearStaleCache(JSONObject configJson) {
        JSONArray allEntries = new JSONArray();
        Iterator<String> keys = configJson.keys();
        while (keys.hasNext()) {
            JSONArray arr = configJson.optJSONArray(keys.next());
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    try {
                        allEntries.put(arr.get(i));
                    } catch (JSONException ignored) {
                    }
                }
            }
        }
        File cacheDir = new File(context.getCacheDir().getPath() + "/pic/");
        File[] files = cacheDir.listFiles();
        ArrayList<String> keepFiles = new ArrayList<>();
        // If the pic folder is missing or empty, nothing is deleted.
        if (files != null && files.length > 0) {
            for (int i = 0; i < allEntries.length(); i++) {
                try {
                    JSONObject entry = allEntries.getJSONObject(i);
                    String pkg = entry.optString("app_pkg_name");
                    // Only entries with no package, or whose app is not installed, keep their
                    // files; an installed app's icon and image are deleted unless another entry
                    // names them.
                    if (TextUtils.isEmpty(pkg) || !MetaDataReader.isAppInstalled(context, pkg)) {
                        String icon = entry.optString("icon_name");
                        String img = entry.optString("image_name");
                        if (!TextUtils.isEmpty(icon) && keepFiles.indexOf(icon) == -1) {
                            keepFiles.add(icon);
                        }
                        if (!TextUtils.isEmpty(img) && keepFiles.indexOf(img) == -1) {
                            keepFiles.add(img);
                        }
                    }
                } catch (Exception ignored) {
                }
            }
            for (File f : files) {
                String fileName = f.getName();
                boolean keep = false;
                for (String k : keepFiles) {
                    // Substring match: a kept name "a.png" also keeps a file named "ba.png".
                    if (fileName.contains(k)) {
                        keep = true;
                        break;
                    }
                }
                if (!keep) {
                    f.delete();
                }
            }
        }
    }

    /**
     * Posts to mainHandler so both callbacks run on its thread, even when fetchConfig calls this
     * from a worker.
     */
    private void notifyLoaded() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdLoadSuccess();
                }
                if (extraListener != null) {
                    extraListener.onAdLoaded(HomeNativeAd.this);
                }
            }
        });
    }

    /**
     * Clears the applied entry and the load flags so that load fetches again; contentId,
     * useConfigMode and refreshDelaySeconds are left as they are.
     */
    private void reset2() {
        appPkgName = null;
        imageName = null;
        iconName = null;
        description = null;
        imageBitmap = null;
        iconBitmap = null;
        imageUrl = null;
        iconUrl = null;
        callToAction = null;
        adClickUrl = null;
        loading = false;
        adReady = false;
        title = null;
        imageLoaded = false;
        iconLoaded = false;
        layoutType = -1;
        listener = null;
        showTimes = 2;
        useTrackUrl = true;
    }

    private void fetchConfig() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // AdStorage is cleared at most once per 86400000 ms, which is 24 hours since the
                // stored last clear time.
                long lastClearTime = AdStorage.getLastClearTime(context);
                if (System.currentTimeMillis() - lastClearTime > 86400000L) {
                    AdStorage.clearAll(context);
                }

                RemoteConfigManager configManager = RemoteConfigManager.getInstance();
                JSONObject configJson = configManager.getOnlineJson("home_ad_config");
                if (configJson != null) {
                    try {
                        // Cache cleanup runs on every fetch, before the pick.
                        clearStaleCache(configJson);

                        // 优先使用按 placement 分组的配置，否则使用 home_ad
                        String placement = getPlacement();
                        JSONArray arr;
                        if (!TextUtils.isEmpty(placement) && configJson.has(placement)) {
                            arr = configJson.getJSONArray(placement);
                        } else {
                            arr = configJson.getJSONArray("home_ad");
                        }

                        // 只过滤已安装的应用和展示次数已达上限的广告
                        JSONArray filtered = new JSONArray();
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject item = arr.getJSONObject(i);
                            String pkg = item.optString("app_pkg_name");
                            if (!TextUtils.isEmpty(pkg) && MetaDataReader.isAppInstalled(context, pkg)) {
                                continue;
                            }
                            String cid = item.optString("content_id");
                            // show_times defaults to 2, and entries without a content_id are never
                            // limited.
                            showTimes = item.optInt("show_times", 2);
                            if (!TextUtils.isEmpty(cid) && AdStorage.getShowCount(context, cid) >= showTimes) {
                                continue;
                            }
                            filtered.put(item);
                        }

                        // With nothing eligible, loading is cleared and adReady stays false, so
                        // isLoaded stays false.
                        if (filtered.length() == 0) {
                            loading = false;
                            return;
                        }

                        JSONArray candidates = new JSONArray();
                        int totalRatio = 0;
                        for (int i = 0; i < filtered.length(); i++) {
                            JSONObject item = filtered.getJSONObject(i);
                            // If the skipped entry was the only eligible one, candidates is empty,
                            // nothing is applied and adReady stays false.
                            if (TextUtils.equals(contentId, item.optString("content_id"))) {
                                continue;
                            }
                            // ratio defaults to 100 when absent; the pick loop below must use the
                            // same default so the totals agree.
                            totalRatio += item.optInt("ratio", 100);
                            candidates.put(item);
                        }

                        Random random = new Random(System.currentTimeMillis());
                        // Weighted pick. With ratios 100 and 300 the total is 400 and pick falls
                        // in 0..399. The first entry wins for 0..99 (100 values), the second for
                        // 100..399. When the total is 0, pick is 0 and the first entry wins.
                        int pick = (totalRatio > 0) ? random.nextInt(totalRatio) : 0;
                        int accumulated = 0;
                        for (int i = 0; i < candidates.length(); i++) {
                            JSONObject candidate = candidates.getJSONObject(i);
                            accumulated += candidate.optInt("ratio", 100);
                            if (totalRatio > 0 ? pick < accumulated : pick <= accumulated) {
                                // adReady is set before the assets load so that their tryShowAd
                                // calls can pass isLoaded.
                                applyConfig(candidate);
                                adReady = true;
                                loadFeedIcon();
                                loadFeedImage();
                                break;
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
                // Reached after a pick, after a JSON error that abandons the pick, or when the
                // config is missing.
                loading = false;
            }
        };

        TaskExecutor.getInstance().execute(task);
    }

    /**
     * The cached file is named by image_name under the cache's pic folder.
     */
    private void loadFeedImage() {
        if (TextUtils.isEmpty(imageName) || TextUtils.isEmpty(imageUrl)) {
            return;
        }

        final String path = context.getCacheDir().getPath() + "/pic/";
        final String filePath = path + imageName;
        File imgFile = new File(filePath);
        if (imgFile.exists()) {
            try {
                imageBitmap = BitmapFactory.decodeFile(filePath);
                // A file that fails to decode is deleted and the method runs again, now taking the
                // download branch; if the delete fails, it stops.
                if (imageBitmap == null) {
                    if (imgFile.delete()) {
                        loadFeedImage();
                    }
                    return;
                }
                imageLoaded = true;
                // Only the image path calls reportLoaded; the icon path goes straight to
                // tryShowAd.
                reportLoaded();
                tryShowAd();
            } catch (OutOfMemoryError e) {
                // imageLoaded stays false, so isLoaded keeps returning false.
                imageLoaded = false;
            }
        } else {
            File file = new File(path);
            // Creates the pic folder so the download has a place to write.
            file.mkdirs();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // registerAdListener installs a fallback listener only when none is set; the
                    // download is started on mainHandler's thread.
                    registerAdListener();
                    downloadImage(filePath);
                }
            });
        }
    }

    @Override
    public void reload() {
        // A frozen ad keeps its state; otherwise reset2 clears adReady so load makes a new pick.
        super.reload();
        if (hasPendingLoad) {
            return;
        }
        reset2();
        load();
    }

    @Override
    public boolean show() {
        // Always false; this ad appears by binding a view.
        return false;
    }

    @Override
    public String getAdId() {
        return extraInfo;
    }

    @Override
    public String getFormatPlatform() {
        return "native_home";
    }

    /**
     * Waits until refreshDelaySeconds have passed since load. With a 5 s delay and a 1200 ms
     * load, the callback fires 3800 ms later.
     */
    void tryShowAd() {
        // Does nothing until every needed asset has arrived, so whichever of icon and image
        // finishes second fires the callback.
        if (isLoaded()) {
            if (refreshDelaySeconds > 0) {
                long waitTime = refreshDelaySeconds * 1000L - (System.currentTimeMillis() - showStartTime);
                if (waitTime > 0) {
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            notifyLoaded();
                        }
                    }, waitTime);
                    return;
                }
            }
            notifyLoaded();
        }
    }

    /**
     * hasPendingLoad makes isLoaded return true and blocks load and reload.
     */
    public void setFrozen(boolean b) {
        hasPendingLoad = b;
    }

    @Override
    public boolean isLoaded() {
        // A frozen ad reports loaded whatever its content.
        if (hasPendingLoad) {
            return true;
        }
        if (isExpired()) {
            return false;
        }
        if (TextUtils.isEmpty(iconUrl) && TextUtils.isEmpty(imageUrl)) {
            return false;
        } else if (!(this instanceof AdMarker) && TextUtils.isEmpty(iconUrl) && imageLoaded && imageBitmap != null) {
            float rate = 1f * imageBitmap.getWidth() / imageBitmap.getHeight();
            if (rate < 0.85f) {
                return false;
            }
        }

        // An empty URL needs no asset; each URL that is set needs its asset loaded.
        return adReady &&
                (TextUtils.isEmpty(imageUrl) || imageLoaded) &&
                (TextUtils.isEmpty(iconUrl) || iconLoaded);
    }

    public void setRefreshDelay(int delay) {
        refreshDelaySeconds = delay;
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void bindView(View view) {
        // The root gets clickListener now; its descendants receive it lazily through touch
        // listeners. Each bind counts one impression.
        adView = view;
        adView.setOnClickListener(clickListener);
        bindTouchListeners(adView);
        recordImpression();
    }

    @Override
    public void load() {
        super.load();
        if (!hasPendingLoad) {
            if (isExpired()) {
                reportCacheExpired();
                setLoadReason("auto_load_after_expired");
            }

            if (!adReady) {
                loading = true;
                // Taken before the fetch, so the refresh delay includes the fetch time.
                showStartTime = System.currentTimeMillis();
                // Config mode runs synchronously on the calling thread, while fetchConfig returns
                // at once and finishes on TaskExecutor.
                if (useConfigMode) {
                    loadFromConfig();
                } else {
                    fetchConfig();
                }
                reportLoadStart();
            }
        }
    }

    /**
     * Same cache-or-download flow as loadFeedImage, without the OutOfMemoryError guard or
     * reportLoaded.
     */
    private void loadFeedIcon() {
        if (TextUtils.isEmpty(iconName) || TextUtils.isEmpty(iconUrl)) {
            return;
        }

        final String path = context.getCacheDir().getPath() + "/pic/";
        final String filePath = path + iconName;
        File iconFile = new File(filePath);
        if (iconFile.exists()) {
            iconBitmap = BitmapFactory.decodeFile(filePath);
            if (iconBitmap == null) {
                if (iconFile.delete()) {
                    loadFeedIcon();
                }
                return;
            }
            iconLoaded = true;
            tryShowAd();
        } else {
            File file = new File(path);
            file.mkdirs();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    registerAdListener();
                    downloadIcon(filePath);
                }
            });
        }
    }

    /**
     * Takes the entry whose content_id equals contentId exactly, without the install filter,
     * show-count filter and cache cleanup of fetchConfig; with no match, adReady stays false.
     */
    private void loadFromConfig() {
        RemoteConfigManager configManager = RemoteConfigManager.getInstance();
        JSONObject configJson = configManager.getOnlineJson("home_ad_config");
        if (configJson != null) {
            try {
                String placement = getPlacement();
                JSONArray arr;
                if (!TextUtils.isEmpty(placement) && configJson.has(placement)) {
                    arr = configJson.getJSONArray(placement);
                } else {
                    arr = configJson.getJSONArray("home_ad");
                }

                if (useConfigMode) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject item = arr.getJSONObject(i);
                        if (TextUtils.equals(contentId, item.optString("content_id"))) {
                            applyConfig(item);
                            adReady = true;
                            loadFeedIcon();
                            loadFeedImage();
                            break;
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }
        loading = false;
    }

    /**
     * optString gives an empty string for absent keys, so these fields become empty rather than
     * null.
     */
    private void applyConfig(JSONObject item) {
        appPkgName = item.optString("app_pkg_name");
        iconName = item.optString("icon_name");
        imageName = item.optString("image_name");
        title = item.optString("ad_name");
        description = item.optString("ad_desc");
        iconUrl = item.optString("icon_url");
        imageUrl = item.optString("image_url");
        callToAction = item.optString("action");
        adClickUrl = item.optString("ad_click");
        contentId = item.optString("content_id");
        layoutType = item.optInt("layout_type", -1);
        useTrackUrl = item.optBoolean("use_track_url", true);
    }

    /**
     * Recurses into every ViewGroup. Each descendant gets a touch listener that installs
     * clickListener on ACTION_DOWN and returns false, so the touch still reaches normal click
     * handling.
     */
    private void bindTouchListeners(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int count = group.getChildCount();
            for (int i = 0; i < count; ++i) {
                bindTouchListeners(group.getChildAt(i));
            }
        }
        // The root keeps the click listener from bindView and its own touch handling.
        if (view != adView) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        view.setOnClickListener(clickListener);
                    }
                    return false;
                }
            });
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Created outside the try so the failure event can still send whatever was collected.
            HashMap<String, Object> data = new HashMap<>(8);
            try {
                // With no package and no URL, the click does nothing and is not reported.
                if (TextUtils.isEmpty(appPkgName) && TextUtils.isEmpty(adClickUrl)) {
                    return;
                }

                reportClickWithContent(contentId);
                data.put("country", DeviceUtils.getCountry(context));
                // Keeps the text after "utm_source", which is 10 characters, capped at 100
                // characters: for "...&utm_source=abc" the value is "=abc".
                int pos = adClickUrl.indexOf("utm_source");
                if (pos >= 0) {
                    String utmContent = adClickUrl.substring(pos + 10);
                    if (utmContent.length() > 100) {
                        utmContent = utmContent.substring(0, 100);
                    }
                    data.put("ad_click_url", utmContent);
                }
                Analytics.logEvent(context, "home_ad_click_track0", data);

                // An installed package launches its app (track1, or track2 when it has no launch
                // intent). A package that is not installed opens adClickUrl or calls openApp,
                // depending on useTrackUrl (track3). With no package, adClickUrl opens through
                // ACTION_VIEW (track4 before, track5 after).
                if (!TextUtils.isEmpty(appPkgName) && MetaDataReader.isAppInstalled(context, appPkgName)) {
                    Intent intent = context.getPackageManager().getLaunchIntentForPackage(appPkgName);
                    if (intent != null) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        view.getContext().startActivity(intent);
                        Analytics.logEvent(context, "home_ad_click_track1", data);
                    } else {
                        Analytics.logEvent(context, "home_ad_click_track2", data);
                    }
                } else if (!TextUtils.isEmpty(appPkgName)) {
                    Analytics.logEvent(context, "home_ad_click_track3", data);
                    if (useTrackUrl) {
                        MetaDataReader.openUrl(context, adClickUrl);
                    } else {
                        MetaDataReader.openApp(context, appPkgName);
                    }
                } else {
                    Analytics.logEvent(context, "home_ad_click_track4", data);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adClickUrl));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    view.getContext().startActivity(intent);
                    Analytics.logEvent(context, "home_ad_click_track5", data);
                }

                // onAdShowSuccess fires on a handled click, not on impression.
                if (listener != null) {
                    listener.onAdShowSuccess();
                }
            } catch (Exception e) {
                // Any throw in the branches logs track6 and skips the listener.
                Analytics.logEvent(context, "home_ad_click_track6", data);
            }
        }
    };

    /**
     * The per-content show count stored here feeds the show_times filter in fetchConfig. Unless
     * the instance is an AdMarker, both listeners then receive onAdClosed.
     */
    private void recordImpression() {
        reportShowSuccessWithContent(contentId);
        if (!TextUtils.isEmpty(contentId)) {
            int count = AdStorage.getShowCount(context, contentId);
            AdStorage.setShowCount(context, contentId, count + 1);
        }
        if (!(this instanceof AdMarker)) {
            if (listener != null) {
                listener.onAdClosed();
            }
            if (extraListener != null) {
                extraListener.onAdClosed(this);
            }
        }
    }

    /**
     * The fallback callback runs reset2 on onAdShowStart, which clears the ad and, with it, this
     * same listener.
     */
    private void registerAdListener() {
        if (listener == null) {
            setListener(new AdCallback() {
                @Override
                public void onAdShowStart() {
                    super.onAdShowStart();
                    reset2();
                }
            });
        }
    }

    /**
     * Mirror of bindTouchListeners: descendants get a touch listener that does nothing and lose
     * their click listener, while unbindView handles the root.
     */
    private void unbindTouchListeners(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int count = group.getChildCount();
            for (int i = 0; i < count; ++i) {
                unbindTouchListeners(group.getChildAt(i));
            }
        }
        if (view != adView) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return false;
                }
            });
            view.setOnClickListener(null);
        }
    }

    @Override
    public void unbindView() {
        // The null check makes a repeated unbind do nothing.
        if (adView != null) {
            adView.setOnClickListener(null);
            unbindTouchListeners(adView);
            adView = null;
        }
    }

}
