/*
 * Drives the home screen's connect flow. startVpnConnection checks the network, presenter
 * interception, the new-user offer and VPN permission, moves the UI to state 5 and asks VpnAgent
 * to connect. The VPN callbacks and stopVpn push the later states. setState and updateStateViews
 * write the shared int state, pass it to both child views, and let handleStateTransition play the
 * matching animation only when the value differs from mCurState. One Handler carries delayed
 * retries, the auto-connect check and the animation hand-off. Child screens report back through
 * onActivityResult with request codes 1 (VPN permission), 2 (server list) and 3 (full-screen exit
 * ad).
 */
package app.fragment;

import analytics.Analytics;

import app.util.BadgeUtils;
import app.util.Logger;

import ad.unity.AdMarker;

import ads.core.BaseAd;

import nativead.BaseNativeAd;

import app.common.AppCache;
import app.common.AppUtils;
import app.common.MiscUtils;
import app.common.ToastUtils;

import app.contract.HomePresenter;
import app.contract.HomeView;

import app.dialog.MenuDialog;

import app.lifecycle.AppVisibilityTracker;

import app.presenter.MainPresenter;

import app.proxy.ConfigLock;
import app.proxy.UserState;

import app.support.AppPrefStore;
import app.support.ConnectTimeConfig;
import app.support.ExitAdHelper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.ad.BannerAdAgent;
import co.mellevel.lib.ad.AdHost;
import co.mellevel.lib.ad.util.ConnectConfigBean;
import co.mellevel.lib.net.ApiStatus;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.snackbar.Snackbar;

import free.vpn.unblock.proxy.freenetvpn.R;
import free.vpn.unblock.proxy.freenetvpn.activity.DisconnectAdActivity;
import free.vpn.unblock.proxy.freenetvpn.activity.FullNativeAdActivity;
import free.vpn.unblock.proxy.freenetvpn.activity.MainActivity;
import free.vpn.unblock.proxy.freenetvpn.activity.ServersActivity;
import free.vpn.unblock.proxy.freenetvpn.activity.VipBusinessActivity;
import free.vpn.unblock.proxy.freenetvpn.activity.VipWelcomeActivity;
import free.vpn.unblock.proxy.freenetvpn.view.CircularTimerView;
import free.vpn.unblock.proxy.freenetvpn.view.ConnectMsgView;
import free.vpn.unblock.proxy.freenetvpn.view.ConnectTimeView;
import free.vpn.unblock.proxy.freenetvpn.view.TapConLayout;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieResult;

/**
 * Main dashboard fragment responsible for navigation, VPN connection flow,
 * and ad orchestration. Keeps UI state transitions in sync with Vpn service updates.
 */
public class HomeFragment extends PresenterFragment<HomePresenter> implements HomeView, View.OnClickListener, AdHost {

    /**
     * Message codes dispatched by handleMessage: MSG_INIT_CONFIG asks the presenter to check
     * auto-connect, MSG_START_VPN retries connectVpn, and MSG_TRANSITION_TO_ANIM plays the
     * fade-and-scale hand-off.
     */
    private static final int MSG_INIT_CONFIG = 10;
    private static final int MSG_START_VPN = 11;
    private static final int MSG_TRANSITION_TO_ANIM = 20;
    /**
     * mMinState is the idle value restored when a connect attempt throws, the permission request
     * is refused, or showIdle is called.
     */
    private final int mMinState = 1;
    private final int mInfoState = 2;

    private TapConLayout tapLayout;
    private ConnectMsgView msgView;
    private View rootView;
    private ConnectTimeView timeView;
    private Context context;
    private FragmentActivity activity;
    private BannerAdAgent bannerAgent;
    /**
     * Current connection state, starting idle at 1. Here 5 is set while connecting, 4 once
     * connected, 6 triggers the activity's failure hook, 13 marks a first launch with the policy
     * agreed, and 10 is set on destroy.
     */
    private int state = 1;
    /**
     * Last isSuccess passed to stopVpn. syncUiStateWithVpn reads it to choose the fallback state,
     * and onVpnDisconnected reads it to decide between reporting a disconnect and counting a
     * failure.
     */
    private boolean isConnected = false;
    private ImageView iconView;
    /**
     * Wall-clock millis of the latest connect attempt, handed to the presenter through
     * getConnectStartTime. It stays 0 until the first attempt.
     */
    private long mStartConnectTime = 0;
    private LottieAnimationView animView;
    private ImageView statusView;
    private ImageView scaleView;
    /**
     * Static, so the loaded connect-time config outlives fragment instances. onStart reloads it
     * for non-VIP users, and onViewCreated fills it if it is still null.
     */
    private static ConnectConfigBean config;
    /**
     * Last state handleStateTransition acted on. It starts at 0, which no caller passes, so the
     * first transition to any shown state runs.
     */
    private int mCurState;
    /**
     * Set when a server is picked from the list, then passed to timeView.stopTimer and cleared on
     * the next handled disconnect.
     */
    private Boolean mShowDisconnectAd = false;
    /**
     * Makes onVpnDisconnected stop the timer once per connection. onVpnConnected clears it again
     * for non-VIP users when the config is enabled.
     */
    private Boolean mConnectedAdShown = false;
    /**
     * Bound to the looper of the thread that creates the fragment. Messages go to handleMessage,
     * while posted runnables run directly.
     */
    private final Handler handler = new Handler(this::handleMessage);

    /**
     * Hands the context to attachAppContext so that appContext, used by createPresenter and
     * startVpnConnection, is set before the presenter is built.
     */
    public static HomeFragment newInstance(Context context) {
        HomeFragment fragment = new HomeFragment();
        fragment.attachAppContext(context);
        return fragment;
    }

    @Override
    public HomePresenter createPresenter() {
        return new MainPresenter(appContext);
    }

    @Override
    public void onBannerShown() {
    }

    /**
     * Shows a non-cancelable dialog whose single button only closes it. A server-provided block
     * message wins. When that message is empty, the block code picks between two built-in
     * messages, one of them reserved for the policy-block code.
     */
    @Override
    public void showConnectErrorDialog() {
        Activity host = (Activity) this.context;
        if (host != null && !host.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(host);
            builder.setCancelable(false);
            builder.setTitle(host.getString(2131886525));
            builder.setPositiveButton(host.getString(2131886288), null);
            String message = ConfigLock.getBlockMessage(host);
            if (TextUtils.isEmpty(message)) {
                if (ConfigLock.getBlockCode(host) == ApiStatus.TYPE_POLICY_BLOCK.value()) {
                    message = host.getString(2131886827);
                } else {
                    message = host.getString(2131886830);
                }
            }
            builder.setMessage(message);
            builder.show();
        }
    }

    @Override
    public int getLayoutId() {
        return 2131558516;
    }

    /**
     * The presenter gets the first chance at the press. Only when it does not consume it does the
     * fragment enable the return ad, tell the presenter to exit and finish the host activity.
     */
    @Override
    public void onBackPressed() {
        if (!((HomePresenter) getPresenter()).handleBackPressed()) {
            AppVisibilityTracker.getInstance().setReturnAdEnabled(true);
            ((HomePresenter) getPresenter()).onExit();
            FragmentActivity maybeActivity = getActivity();
            if (maybeActivity != null) {
                maybeActivity.finish();
            }
        }
    }

    /**
     * Runs only on the first show. On later launches the flag is already false, so an existing
     * connection is shown as state 4 and the presenter is told about it; otherwise the screen
     * shows idle and may auto-connect. On the very first launch the flag is cleared, and the
     * screen moves to state 13 without connecting only if the policy was agreed.
     */
    @Override
    public void onLazyLoad() {
        if (firstShow) {
            if (!AppPrefStore.getFlagOrDefault(getContext(), "key_is_first_connect", true)) {
                if (VpnAgent.getInstance(context).isConnected()) {
                    updateStateViews(4, true);
                    ((HomePresenter) getPresenter()).onAlreadyConnected();
                } else {
                    updateStateViews(1, true);
                    connectWhenAppStarts();
                }
            } else {
                AppPrefStore.putBoolean(getContext(), "key_is_first_connect", false);
                if (AppPrefStore.getFlag(getContext(), "key_policy_agreed")) {
                    updateStateViews(13, true);
                }
            }
        }
    }

    @Override
    public void connectVpn() {
        startVpnConnection(VpnAgent.getInstance(context).isAutoSelect());
    }

    public void startVpnConnection(boolean smartConnect) {
        // Returns early when there is no agent, when isConnected() is true, or while already in state 5.
        // This stops a second connect from stacking on the first.
        if (VpnAgent.getInstance(appContext) == null
                || VpnAgent.getInstance(appContext).isConnected()
                || state == 5) {
            return;
        }
        // Without a network the attempt stops before the presenter, the offer or any state change
        // is involved.
        if (!MiscUtils.isNetworkConnected(getSafeContext())) {
            ToastUtils.showLongToastResId(context, R.string.error_no_network);
            return;
        }
        // When the presenter takes over the connect, nothing else here runs.
        if (!((HomePresenter) getPresenter()).interceptConnect()) {
            // Eligible new users are sent to the offer screen instead of connecting, and the start
            // count is set to 1. Its result goes to the activity, not to this fragment.
            if (AppUtils.isEligibleForNewUserOffer(context)) {
                Intent intent = new Intent(activity, VipBusinessActivity.class);
                activity.startActivityForResult(intent, 1001);
                AppPrefStore.setStartConnectCount(this.context, 1);
                return;
            }
            // When the permission check is required, state 5 is entered only if VpnService.prepare
            // returns null, meaning permission is already held. An exception from prepare is
            // swallowed and leaves the state as it was. In every case the connect below still
            // runs.
            if (!UserState.shouldCheckVpnPermission(appContext)) {
                enterConnecting();
            } else {
                try {
                    if (VpnService.prepare(appContext) == null) {
                        enterConnecting();
                    }
                } catch (Exception ignored) {
                }
            }

            mStartConnectTime = System.currentTimeMillis();
            try {
                // Smart connect passes null so the agent picks the server; otherwise the cached
                // server is used.
                if (smartConnect) {
                    VpnAgent.getInstance(appContext).connect(null);
                } else {
                    VpnAgent.getInstance(appContext).connect(AppCache.getCachedServer());
                }
                // Counted only when connect did not throw.
                AppPrefStore.setStartConnectCount(context, AppPrefStore.getStartConnectCount(context) + 1);
            } catch (IllegalStateException e) {
                // Retried every 1 s, with no limit, for as long as connect throws
                // IllegalStateException. The retry goes through connectVpn, so the smart flag is
                // read again each time.
                state = mMinState;
                handler.sendEmptyMessageDelayed(MSG_START_VPN, 1000);
            }
        }
    }

    /**
     * Request code 1 comes back in onActivityResult, which connects on RESULT_OK or returns to
     * idle with a snackbar. A failure to launch is ignored and leaves the state untouched.
     */
    @Override
    public void requestVpnPermission(Intent intent) {
        try {
            startActivityForResult(intent, 1);
        } catch (Exception ignored) {
        }
    }

    @Override
    public long getAdShowDelay() {
        return 0;
    }

    @Override
    public boolean showExitAd(BaseAd ad) {
        // A BaseNativeAd that is not an AdMarker is shown full screen. Its result (request code 3)
        // opens the exiting dialog, which then finishes the activity.
        if (ad instanceof BaseNativeAd && !(ad instanceof AdMarker)) {
            Intent intent = new Intent(context, FullNativeAdActivity.class);
            intent.putExtra("placement", "app_exit");
            startActivityForResult(intent, 3);
            return true;
        }
        // Any other ad goes to ExitAdHelper, and its return value is passed through as is.
        return ExitAdHelper.showExitAd(context, ad);
    }

    /**
     * With isSuccess false, the VPN is disconnected at once and the UI resynced; unless the agent
     * still reports a connection, syncUiStateWithVpn yields 6 because isConnected was just set
     * false. With true and a live VPN, non-VIP users with the timer config see the disconnect
     * confirmation, VIP users with the config get the timer stopped and the disconnect ad, and
     * everyone else goes straight to the disconnect ad. True with no live VPN only disconnects.
     */
    @Override
    public void stopVpn(boolean isSuccess) {
        isConnected = isSuccess;
        if (!isSuccess) {
            VpnAgent.getInstance(context).disconnect();
            syncUiStateWithVpn();
            setState(state);
        } else if (VpnAgent.getInstance(context).isConnected()) {
            if (isConfigEnabled() && timeView != null && !UserState.isVip()) {
                timeView.showDisconnectConfirm();
            } else if (isConfigEnabled() && timeView != null && UserState.isVip()) {
                timeView.stopTimer(mShowDisconnectAd);
                startDisconnectAd();
            } else {
                startDisconnectAd();
            }
        } else {
            VpnAgent.getInstance(context).disconnect();
        }
    }

    @Override
    public boolean canShowBanner(String placement) {
        return AdHost.super.canShowBanner(placement);
    }

    /**
     * Returns null before onViewCreated has stored rootView.
     */
    public View getConnectButton() {
        return rootView != null ? rootView.findViewById(R.id.btnConnect) : null;
    }

    @Override
    public void showIdle() {
        setState(mMinState);
    }

    @Override
    public void openServers(String source) {
        Intent intent = new Intent(context, ServersActivity.class);
        intent.putExtra("source", source);
        startActivityForResult(intent, 2);
    }

    @Override
    public long getConnectStartTime() {
        return mStartConnectTime;
    }

    @Override
    public void onBannerEmpty(String placement) {
    }

    @Override
    public void onBannerLoaded(BaseAd ad) {
        AdHost.super.onBannerLoaded(ad);
    }

    /**
     * Shows an exiting spinner, and dismissAndFinish finishes the activity one second later. It is
     * skipped when detached or when the activity is already finishing.
     */
    @Override
    public void showProgressDialog() {
        if (context == null || ((Activity) context).isFinishing()) {
            return;
        }
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.exiting));
        progressDialog.show();
        handler.postDelayed(() -> dismissAndFinish(progressDialog), 1000);
    }

    /**
     * Banner ads are set up only for non-VIP users. For VIP users bannerAgent stays null, which
     * onVipStateChanged checks before destroying it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!UserState.isVip()) {
            bannerAgent = new BannerAdAgent((MainActivity) getActivity(), this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 1 is the VPN permission screen launched by requestVpnPermission.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                VpnAgent.getInstance(context).logEvent("vpn_4_vpn_auth_success");
                connectVpn();
            } else {
                // A refusal puts the UI back to idle and shows a five-second snackbar that allows
                // up to four lines.
                state = mMinState;
                setState(mMinState);
                VpnAgent.getInstance(context).logEvent("vpn_4_vpn_auth_cancel");

                Snackbar snackbar = Snackbar.make(rootView, R.string.vpn_error_auth, 5000);
                TextView textView = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
                textView.setMaxLines(4);
                textView.setLineSpacing(0, 1.4f);
                snackbar.show();
            }
        } else if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                // If isConnected() is true, disconnect runs first and the reconnect waits 600 ms.
                // startVpnConnection returns early while isConnected() is still true.
                long delay = 0;
                if (VpnAgent.getInstance(context).isConnected()) {
                    VpnAgent.getInstance(context).disconnect();
                    delay = 600;
                }
                mShowDisconnectAd = true;
                handler.postDelayed(this::connectVpn, delay);
            } else {
                // A cancelled pick is reported to the host activity only when it is a
                // MainActivity.
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).onServerPickCanceled("home_server");
                }
            }
        } else if (requestCode == 3) {
            // Request 3 is the full-screen exit ad from showExitAd; closing it starts the exiting
            // dialog, which finishes the activity.
            showProgressDialog();
        }
    }

    /**
     * context and activity are cached here. onDetach clears context and onDestroy clears activity,
     * so callbacks after those points see null.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        activity = getActivity();
    }

    /**
     * Only the menu button is handled. The menu's badge mirrors the guide badge, showing only when
     * iv_guide is currently visible.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_menu_open) {
            MenuDialog menuDialog = new MenuDialog(context);
            menuDialog.show();
            boolean showNewMent = false;
            if (rootView != null) {
                ImageView view = rootView.findViewById(R.id.iv_guide);
                if (view != null && view.getVisibility() == View.VISIBLE) {
                    showNewMent = true;
                }
            }
            menuDialog.setBadgeVisible(showNewMent);
        }
    }

    /**
     * Clearing the handler drops pending connect retries, auto-connect checks and animation steps.
     * The visibility tracker's page index is then reset to 0.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        setState(10);
        handler.removeCallbacksAndMessages(null);
        activity = null;
        AppVisibilityTracker.getInstance().setPageIndex(0);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        context = null;
    }

    /**
     * On each resume the guide badge visibility is refreshed from BadgeUtils. navigateHomeIfNeeded
     * is posted rather than called, so the server list opens after the resume finishes.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshState();
        ((HomePresenter) getPresenter()).onResume();
        if (rootView != null) {
            ImageView imageView = rootView.findViewById(R.id.iv_guide);
            if (imageView != null) {
                BadgeUtils.checkGuideBadge(context, (success, isBadgeVisibleBeforeDelete) -> imageView.setVisibility(success ? View.VISIBLE : View.GONE));
            }
        }
        handler.post(this::navigateHomeIfNeeded);
    }

    /**
     * VIP users get the timer hidden, the connect-time config disabled when the timer view exists,
     * the message view's VIP mode and the VIP icon. Others reload the config into the static field
     * on each start. iconView must already be set by onViewCreated.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (UserState.isVip()) {
            if (timeView != null) {
                timeView.hideTimer();
                ConnectTimeConfig.setEnabled(false);
            }
            if (msgView != null) {
                msgView.onVipStarted();
            }
            iconView.setImageResource(R.drawable.ic_vip);
        } else {
            ConnectTimeConfig.load(context);
            config = ConnectTimeConfig.getConfig();
            iconView.setImageResource(R.drawable.ic_protect);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        ((HomePresenter) getPresenter()).onStop();
    }

    /**
     * Wires the child views to this fragment and starts the presenter, then looks up the icon,
     * animation and timer views. updateCheckPending is seeded with the current VIP status, so
     * checkVipState and onVipStateChanged react only to a later change. The timer is initialised
     * with the live connection state only when the config is enabled.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppCache.updateCheckPending = UserState.isVip();

        rootView = view;
        tapLayout = view.findViewById(R.id.layout_tap);
        msgView = view.findViewById(R.id.home_msg);
        msgView.initView();
        CircularTimerView timerView = view.findViewById(R.id.pb_level);
        tapLayout.setTimerView(timerView);
        tapLayout.setMainView(this);
        msgView.setMainView(this);

        view.findViewById(R.id.iv_menu_open).setOnClickListener(this);
        ((HomePresenter) getPresenter()).start();

        Analytics.logEvent(context, "app_home_show");

        iconView = view.findViewById(R.id.iv_menu_vip);
        if (UserState.isVip()) {
            iconView.setImageResource(R.drawable.ic_vip);
        }

        animView = view.findViewById(R.id.av_connect);
        statusView = view.findViewById(R.id.iv_connect);
        scaleView = view.findViewById(R.id.iv_scale);

        timeView = view.findViewById(R.id.home_timeView);
        timeView.setMainFragment(this);

        if (config == null) {
            config = ConnectTimeConfig.getConfig();
        }
        if (isConfigEnabled()) {
            timeView.initTimer();
            timeView.setConnected(VpnAgent.getInstance(context).isConnected());
        }
    }

    /**
     * States 4 and 14 drop to 3. Any other state is resynced: 4 if the agent is still up, 5 to 1
     * after a successful stop, unchanged for other states after success, and 6 without success.
     * For example, a failed attempt from state 5 with isConnected false becomes 6, and setState
     * then reports the failure.
     */
    @Override
    public void onVpnDisconnected(String source) {
        if (state != 4 && state != 14) {
            syncUiStateWithVpn();
        } else {
            state = 3;
        }
        setState(state);
        // onVpnConnecting sets this value to 0, so a positive value means it was set after the
        // connect began. With it, a disconnect after a successful stop is reported with its
        // source. Without it and without success, the daily connect_fail_times count is raised.
        long connectedMillis = AppCache.getLastUpdateCheckTime();
        if (connectedMillis > 0) {
            if (isConnected) {
                MiscUtils.reportEventWithParam(appContext, "vpn_5_disconnect", "host", source);
                if (getActivity() != null) {
                    getActivity().invalidateOptionsMenu();
                }
            }
        } else if (!isConnected) {
            AppPrefStore.incrementDayShowCount(getContext(), "connect_fail_times");
        }

        // Stops the timer once per connection, passing the disconnect-ad flag and then clearing
        // it.
        if (isConfigEnabled() && timeView != null && !mConnectedAdShown) {
            timeView.stopTimer(mShowDisconnectAd);
            mShowDisconnectAd = false;
            mConnectedAdShown = true;
        }
    }

    /**
     * Reacts only when the user is VIP while the pending flag is false, meaning VIP status arrived
     * after the view was set up.
     */
    @Override
    public void checkVipState() {
        if (!AppCache.updateCheckPending && UserState.isVip()) {
            onVipStateChanged();
        }
    }

    /**
     * Does nothing unless connect-on-start is enabled. The connect is skipped while a return ad is
     * due, but the presenter's auto-connect check is still scheduled one second later in both
     * cases.
     */
    public void connectWhenAppStarts() {
        if (!AppPrefStore.getFlag(getContext(), "connect_when_app_starts")) {
            return;
        }
        if (!AppVisibilityTracker.getInstance().shouldShowReturnAd()) {
            connectVpn();
        }
        handler.sendEmptyMessageDelayed(MSG_INIT_CONFIG, 1000);
    }

    /**
     * Swaps the argument order to reach the private overload.
     */
    @Override
    public boolean showBannerAd(BaseAd ad, int adPos) {
        return showBannerAd(adPos, ad);
    }

    /**
     * updateCheckPending holds the last VIP status seen. If it was already true, it is only
     * refreshed. If it turns from false to true, the banner is destroyed, the VIP icon shown and
     * the welcome screen opened. Staying false does nothing.
     */
    public void onVipStateChanged() {
        if (AppCache.updateCheckPending) {
            AppCache.updateCheckPending = UserState.isVip();
            return;
        }

        AppCache.updateCheckPending = UserState.isVip();
        if (AppCache.updateCheckPending) {
            if (bannerAgent != null) {
                bannerAgent.destroy();
            }
            iconView.setImageResource(R.drawable.ic_vip);
            openVipWelcome();
        }
    }

    /**
     * Zeroing the last update check time lets onVpnDisconnected tell whether anything set it
     * during this connection.
     */
    @Override
    public void onVpnConnecting() {
        enterConnecting();
        AppCache.setLastUpdateCheckTime(0);
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onBannerRemoved() {
    }

    /**
     * setState(4) also notifies MainActivity. Only for non-VIP users with the config enabled is
     * the timer marked connected and mConnectedAdShown reset, so the next disconnect stops the
     * timer again.
     */
    @Override
    public void onVpnConnected() {
        state = 4;
        setState(4);
        ACVpnService.setMainActivity(MainActivity.class);
        if (!UserState.isVip() && config != null && config.isEnable == 1 && timeView != null) {
            timeView.setConnected(true);
            mConnectedAdShown = false;
        }
    }

    @Override
    public String getBannerTiming() {
        return "banner_launch";
    }

    /**
     * showTip returns without effect if the activity or view is gone after the one-second delay.
     */
    public void scheduleTipShow() {
        handler.postDelayed(this::showTip, 1000);
    }

    /**
     * Opens the welcome screen with free_vip set to false.
     */
    public void openVipWelcome() {
        Intent intent = new Intent(context, VipWelcomeActivity.class);
        intent.putExtra("free_vip", false);
        startActivity(intent);
    }

    // === UI-related logic ===
    private void playIntroAnimation() {
        // Entered on state 5. It drops a pending hand-off message and loads the connecting
        // animation synchronously with repeat count 3. It collapses scaleView toward its bottom
        // edge over 600 ms and reveals the animation after 200 ms.
        handler.removeMessages(MSG_TRANSITION_TO_ANIM);
        LottieResult startResult = LottieCompositionFactory.fromRawResSync(context, R.raw.lt_connecting);
        animView.setComposition((LottieComposition) startResult.getValue());
        animView.setRepeatCount(3);
        animView.setRepeatMode(ValueAnimator.RESTART);

        ObjectAnimator animator = ObjectAnimator.ofFloat(scaleView, View.SCALE_Y, 1.0f, 0.0f);
        animator.setDuration(600);
        scaleView.setPivotY(scaleView.getHeight());
        animator.start();

        handler.postDelayed(this::showAnimationView, 200);
    }

    /**
     * Swaps the static status image for the playing animation at full opacity.
     */
    private void showAnimationView() {
        animView.setVisibility(View.VISIBLE);
        animView.setAlpha(1.0f);
        animView.playAnimation();
        statusView.setVisibility(View.INVISIBLE);
    }

    /**
     * Acts only when leaving state 5: for states 1 and 3 it winds down the connecting animation.
     */
    private void resumeConnecting() {
        if (mCurState == 5) {
            showConnecting(false);
        }
    }

    /**
     * A true flag does nothing. Otherwise the animation is cancelled and the transition fires
     * after one second unless playIntroAnimation removes the message first. For example,
     * onLazyLoad's updateStateViews(4, true) skips this step, while setState(4) from
     * onVpnConnected runs it.
     */
    private void showConnecting(boolean animated) {
        if (animated) {
            return;
        }
        animView.cancelAnimation();
        handler.sendEmptyMessageDelayed(MSG_TRANSITION_TO_ANIM, 1000);
    }

    /**
     * Returning false lets the Handler's own handleMessage run as well, which does nothing for a
     * plain Handler.
     */
    private boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_INIT_CONFIG:
                ((HomePresenter) getPresenter()).checkAutoConnect();
                break;
            case MSG_START_VPN:
                connectVpn();
                break;
            case MSG_TRANSITION_TO_ANIM:
                playTransitionAnimation();
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Fades the animation out over 600 ms, then grows scaleView back from its bottom edge over 600
     * ms. When the fade ends, the animation view is hidden with its alpha restored, the status
     * image is shown, and the tap animation starts 300 ms later.
     */
    private void playTransitionAnimation() {
        ObjectAnimator scaleAnimator = ObjectAnimator.ofFloat(scaleView, View.SCALE_Y, 0.0f, 1.0f);
        scaleAnimator.setDuration(600);
        scaleView.setPivotY(scaleView.getHeight());

        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(animView, View.ALPHA, 1.0f, 0.0f);
        alphaAnimator.setDuration(600);
        alphaAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animView.setVisibility(View.GONE);
                animView.setAlpha(1.0f);
                statusView.setVisibility(View.VISIBLE);
                handler.postDelayed(() -> tapLayout.startTapAnimation(), 300);
            }
        });
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playSequentially(alphaAnimator, scaleAnimator);
        animatorSet.start();
    }

    private void refreshState() {
    }

    /** A status line from the server-list steps, shown under the connect button. */
    @Override
    public void showStatus(String text) {
        if (msgView != null) {
            msgView.showStatus(text);
        }
    }

    /** The current server (flag and name) after the list was pinged or a server was picked. */
    @Override
    public void refreshServerStatus() {
        if (msgView != null) {
            msgView.refreshServer();
        }
    }

    /**
     * Opens the server list with source home only when the host MainActivity asks for it.
     */
    private void navigateHomeIfNeeded() {
        if (activity instanceof MainActivity && ((MainActivity) activity).shouldOpenServerList()) {
            openServers("home");
        }
    }

    /**
     * Hides the tip and records it as shown, so the guide does not return.
     */
    private void hideTipView(View llGuide, View v) {
        llGuide.setVisibility(View.GONE);
        BadgeUtils.markGuideShown(activity);
    }

    /**
     * Makes the btnConnect view visible, fills its tv_content and tv_ok texts, and wires tv_ok to
     * hideTipView.
     */
    private void showTip() {
        if (activity == null || rootView == null) {
            return;
        }

        View llGuide = rootView.findViewById(R.id.btnConnect);
        if (llGuide == null) {
            return;
        }
        llGuide.setVisibility(View.VISIBLE);
        TextView tvClose = llGuide.findViewById(R.id.tv_ok);
        TextView tvContent = llGuide.findViewById(R.id.tv_content);
        tvContent.setText(R.string.msg_no_ad);
        tvClose.setText(R.string.ok);
        tvClose.setOnClickListener(view -> hideTipView(llGuide, view));
    }

    /**
     * Opens the disconnect ad screen for a result with request code 4.
     */
    private void startDisconnectAd() {
        Intent intent = new Intent(context, DisconnectAdActivity.class);
        startActivityForResult(intent, 4);
    }

    /**
     * Returns FALSE when no config is loaded, so callers can unbox the result.
     */
    public static Boolean isConfigEnabled() {
        if (config != null) {
            return config.isEnable == 1;
        }
        return Boolean.FALSE;
    }

    /**
     * Moves to state 5, which makes startVpnConnection return early and, on first entry, starts
     * playIntroAnimation.
     */
    public void enterConnecting() {
        state = 5;
        setState(5);
    }

    // === Connection state UI helpers ===
    public void setState(int next) {
        // Updates the views with the user flag off, then notifies a MainActivity host: 6 reports a
        // connect failure and 4 reports the connection. Other states and other hosts get no
        // callback.
        updateStateViews(next, false);

        if (next == 6) {
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).onConnectFailed("connect_fail");
            }
        }

        if (next == 4) {
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).onVpnConnected();
            }
        }
    }

    /**
     * fromUser goes to both child views and to handleStateTransition as its animation flag; for
     * states 4 and 6 a true value skips the hand-off animation.
     */
    public void updateStateViews(int nextState, boolean fromUser) {
        state = nextState;
        if (tapLayout != null) {
            tapLayout.updateState(state, fromUser);
        }
        if (msgView != null) {
            msgView.updateState(state, fromUser);
        }
        handleStateTransition(nextState, fromUser);
    }

    /**
     * Repeated states are ignored, so two setState(4) calls animate once. States 1 and 3 wind down
     * a connecting animation, 5 starts it, 4 and 6 schedule the hand-off, and any other state is
     * only recorded.
     */
    private void handleStateTransition(int nextState, boolean withAnimation) {
        if (nextState == mCurState) {
            return;
        }
        switch (nextState) {
            case 1:
            case 3:
                resumeConnecting();
                break;
            case 4:
                showConnecting(withAnimation);
                break;
            case 5:
                playIntroAnimation();
                break;
            case 6:
                showConnecting(withAnimation);
                break;
            default:
                break;
        }

        mCurState = nextState;
    }

    /**
     * Places the ad in the ll_ad_view container at the given priority. It returns false once
     * onDestroy has cleared the activity.
     */
    private boolean showBannerAd(int adPos, BaseAd baseAd) {
        if (activity == null) {
            return false;
        }
        Logger.debug("ad-admobBanner", "showBannerAD : " + baseAd.describe() + " -- priority : " + adPos);
        return BannerAdAgent.showInContainer(baseAd, (FrameLayout) rootView.findViewById(R.id.ll_ad_view), adPos);
    }

    // === VPN synchronization ===
    private void syncUiStateWithVpn() {
        // A true VpnAgent.isConnected() wins and gives 4. Otherwise, with isConnected, only 5 falls back to 1.
        // Without it, the state becomes 6.
        if (VpnAgent.getInstance(context).isConnected()) {
            state = 4;
        } else if (isConnected) {
            if (state == 5) {
                state = 1;
            }
        } else {
            state = 6;
        }
    }

    /**
     * Dismiss errors are ignored, and the return ad is enabled only when dismiss succeeds, but the
     * activity is finished in every case.
     */
    private void dismissAndFinish(ProgressDialog progressDialog) {
        if (!((Activity) context).isFinishing() && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
                AppVisibilityTracker.getInstance().setReturnAdEnabled(true);
            } catch (Exception ignored) {
            }
        }
        ((Activity) context).finish();
    }

}
