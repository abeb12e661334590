/*
 * Shows an ad when the user comes back to the app, then hands control to the "main" fragment of
 * MainActivity. onCreate schedules a "return_app" ad after a configured delay and an "app_launch"
 * request after 500 ms. For users past their first 72 hours it also starts an open ad on the
 * "splash" placement. onViewCreated can put the return ad up sooner, after 500 ms. The flags
 * adShown and returnAdShown keep a return ad off screen once an open ad or another return ad has
 * started, and closes or missing return ads lead to navigateToMain.
 */
package app.fragment;

import app.common.MiscUtils;
import app.lifecycle.AdShowLimiter;
import app.proxy.AppUtils;
import app.proxy.UserState;
import app.support.ExitAdHelper;

import ads.core.AdCallback;
import ads.core.AdEventListener;
import ads.core.AdRegistry;
import ads.core.BaseAd;

import app.util.DeviceUtils;
import app.util.Logger;

import ad.unity.AdMarker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.ad.AdShow;
import co.mellevel.lib.ad.AdManager;

import free.vpn.unblock.proxy.freenetvpn.R;
import free.vpn.unblock.proxy.freenetvpn.activity.FullNativeAdActivity;
import free.vpn.unblock.proxy.freenetvpn.activity.MainActivity;
import free.vpn.unblock.proxy.freenetvpn.app.AppContext;

import app.config.AdConfig;

import nativead.BaseNativeAd;

import ads.open.OpenAd;

public class ReturnAdFragment extends BaseFragment implements AdEventListener {
    private Context context;
    private ConstraintLayout adContainer;
    private OpenAd openAd;
    /**
     * Read from the "show_return_ad" argument in both onCreate and onViewCreated; when false, the
     * delayed showReturnAd sends the user straight to the main fragment.
     */
    private boolean showReturnAd;
    /**
     * Bound to the looper of the thread that builds the fragment. It carries the delayed return
     * ad, the app_launch request, the message 1003 retries and the navigation after a close, and
     * all of these are cleared by navigateToMain and onDestroy.
     */
    private final Handler handler;
    /**
     * Set as soon as an open ad show is attempted, before its outcome is known, so that
     * showReturnAd and displayAd stand down.
     */
    private boolean adShown;
    /**
     * Set by displayAd after either branch, so whichever of the two delayed return-ad paths
     * reaches displayAd second stops there.
     */
    private boolean returnAdShown;
    private final AdCallback openListener;

    public ReturnAdFragment() {
        handler = new Handler(this::handleMessage);
        adShown = false;
        returnAdShown = false;
        openListener = new AdCallback() {
            private void dismissAndNavigate() {
                navigateToMain();
            }

            @Override
            public void onAdShowStart() {
            }

            @Override
            public void onAdClosed() {
                // The container is emptied before leaving, and navigation waits 300 ms after the
                // close.
                adContainer.removeAllViews();
                handler.postDelayed(this::dismissAndNavigate, 300);
            }
        };
    }

    /**
     * The bundle may carry "show_return_ad" and "pending_adjust_time" in milliseconds.
     */
    public static ReturnAdFragment newInstance(Context context, Bundle bundle) {
        ReturnAdFragment returnAdFragment = new ReturnAdFragment();
        returnAdFragment.attachAppContext(context);
        returnAdFragment.setArguments(bundle);
        return returnAdFragment;
    }

    private void showAdForPlacement(String placement) {
        // context is the host activity captured in onCreate; before that it is null and nothing is
        // requested.
        FragmentActivity activity = (FragmentActivity) context;
        if (activity == null) {
            return;
        }

        new AdManager.Builder(activity)
                .setAction(placement)
                .setCountry(MiscUtils.getCurrentServerFlag())
                .build()
                .show();
    }

    private void navigateToMain() {
        // All pending runnables and messages are dropped first, so a delayed return ad or open-ad
        // retry cannot fire after the switch. The cast requires the host to be MainActivity.
        handler.removeCallbacksAndMessages(null);
        if (context != null) {
            ((MainActivity) context).showFragment("main");
        }
    }

    private boolean handleMessage(Message msg) {
        // Message 1003 is the retry that loadAndShowOpenAd posts while the view does not exist
        // yet; returning true marks it handled.
        switch (msg.what) {
            case 1003: {
                loadAndShowOpenAd();
                break;
            }
        }
        return true;
    }

    private void showReturnAd() {
        // An open ad has already claimed the screen, and its own close listener handles
        // navigation.
        if (adShown) {
            return;
        }
        if (!showReturnAd) {
            navigateToMain();
            return;
        }

        // A null from getAd means no return ad to show, so the user goes straight to the main
        // fragment.
        BaseAd baseAd = new AdShow.Builder((FragmentActivity) context)
                .setPlacement("return_app")
                .setServerFlag(MiscUtils.getCurrentServerFlag())
                .build()
                .getAd();
        if (baseAd != null) {
            displayAd((Activity) context, baseAd);
        } else {
            navigateToMain();
        }
    }

    private void showAdWithActivity(BaseAd baseAd) {
        displayAd((Activity) context, baseAd);
    }

    private void showAppLaunchAd() {
        showAdForPlacement("app_launch");
    }

    private void scheduleOpenAd() {
        handler.postDelayed(this::showAppLaunchAd, 500);
    }

    private void showOpenAd(OpenAd openAd) {
        this.openAd = openAd;

        try {
            // The listener is attached before the show so its close callback, which navigates
            // home, is not missed. adShown is raised before the show call, so a later return ad is
            // suppressed even if this show fails.
            openAd.setListener(openListener);
            adShown = true;
            // One show, through the helper, so that it counts toward the daily cap.
            if (!ExitAdHelper.showExitAd(context, openAd)) {
                navigateToMain();
            }
        } catch (Throwable throwable) {
           // An error thrown while showing still moves the user on instead of leaving them on this
           // fragment.
           navigateToMain();
        }
    }

    /**
     * The Activity parameter shadows the field: the intent is built from the parameter, while
     * ExitAdHelper gets the field.
     */
    private void displayAd(Activity context, BaseAd baseAd) {
        if (adShown || returnAdShown) {
            return;
        }

        // Native ads not marked with AdMarker open full screen in FullNativeAdActivity, and
        // request code 1000 routes their result to onActivityResult. Other ads go through
        // ExitAdHelper with a listener that navigates 300 ms after the close.
        if (baseAd instanceof BaseNativeAd && !(baseAd instanceof AdMarker)) {
            Intent intent = new Intent(context, FullNativeAdActivity.class);
            intent.putExtra("placement", "return_app");
            startActivityForResult(intent, 1000);
        } else {
            AdCallback listener = new AdCallback() {
                @Override
                public void onAdShowStart() {
                    super.onAdShowStart();
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    handler.postDelayed(this::dismissAndNavigate, 300);
                }

                private void dismissAndNavigate() {
                    navigateToMain();
                }
            };
            baseAd.setListener(listener);
            ExitAdHelper.showExitAd(this.context, baseAd);
        }
        returnAdShown = true;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_return_ad;
    }

    @Override
    public void showDialog() {

    }

    public void loadAndShowOpenAd() {
        if (adContainer == null) {
            // Called from onCreate before the view exists, this re-posts itself every 300 ms
            // through message 1003 until onViewCreated has set adContainer.
            handler.sendEmptyMessageDelayed(1003, 300);
            return;
        }

        // VIP users and an exhausted "splash" show allowance end here, without navigating.
        if (UserState.isVip() || !AdShowLimiter.canShowAd(getContext(), "splash")) {
            return;
        }
        VpnAgent agent = VpnAgent.getInstance(getActivity());
        // The country defaults to the device flag. Only while the VPN is connected to a known
        // server is it replaced by that server's host or flag, as AppUtils.shouldUseHost decides.
        String current_flag = DeviceUtils.getDefaultFlag(getActivity());
        if (agent.isConnected() && agent.getCurrentServer() != null) {
            current_flag = AppUtils.shouldUseHost() ? agent.getCurrentServer().host : agent.getCurrentServer().flag;
        }
        new AdManager.Builder(getActivity())
                .setAction("app_launch")
                .setPlacement("splash")
                .setSource("open_admob")
                .setCountry(current_flag)
                .build()
                .show();
        BaseAd baseAd = new AdShow.Builder(getActivity())
                .setPlacement("splash")
                .setSource("open_admob")
                .setListener(this)
                .build()
                .getAd();
        // An ad that is already available is shown now; otherwise this fragment, passed as
        // listener, may receive one in onAdLoaded.
        if (baseAd instanceof OpenAd) {
            Logger.debug("ad-admobOpen", "showOpen");
            showOpenAd((OpenAd) baseAd);
        }
    }

    @Override
    public void onAdLoaded(BaseAd baseAd) {
        if (baseAd instanceof OpenAd) {
            showOpenAd((OpenAd) baseAd);
        }
    }

    @Override
    public void onAdFailed(BaseAd baseAd) {
        // A failed ad is handed to AdRegistry with this fragment as listener; no navigation
        // happens here.
        AdRegistry.register(this, baseAd);
    }

    @Override
    public void onAdClosed(BaseAd baseAd) {
        // Waits the same 300 ms before going home as the callback-based close paths.
        handler.postDelayed(this::navigateToMain, 300);
    }

    /**
     * The full-screen native return ad (request 1000) was closed: home comes next.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1000) {
            navigateToMain();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        // Worked example: a configured delay of 2 s gives 2000 ms. A "pending_adjust_time" of 3500
        // raises it to 3500 ms, while 1500 would leave it at 2000.
        long delayTime = AdConfig.getDelaySeconds() * 1000L;
        Bundle arguments = getArguments();
        if (arguments != null) {
            showReturnAd = arguments.getBoolean("show_return_ad");

            long remainingMillis = arguments.getLong("pending_adjust_time", 0);
            delayTime = Math.max(delayTime, remainingMillis);
        }
        handler.postDelayed(this::showReturnAd, delayTime);
        scheduleOpenAd();

        // Users inside their first 72 hours get no open ad; for everyone else it depends on
        // AppContext.openAdEnabled.
        if (!MiscUtils.isNewUserWithin72Hours(appContext)) {
            if (AppContext.openAdEnabled)
                loadAndShowOpenAd();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing pending work keeps posted runnables from touching a destroyed fragment.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroyView() {
        // Only an open ad stored by showOpenAd is destroyed here; return ads are not kept in a
        // field.
        if (this.openAd != null) {
            if (this.adContainer != null) {
                this.adContainer.removeAllViews();
            }
            this.openAd.destroy();
        }

        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments == null)
            return;

        // The root view itself serves as the ad container, and assigning it lets the message 1003
        // retries of loadAndShowOpenAd proceed.
        adContainer = (ConstraintLayout) view;
        showReturnAd = arguments.getBoolean("show_return_ad");

        if (showReturnAd) {
            BaseAd baseAd = new AdShow.Builder((FragmentActivity) context)
                    .setPlacement("return_app")
                    .setServerFlag(MiscUtils.getCurrentServerFlag())
                    .build()
                    .getAd();
            // An available ad is shown 500 ms later. Without one, a back_to_foreground request is
            // made instead.
            if (baseAd != null) {
                handler.postDelayed(() -> showAdWithActivity(baseAd), 500);
            } else {
                showAdForPlacement("back_to_foreground");
            }
        }
    }
}
