/*
 * Runs the splash screen: a countdown that ends in the "main" fragment of MainActivity, with a
 * native "splash" ad shown in the layout when one is available. onCreate requests an app_launch ad
 * after 80 ms and posts message 0 at 3 s. That message fetches the splash ad, restarts the
 * countdown at 3 and shows the ad, or leaves at once if there is none. onViewCreated picks the
 * countdown length from the stored count of failed splash shows and starts message 1 ticks, one
 * per second, which go home when the count reaches zero. A show-success callback on the ad halts
 * the countdown so that onResume can bring in a fresh ad.
 */
package app.fragment;

import app.common.MiscUtils;
import app.image.ImageLoader;
import app.proxy.UserState;
import app.support.AppPrefStore;

import ads.core.AdCallback;
import ads.core.AdEventListener;
import ads.core.AdEventListener2;
import ads.core.AdRegistry;
import ads.core.BaseAd;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.FragmentActivity;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.ad.AdShow;
import co.mellevel.lib.ad.AdManager;

import free.vpn.unblock.proxy.freenetvpn.R;
import free.vpn.unblock.proxy.freenetvpn.activity.MainActivity;
import free.vpn.unblock.proxy.freenetvpn.view.CircleProgressbar;

import ads.nativead.FullNativeAd;
import nativead.BaseNativeAd;

public class SplashFragment extends BaseFragment implements View.OnClickListener {
    private Context context;
    /**
     * Set by showAd; navigateToMain uses it to decide whether the "splashad_show_fail" count is
     * reset or incremented.
     */
    private boolean adLoaded;
    private ImageView logoImage;
    private CircleProgressbar countdownView;

    private RelativeLayout adLayout;
    private ImageView adCoverImage;
    private ImageView adIconImage;
    private TextView adTitleText;
    private TextView adDescriptionText;
    private TextView adCallToActionText;

    private FrameLayout nativeAdContainer;

    private View topDivider;
    private View bottomDivider;

    private ContentLoadingProgressBar loadingBar;

    /**
     * Seconds left on the countdown. A value of 0 set in onCreate tells onViewCreated to skip the
     * splash.
     */
    private int countdownSeconds = 3;
    /**
     * Set when the ad reports a successful show and cleared by showAd for ads that are not full
     * native ads; onResume fetches a new ad while it is set.
     */
    private boolean needsReload;
    private BaseNativeAd currentAd;

    /**
     * Layout params of adLayout captured in onViewCreated, reused when attachAdView adds it to the
     * root.
     */
    private ViewGroup.LayoutParams adLayoutParams;
    private ViewGroup rootView;
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // Message 0 arrives 3 s after onCreate; a missing or non-native result sends the
                // user to the main fragment.
                case 0: {
                    BaseAd baseAd = new AdShow.Builder((FragmentActivity) context)
                            .setPlacement("splash")
                            .setServerFlag(MiscUtils.getCurrentServerFlag())
                            .setListener(new AdEventListener() {
                                @Override
                                public void onAdLoaded(BaseAd ad) {
                                    showAd((BaseNativeAd) ad);
                                }

                                @Override
                                public void onAdClosed(BaseAd ad) {

                                }

                                @Override
                                public void onAdFailed(BaseAd ad) {
                                    AdRegistry.register(this, ad);
                                }
                            })
                            .build()
                            .getAd();

                    if (baseAd instanceof BaseNativeAd) {
                        // The countdown restarts at 3 seconds once an ad is shown, whatever
                        // failure-based length onViewCreated chose.
                        countdownSeconds = 3;
                        showAd((BaseNativeAd) baseAd);
                    } else {
                        navigateToMain();
                    }
                    // Runs whether or not an ad was found, so every splash that gets this far sets
                    // the VPN session tag and intent.
                    showVpnNotification();
                    break;
                }
                case 1: {
                    // On the first tick the ring is shown and animated over the whole remaining
                    // time, so 3 seconds gives 3000 ms; with a count of zero it is never shown.
                    if (countdownView.getVisibility() != View.VISIBLE && countdownSeconds >= 1) {
                        countdownView.setVisibility(View.VISIBLE);
                        countdownView.startProgress(100f, countdownSeconds * 1000);
                    }

                    // Trace with 3: the ticks at 3 s, 4 s and 5 s count down to 0, and the tick at
                    // 6 s goes home.
                    if (countdownSeconds > 0) {
                        countdownSeconds--;
                        handler.sendEmptyMessageDelayed(1, 1000);
                    } else {
                        navigateToMain();
                    }
                    break;
                }
            }

            // Returning false lets the Handler also run its own handleMessage, which is not
            // overridden here.
            return false;
        }
    });
    /**
     * When the ad reports a successful show, the countdown ticks stop and the ring halts, so the
     * splash no longer leaves by itself. The loading bar replaces the call-to-action, and an ad
     * that is not a full native ad is asked to reload; onResume then fetches a new one.
     */
    private AdEventListener2 adListener = new AdCallback() {
        @Override
        public void onAdShowSuccess() {
            handler.removeMessages(1);
            countdownView.stopProgress();
            needsReload = true;
            loadingBar.setVisibility(View.VISIBLE);
            adCallToActionText.setVisibility(View.INVISIBLE);
            if ((!(currentAd instanceof FullNativeAd)))
                currentAd.reload();
        }
    };

    public static SplashFragment newInstance(Context context) {
        SplashFragment splashFragment = new SplashFragment();
        splashFragment.attachAppContext(context);
        return splashFragment;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_splash;
    }

    @Override
    public void showDialog() {

    }

    private void attachAdView(BaseNativeAd admobAd) {
        // adLayout is added only when it is not already a direct child of the root. Everything
        // except the countdown and background is cleared first, and the saved params keep its
        // original layout.
        if (rootView != null && rootView.indexOfChild(adLayout) == -1) {
            clearNonAdViews();

            rootView.addView(adLayout, adLayoutParams);
        }
    }

    private void loadAppLaunchAd() {
        AdManager.init((Activity) context);

        FragmentActivity splashActivity = (FragmentActivity) context;
        new AdManager.Builder(context)
                .setAction("app_launch")
                .setCountry(MiscUtils.getCurrentServerFlag())
                .build()
                .show();
    }

    // removes every child of the root except the countdown view and the splash background
    private void clearNonAdViews() {
        // The first removable child is removed and the scan restarts by recursion, because removal
        // shifts the indexes; recursion ends once only the kept views remain.
        for (int i = 0; i < rootView.getChildCount(); i++) {
            View child = rootView.getChildAt(i);
            int id = child.getId();
            if (id == R.id.count_down_view || id == R.id.splash_background)
                continue;

            rootView.removeViewAt(i);
            clearNonAdViews();
            break;
        }
    }

    private void setAdViewsVisible(boolean visible) {
        // The cover image and dividers are toggled only together with the container, inside its
        // null check.
        if (visible) {
            if (logoImage != null) {
                logoImage.setVisibility(View.VISIBLE);
            }
            if (nativeAdContainer != null) {
                nativeAdContainer.setVisibility(View.VISIBLE);
                adCoverImage.setVisibility(View.VISIBLE);
                topDivider.setVisibility(View.VISIBLE);
                bottomDivider.setVisibility(View.VISIBLE);
            }
        } else {
            if (logoImage != null) {
                logoImage.setVisibility(View.GONE);
            }
            if (nativeAdContainer != null) {
                nativeAdContainer.setVisibility(View.GONE);
                adCoverImage.setVisibility(View.GONE);
                topDivider.setVisibility(View.GONE);
                bottomDivider.setVisibility(View.GONE);
            }
        }
    }

    private void bindAdContent(BaseNativeAd admobAd) {
        adLayout.setVisibility(View.VISIBLE);

        loadingBar.setVisibility(View.INVISIBLE);
        adCallToActionText.setVisibility(View.VISIBLE);

        // An empty description is set to "" so the text of a previous ad does not stay on screen.
        adTitleText.setText(admobAd.title);
        if (!TextUtils.isEmpty(admobAd.description))
            adDescriptionText.setText(admobAd.description);
        else
            adDescriptionText.setText("");
        adCallToActionText.setText(admobAd.callToAction);
        ImageLoader.loadAdIcon(context, admobAd.iconUrl, adIconImage);
        ImageLoader.loadAdImage(context, admobAd.imageUrl, adCoverImage);
        // Clicks on the layout are left to the ad's bindView.
        adLayout.setOnClickListener(null);

        // The old ad is unbound before the new one binds; showAd updates currentAd only after this
        // call, so here it still holds the previous ad.
        if (null != currentAd) {
            currentAd.unbindView();
        }
        admobAd.bindView(adLayout);
    }

    private void showAd(BaseNativeAd admobAd) {
        // Without an ad, or before onViewCreated has found adLayout, nothing is shown and adLoaded
        // keeps its value.
        if (null == admobAd || adLayout == null)
            return;
        if (null != nativeAdContainer)
            nativeAdContainer.removeAllViews();

        adLoaded = true;

        // A full native ad renders itself into adLayout and skips attachAdView and bindAdContent;
        // needsReload is not cleared on this path.
        if (admobAd instanceof FullNativeAd) {
            ((FullNativeAd) admobAd).renderInto(adLayout, null);
            adLayout.setVisibility(View.VISIBLE);

            loadingBar.setVisibility(View.INVISIBLE);
            adCallToActionText.setVisibility(View.VISIBLE);

            admobAd.setListener(adListener);
            currentAd = admobAd;
            return;
        }

        attachAdView(admobAd);

        // hide the creative views when the ad has no image
        boolean hasCreative = admobAd.imageBitmap != null || !TextUtils.isEmpty(admobAd.imageUrl);
        setAdViewsVisible(hasCreative);
        bindAdContent(admobAd);

        // needsReload is cleared here, so onResume fetches another ad only after this one reports
        // a show.
        needsReload = false;
        currentAd = admobAd;
        admobAd.setListener(adListener);
    }


    public void navigateToMain() {
        handler.removeMessages(0);

        // Before onViewCreated there is no navigation, and the failure count is left alone.
        if (rootView == null) {
            return;
        }

        if (context != null) {
            ((MainActivity) context).showFragment("main");
        }

        // A splash that loaded an ad resets the failure count; otherwise incrementDayShowCount
        // adds to it, and onViewCreated shortens later countdowns as it grows.
        if (adLoaded) {
            AppPrefStore.putInt(getContext(), "splashad_show_fail", 0);
        } else {
            AppPrefStore.incrementDayShowCount(getContext(), "splashad_show_fail");
        }
    }

    public void showVpnNotification() {
        // Gives the VPN agent a session tag string and an immutable PendingIntent that opens
        // MainActivity in a new task, both built from the appContext set in newInstance.
        Context context = appContext;
        VpnAgent agent = VpnAgent.getInstance(context);
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        agent.setSessionTag(context.getString(R.string.vpn_run_in_background));
        agent.setConfigureIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
    }

    public void reloadAd() {
        // The ring is reset to zero, but no tick is posted, so the countdown stays stopped.
        countdownView.setProgress(0);
        //show a new splash ad at once
        BaseAd baseAd = new AdShow.Builder((FragmentActivity) context)
                .setPlacement("splash")
                .setServerFlag(MiscUtils.getCurrentServerFlag())
                .build()
                .getAd();
        // Unlike message 0, a missing ad here leaves the current one in place instead of
        // navigating.
        if (baseAd instanceof BaseNativeAd)
            showAd((BaseNativeAd) baseAd);
    }

    @Override
    public void onClick(View v) {
        // Tapping the countdown ring skips the rest of the splash.
        if (v.getId() == R.id.count_down_view) {
            handler.removeMessages(1);
            countdownView.stopProgress();
            navigateToMain();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();

        //without a network connection no splash ad is requested
        if (!MiscUtils.isNetworkConnected(context)) {
            countdownSeconds = 0;
            return;
        }

        // VIP users skip the splash ad the same way as offline users.
        if (UserState.isVip()) {
            countdownSeconds = 0;
            return;
        }

        // The app_launch request goes out after 80 ms; message 0 fetches the splash ad at 3 s.
        handler.postDelayed(() -> loadAppLaunchAd(), 80);
        handler.sendEmptyMessageDelayed(0, 3000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set after the ad reports a show, so coming back to the fragment brings in a fresh ad.
        if (needsReload)
            reloadAd();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootView = (ViewGroup) view;

        countdownView = view.findViewById(R.id.count_down_view);
        adLayout = view.findViewById(R.id.ad_layout);
        topDivider = view.findViewById(R.id.top_divider);
        bottomDivider = view.findViewById(R.id.bottom_divider);
        adCoverImage = view.findViewById(R.id.ad_cover_image);
        nativeAdContainer = view.findViewById(R.id.native_ad_container);
        adIconImage = view.findViewById(R.id.ad_icon_image);
        adTitleText = view.findViewById(R.id.ad_title_text);
        adDescriptionText = view.findViewById(R.id.ad_description_text);
        loadingBar = view.findViewById(R.id.loading_bar);
        adCallToActionText = view.findViewById(R.id.ad_call_to_action_text);
        logoImage = view.findViewById(R.id.logo_image);

        countdownView.setOnClickListener(this);
        // Captured while adLayout still sits in the inflated layout, so attachAdView can reuse the
        // original params.
        adLayoutParams = adLayout.getLayoutParams();

        int failedShowTimes = AppPrefStore.getInt(getContext(), "splashad_show_fail");
        // A zero countdown set in onCreate (VIP or no network) is kept, and the splash is left at once.
        boolean skipSplash = countdownSeconds == 0;
        // Worked example: 6 stored failures give a 1-second countdown, 12 give none, and 2 give 3
        // seconds.
        if (skipSplash || failedShowTimes >= 10) {
            countdownSeconds = 0;
        } else if (failedShowTimes >= 5) {
            countdownSeconds = 1;
        } else {
            countdownSeconds = 3;
        }
        // A skipped splash ticks at once and navigates; otherwise the first tick comes 3 s later,
        // at about the same time as message 0.
        handler.sendEmptyMessageDelayed(1, skipSplash ? 0 : 3000);
    }
}
