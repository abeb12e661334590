/*
 * Chooses and serves one house-promotion native ad from the remote "home_ad_config.json" JSON. It
 * filters out entries whose app is already installed, entries at their show cap in the current
 * 24-hour window, and the entry loaded last time. It then picks one by weighted random draw, and a
 * once-a-day promo package can take the place of that pick. load() runs the selection on a
 * single-thread executor and fills the ad fields through loadResource, then posts image loading to
 * the main thread, where the listener's onLoaded fires once each image that has a URL is ready.
 * Registering a view counts an impression in "ad.prefs", and taps launch the installed app or open
 * its link.
 */
package co.mellevel.lib.ad.native_ad;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import co.mellevel.lib.ad.AdSdkManager;
import co.mellevel.lib.ad.base.AdListenerAdapter;
import co.mellevel.lib.ad.interstitial.HomeFullAd;
import co.mellevel.lib.ad.util.AdUtil;
import analytics.Analytics;
import co.mellevel.lib.stat.config.FirebaseConfigManager;
import co.mellevel.lib.stat.config.StatPreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeNativeAd extends BaseNativeAd {

    /**
     * Cache subdirectory holding the downloaded icon and big images, stored under their configured
     * icon_name and image_name.
     */
    private static final String PIC_DIR = "/pic/";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. It sets both the window after which daily show
     * counts are cleared and the minimum gap between forced promos.
     */
    private static final long HOME_AD_TIME_INTERVAL_LIMIT = 24 * 60 * 60 * 1000;
    private String pkgName;
    private String adClickUrl;
    private String adId;
    private Handler mHandler;
    private View adView;
    /**
     * Download label shown with the ad; it is "0" after init and "1M" when the selected entry has
     * no "download" key.
     */
    public String download = "0";
    public int layoutType;
    /**
     * Content id of the last selected entry. init does not clear it, so the next loadAd pass still
     * skips that entry.
     */
    private String contentId;
    private String iconImageName, bigImageName;

    /**
     * Per-content cap within one window: an entry whose count in "ad.prefs" is already 2 or more
     * is filtered out.
     */
    private int showTimesLimit = 2;
    /**
     * Written on the executor thread and read by callers on other threads, hence volatile.
     */
    private volatile boolean loading = false;
    private volatile boolean loaded = false;

    private boolean mUseTrackUrl = true;
    /**
     * A value of -1 (or any value not above 0) makes onBitmapLoaded notify the listener
     * immediately; a positive value delays it by that many ms.
     */
    private long mHoneReturnDelayMills = -1;

    /**
     * Created lazily in loadAd and shut down by shutdownExecutorRunnable 10 s after a pass ends;
     * executorLock guards creation against that shutdown.
     */
    private ExecutorService executorService;
    private final Object executorLock = new Object();
    private Runnable shutdownExecutorRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (executorLock) {
                if ((executorService != null) && !executorService.isShutdown()) {
                    executorService.shutdown();
                    executorService = null;
                }
            }
        }
    };

    /**
     * The handler uses the main looper, so image loading and executor shutdown both run on the
     * main thread.
     */
    public HomeNativeAd(Context context, String adId) {
        this.context = context;
        this.adId = adId;
        mHandler = new Handler(context.getMainLooper());
        init();
    }

    /**
     * Collects every ad under every key of the config, keeps the image names of ads with no
     * package or an uninstalled package, and deletes any cached file whose name contains none of
     * them. For example, an ad whose app is now installed loses its cached images. If no name is
     * kept, every file in the directory is deleted.
     */
    private void deleteUnusedPicFiles(JSONObject onlineAds) {
        JSONArray list = new JSONArray();
        for (Iterator<String> it = onlineAds.keys(); it.hasNext(); ) {
            final String key = it.next();
            final JSONArray ads = onlineAds.optJSONArray(key);
            if (ads != null) {
                for (int i = 0; i < ads.length(); i++) {
                    try {
                        // Keys whose values are not arrays were skipped above, so only array
                        // elements reach this list.
                        list.put(ads.get(i));
                    } catch (JSONException e) {
                    }
                }
            }
        }

        File dir = new File(context.getCacheDir().getPath() + PIC_DIR);
        File[] files = dir.listFiles();
        List<String> imageList = new ArrayList<>();
        if (files != null && files.length > 0) {
            for (int i = 0; i < list.length(); i++) {
                try {
                    JSONObject object = list.getJSONObject(i);
                    String pkgName = object.optString("app_pkg_name");
                    if (TextUtils.isEmpty(pkgName) || !AdUtil.isAppInstalled(context, pkgName)) {
                        String icon = object.optString("icon_name");
                        String bigImage = object.optString("image_name");
                        if (!TextUtils.isEmpty(icon) && imageList.indexOf(icon) == -1) {
                            imageList.add(icon);
                        }
                        if (!TextUtils.isEmpty(bigImage) && imageList.indexOf(bigImage) == -1) {
                            imageList.add(bigImage);
                        }
                    }
                } catch (Exception e) {
                }
            }

            for (File file : files) {
                String fileName = file.getName();
                boolean shouldDel = true;
                for (String image : imageList) {
                    // Substring match: a kept name "a.png" also spares a file named "xa.png".
                    if (fileName.contains(image)) {
                        shouldDel = false;
                        break;
                    }
                }
                if (shouldDel) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Clears load flags, image state and all ad fields so a new pass starts empty. The load-error
     * listener installed by setAdErrorListener also calls this.
     */
    private void init() {
        resetImageState();
        pkgName = null;
        iconImageName = null;
        bigImageName = null;
        adDescription = null;
        iconBitmap = null;
        imageBitmap = null;
        iconUrl = null;
        imageUrl = null;
        callAction = null;
        adClickUrl = null;
        loading = false;
        loaded = false;
        adTitle = null;
        iconBitmapReadyListener = null;
        imageBitmapReadyListener = null;
        rating = 0;
        download = "0";
        layoutType = -1;
        showTimesLimit = 2;
        mUseTrackUrl = true;
    }

    /**
     * Builds the candidate list, applies the show caps and the promo rule, and selects one entry,
     * all on the executor. Every pass ends by scheduling the executor shutdown.
     */
    private void loadAd() {
        synchronized (executorLock) {
            if (executorService == null || executorService.isShutdown()) {
                executorService = Executors.newSingleThreadExecutor();
            }
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    // Cancels a pending shutdown so the executor is not shut down and nulled while
                    // this pass runs.
                    if (mHandler != null) {
                        mHandler.removeCallbacks(shutdownExecutorRunnable);
                    }
                    //初始化sp，存放当天广告显示次数
                    SharedPreferences sp = context.getSharedPreferences("ad.prefs", Context.MODE_PRIVATE);
                    long showTime = sp.getLong("pref_home_ad_show_time", 0);
                    long timeDiff = System.currentTimeMillis() - showTime;
                    // Once more than a day has passed since the window start, all counts in
                    // "ad.prefs" are cleared. This removes the start time too, so the next
                    // impression opens a new window.
                    if (timeDiff > HOME_AD_TIME_INTERVAL_LIMIT) {
                        sp.edit().clear().apply();
                    }

                    JSONObject onlineAds = FirebaseConfigManager.getOnlineJson("home_ad_config.json");
                    if (onlineAds != null) {
                        try {
                            boolean found = false;
                            deleteUnusedPicFiles(onlineAds);
                            //解析广告json
                            String placeName = getPlacementName();
                            final JSONArray list;
                            // A list under the placement name takes priority over "home_ad". If
                            // neither key exists, getJSONArray throws and the outer catch ends the
                            // pass with nothing loaded.
                            if (!TextUtils.isEmpty(placeName) && onlineAds.has(placeName)) {
                                list = onlineAds.getJSONArray(placeName);
                            } else {
                                list = onlineAds.getJSONArray("home_ad");
                            }
                            JSONArray array = new JSONArray();
                            //根据当日广告显示次数，过滤广告
                            for (int i = 0; i < list.length(); i++) {
                                final JSONObject jsonObject = list.getJSONObject(i);
                                String pkgName = jsonObject.optString("app_pkg_name");
                                if (!TextUtils.isEmpty(pkgName) && AdUtil.isAppInstalled(context, pkgName)) {
                                    continue;
                                }
                                String id = jsonObject.optString("content_id");
                                // Entries without a content_id are never capped, because they have
                                // no counter.
                                if (TextUtils.isEmpty(id) || sp.getInt(id, 0) < showTimesLimit) {
                                    array.put(jsonObject);
                                }
                            }
                            //过滤后，无广告则结束，标记为loading=false
                            if (array.length() == 0) {
                                // This early return skips the common tail, so it resets loading
                                // and schedules the shutdown itself.
                                loading = false;
                                if (mHandler != null) {
                                    mHandler.postDelayed(shutdownExecutorRunnable, 10000);
                                }
                                return;
                            }
                            //过滤掉刚刚显示过的广告
                            JSONArray newJa = new JSONArray();
                            int totalRatio = 0;
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject jsonObject = array.getJSONObject(i);
                                // If the last selected entry is the only candidate, newJa stays
                                // empty and no ad is found this pass.
                                if (TextUtils.equals(contentId, jsonObject.optString("content_id"))) {
                                    continue;
                                }
                                //获取比例
                                totalRatio += jsonObject.optInt("ratio", 100);
                                newJa.put(jsonObject);
                            }

                            String promotePkg = null;
                            //每天强制显示一个推广广告
                            try {
                                StatPreferenceManager spm = StatPreferenceManager.getInstance(context);
                                long publicPlayLastPromo = spm.getLong("home_ad_daily_last_promo_time", 0);
                                long timeSpan = System.currentTimeMillis() - publicPlayLastPromo;

                                String json = FirebaseConfigManager.getOnlineConfig("home_ad_daily_promo_config.json");
                                if (json != null && timeSpan > HOME_AD_TIME_INTERVAL_LIMIT) {
                                    JSONObject object = new JSONObject(json);
                                    JSONArray data = object.getJSONArray("data");
                                    if (data != null && data.length() > 0) {
                                        JSONObject array1 = (JSONObject) data.get(0);
                                        promotePkg = array1.getString("pkg_name");
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            //根据比例设置总集
                            Random r = new Random(System.currentTimeMillis());
                            int random = 0;
                            // Random.nextInt needs a positive bound, so when all ratios sum to 0
                            // random stays 0. In that case no entry is taken by weight, because 0
                            // >= 0 always skips.
                            if (totalRatio > 0) {
                                random = r.nextInt(totalRatio);
                            }
                            int totalRatio2 = 0;
                            for (int i = 0; i < newJa.length(); i++) {
                                JSONObject jsonObject = newJa.getJSONObject(i);
                                // A missing app_pkg_name reads as empty, so link-only entries
                                // stay selectable.
                                String pkgName = jsonObject.optString("app_pkg_name");
                                totalRatio2 += jsonObject.optInt("ratio", 100);
                                // The promo test runs before the weighted test for each entry, but
                                // the loop stops at the first pick. The promo entry wins only if
                                // it comes before the entry the draw selects, and only a match
                                // updates the promo timestamp.
                                if (pkgName != null && pkgName.equals(promotePkg)) {
                                    loadResource(jsonObject);
                                    found = true;
                                    StatPreferenceManager spm = StatPreferenceManager.getInstance(context);
                                    spm.putLong("home_ad_daily_last_promo_time", System.currentTimeMillis());
                                    break;
                                }

                                // Weighted pick: random lies in [0, totalRatio) and totalRatio2 is
                                // the running sum, so an entry is taken once the sum exceeds
                                // random. With ratios 100 and 50, totalRatio is 150; random 120
                                // skips the first entry (sum 100) and takes the second (sum 150).
                                if (random >= totalRatio2) {
                                    continue;
                                }

                                loadResource(jsonObject);
                                found = true;
                                break;
                            }

                            // Marks the ad loaded and records the load time, then hands image
                            // loading to the main thread. isLoaded stays false until those images
                            // finish.
                            if (found) {
                                loaded = true;
                                onLoadedStat(HomeNativeAd.this);
                                mLoadedTimeStamp = System.currentTimeMillis();
                                if (mHandler != null) {
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadIconImage();
                                            loadBigImage();
                                        }
                                    });
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                    loading = false;
                    if (mHandler != null) {
                        mHandler.postDelayed(shutdownExecutorRunnable, 10000);
                    }
                }
            });
        }
    }

    /**
     * 此方法必须在主线程中调用
     */
    private void loadBigImage() {
        // Uses the cached file when it exists. Otherwise it creates the directory and downloads
        // into it through loadImageBitmap, and setAdErrorListener ensures a load error resets the
        // ad state.
        if (TextUtils.isEmpty(imageUrl)) {
            return;
        }

        String path = context.getCacheDir().getPath() + PIC_DIR;
        File file = new File(path + bigImageName);
        if (file.exists()) {
            try {
                imageBitmap = BitmapFactory.decodeFile(file.getPath());
                bigImageLoaded = true;
                // The loaded callback fires only when every image with a URL is ready, so
                // whichever image finishes last triggers it.
                if ((iconImageLoaded || TextUtils.isEmpty(iconUrl)) && adListener != null) {
                    onBitmapLoaded();
                }
            } catch (OutOfMemoryError oom) {
                // On OutOfMemoryError the flag stays false, so isLoaded keeps returning false for
                // this ad.
                bigImageLoaded = false;
                Analytics.logEvent(context, "load_big_image_file_exception", bigImageName);
            }
        } else {
            File dir = new File(path);
            dir.mkdirs();
            loadImageBitmap(path + bigImageName);
            setAdErrorListener();
        }
    }

    /**
     * 此方法必须在主线程中调用
     */
    private void loadIconImage() {
        if (TextUtils.isEmpty(iconUrl)) {
            return;
        }

        String path = context.getCacheDir().getPath() + PIC_DIR;
        File file = new File(path + iconImageName);
        if (file.exists()) {
            iconImageLoaded = true;
            iconBitmap = BitmapFactory.decodeFile(file.getPath());
            // Same completion check as in loadBigImage, seen from the icon side.
            if ((bigImageLoaded || TextUtils.isEmpty(imageUrl)) && adListener != null) {
                onBitmapLoaded();
            }
        } else {
            File dir = new File(path);
            dir.mkdirs();
            // The downloaded icon is saved under iconImageName in the cache directory, so later
            // passes find it there.
            loadIconBitmap(path + iconImageName);
            setAdErrorListener();
        }
    }

    /**
     * Copies the chosen entry into the ad fields. optString yields "" for missing keys, which the
     * empty checks elsewhere treat as absent. The defaults are rating 4.5, download "1M", layout
     * -1 and use_track_url true.
     */
    private void loadResource(JSONObject jsonObject) {
        pkgName = jsonObject.optString("app_pkg_name");
        iconImageName = jsonObject.optString("icon_name");
        bigImageName = jsonObject.optString("image_name");
        adTitle = jsonObject.optString("ad_name");
        adDescription = jsonObject.optString("ad_desc");
        iconUrl = jsonObject.optString("icon_url");
        imageUrl = jsonObject.optString("image_url");
        callAction = jsonObject.optString("action");
        adClickUrl = jsonObject.optString("ad_click");
        contentId = jsonObject.optString("content_id");
        rating = (float) jsonObject.optDouble("rating", 4.5f);
        download = jsonObject.optString("download", "1M");
        layoutType = jsonObject.optInt("layout_type", -1);
        mUseTrackUrl = jsonObject.optBoolean("use_track_url", true);
    }

    @Override
    public void destory() {
        unregisterView();
    }

    @Override
    public void destroy() {
    }

    @Override
    public String getAdId() {
        return adId;
    }

    @Override
    public String getAdType() {
        return "native_home";
    }

    public long getHomeAdReturnDelayMills() {
        return mHoneReturnDelayMills;
    }

    public boolean isAdInstallSuccess() {
        // True once the promoted package is present on the device; false for link-only ads, which
        // have an empty package.
        return !TextUtils.isEmpty(pkgName) && AdUtil.isAppInstalled(context, pkgName);
    }

    @Override
    public boolean isLoaded() {
        // An ad with neither image URL never counts as loaded.
        if (TextUtils.isEmpty(iconUrl) && TextUtils.isEmpty(imageUrl)) {
            return false;
        }

        if (!(this instanceof HomeFullAd)) {
            //只有大图时，过滤宽高比小于0.85的图片
            if (TextUtils.isEmpty(iconUrl) && bigImageLoaded && imageBitmap != null) {
                float ratio = (float) imageBitmap.getWidth() / imageBitmap.getHeight();
                if (ratio < 0.85f) {
                    return false;
                }
            }
        }

        return loaded && (TextUtils.isEmpty(imageUrl) || bigImageLoaded) && (TextUtils.isEmpty(iconUrl) || iconImageLoaded);
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void load() {
        // Only a finished load stops a new one. A second call during a pass queues another pass,
        // which the single-thread executor runs after the first.
        if (loaded) {
            return;
        }
        // loading is set before the asynchronous fetch starts. The background task resets it when
        // it finishes.
        loading = true;
        loadAd();

        // The timestamps feed the load statistics; mLoadedTimeStamp is set again when a pass finds
        // an ad.
        startLoadTimeStamp = System.currentTimeMillis();
        mLoadedTimeStamp = 0;
        onLoadStat(this);
    }

    public void setHomeAdReturnDelayMills(long delay) {
        mHoneReturnDelayMills = delay;
    }

    @Override
    public boolean show() {
        // Native ads are not shown by this call; they are displayed by binding a view with
        // registerViewForInteraction.
        return false;
    }

    @Override
    public void registerViewForInteraction(View adRootView) {
        adView = adRootView;
        // The root gets the click listener directly, while its descendants get one only when first
        // touched.
        adView.setOnClickListener(adViewClickListener);
        registerAdViewClick(adView);

        reportImpressionStat();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerViewForInteraction(View v, List<View> clickableViews) {
        adView = v;
        for (View clickableView : clickableViews) {
            registerAdViewClick(clickableView);
        }

        reportImpressionStat();
    }

    /**
     * 注册adView的子控件，在按下时才设置onClick事件
     */
    private void registerAdViewClick(View view) {
        // Recurses through descendants. The touch listener returns false so normal touch handling
        // continues, and because it sets the click listener on ACTION_DOWN, the same tap's release
        // already counts as a click.
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            int count = vg.getChildCount();
            for (int i = 0; i < count; i++) {
                View childView = vg.getChildAt(i);
                registerAdViewClick(childView);
            }
        }
        if (view != adView) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        v.setOnClickListener(adViewClickListener);
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Increments this content's show count. If more than a day has passed since the window start,
     * or no start time exists (0), it also opens a new window now; the first show therefore stores
     * the current time with count 1.
     */
    private void reportImpressionStat() {
        onAdShowStat(this);
        if (!TextUtils.isEmpty(contentId)) {
            SharedPreferences sp = context.getSharedPreferences("ad.prefs", Context.MODE_PRIVATE);
            long showTime = sp.getLong("pref_home_ad_show_time", 0);
            int times = sp.getInt(contentId, 0);
            times += 1;
            long timeDiff = System.currentTimeMillis() - showTime;
            if (timeDiff > HOME_AD_TIME_INTERVAL_LIMIT) {
                sp.edit().putLong("pref_home_ad_show_time", System.currentTimeMillis())
                        .putInt(contentId, times)
                        .apply();
            } else {
                sp.edit().putInt(contentId, times).apply();
            }
        }

    }

    private View.OnClickListener adViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks do nothing when the ad has neither a package nor a click URL.
            if (TextUtils.isEmpty(pkgName) && TextUtils.isEmpty(adClickUrl)) {
                return;
            }
            // An installed app is launched; with no launch intent, nothing starts, yet the click
            // is still counted below.
            if (!TextUtils.isEmpty(pkgName) && AdUtil.isAppInstalled(context, pkgName)) {
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkgName);
                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            } else {
                if (!TextUtils.isEmpty(pkgName)) {
                    SharedPreferences sp = AdUtil.getPres(context);
                    // Stores the click time and content id under the package name in AdUtil's
                    // preferences.
                    sp.edit().putLong(pkgName, System.currentTimeMillis())
                            .putString(pkgName + "_id", contentId)
                            .apply();

                    // use_track_url picks between opening the tracked click URL and viewing the
                    // package directly.
                    if (mUseTrackUrl) {
                        AdUtil.viewTrackedApp(context, adClickUrl);
                    } else {
                        AdUtil.viewApp(context, pkgName);
                    }
                } else {
                    // Link-only ads open adClickUrl with ACTION_VIEW, and NEW_TASK allows starting
                    // it from a non-activity context.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adClickUrl));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }

            onClickStat(HomeNativeAd.this);
            if (adListener != null) {
                adListener.onClick();
            }
        }
    };

    /**
     * With a positive delay, the callback is posted through AdSdkManager and re-reads adListener
     * when it runs, since unregisterView may have cleared it meanwhile.
     */
    private void onBitmapLoaded() {
        long delay = getHomeAdReturnDelayMills();
        if (delay > 0) {
            AdSdkManager.postDelay(new Runnable() {
                @Override
                public void run() {
                    if (adListener != null) {
                        adListener.onLoaded(HomeNativeAd.this);
                    }
                }
            }, delay);
        } else {
            adListener.onLoaded(HomeNativeAd.this);
        }
    }

    /**
     * Installs a fallback listener only when none is set; its load-error handler calls init, so a
     * failed image download clears the ad for a later load.
     */
    private synchronized void setAdErrorListener() {
        if (adListener == null) {
            adListener = new AdListenerAdapter() {
                @Override
                public void onAdLoadError(String errorCode, String errorMessage) {
                    super.onAdLoadError(errorCode, errorMessage);
                    HomeNativeAd.this.init();
                }
            };
        }
    }

    @Override
    public void reload() {
        // init clears loaded first, so load() runs a fresh pass instead of returning early.
        init();
        load();
    }

    @Override
    public void unregisterView() {
        // Clears the root's click listener and detaches every descendant before dropping the view;
        // adListener is cleared even when no view was registered.
        if (adView != null) {
            adView.setOnClickListener(null);
            unregisterAdViewClick(adView);
            adView = null;
        }
        adListener = null;
    }

    /**
     * Gives descendants no-op touch listeners and removes their click listeners, undoing
     * registerAdViewClick. adView is still set during this walk, so the root is recognised and
     * skipped.
     */
    private void unregisterAdViewClick(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            int count = vg.getChildCount();
            for (int i = 0; i < count; i++) {
                View childView = vg.getChildAt(i);
                unregisterAdViewClick(childView);
            }
        }
        if (view != adView) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
            view.setOnClickListener(null);
        }
    }


}
