package app.presenter;

import app.common.AppCache;
import common.BanUtils;
import app.common.MiscUtils;
import app.common.RemoteConfigUtils;
import app.common.ToastUtils;
import app.lifecycle.AppVisibilityTracker;
import app.proxy.ActionUtil;
import proxy.AppUtils;
import proxy.ProxyPrefs;
import app.proxy.UserState;
import app.support.AppPrefStore;
import app.support.ExitAdHelper;

import broadcast.BroadcastUtils;

import ads.core.AdCallback;
import ads.core.BaseAd;

import vpn.core.VpnStateListener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.fragment.app.FragmentActivity;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.ad.AdShow;
import co.mellevel.lib.ad.e_2;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.net.ApiStatus;
import co.mellevel.lib.net.STEP;

import home.HomeFragment;
import home.HomePresenter;

import free.vpn.unblock.proxy.freenetvpn.R;
import free.vpn.unblock.proxy.freenetvpn.receiver.HomeReceiver;

import java.util.List;

/**
 * Home screen presenter. The view is held weakly, so every view call checks isViewAttached first:
 * a broadcast or VPN callback can arrive after the fragment is gone.
 */
public class MainPresenter extends BasePresenter implements HomePresenter {

    protected final Context context;
    private StepReceiver stepReceiver;
    private VpnStateListener serverListener;
    private boolean pendingAutoConnect;
    /**
     * Counts getServerPing rounds that asked to wait. It is reset to 0 in onServerUpdated, and a
     * value of 0 makes the pre-connect ad request happen only on the first round.
     */
    private int autoConnectCount = 0;

    public MainPresenter(Context context) {
        this.context = context;
    }

    /**
     * Returns without showing anything when no activity can be reached, because the builder needs
     * one.
     */
    private void showInterstitial(String placement) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        new e_2.b_2(activity)
                .n(placement)
                .o(MiscUtils.getCurrentServerFlag())
                .j()
                .l();
    }

    /**
     * Null when the view is detached or collected. The cast assumes the attached view is a
     * HomeFragment.
     */
    private FragmentActivity getActivity() {
        if (getView() != null) {
            return ((HomeFragment) getView()).getActivity();
        }
        return null;
    }

    @Override
    public void onForegroundCheck() {
        VpnAgent vpnAgent = VpnAgent.N0(context);
        if (vpnAgent.c1() && AppVisibilityTracker.getInstance().isReturnAdEnabled()
                && !UserState.isPremium()) {
            showInterstitial("back_to_foreground_connected");
        }
    }

    @Override
    public boolean handleBack() {
        // A banned user's back press is always consumed: true is returned even when no view is
        // attached.
        if (BanUtils.isUserBanned(context)) {
            if (isViewAttached()) {
                ((HomeFragment) getView()).handleBackPressed();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean showExitAd() {
        if (!ExitAdHelper.shouldShowExitAd())
            return false;

        if (!UserState.isPremium()
                && isViewAttached()
                && ((HomeFragment) getView()).getActivity() != null) {
            AdShow.c_2 adsRequest = new AdShow.c_2(((HomeFragment) getView()).getActivity())
                    .k("app_exit")
                    .l(MiscUtils.getCurrentServerFlag());
            // With no ad to show, false lets the caller handle the exit normally.
            final BaseAd ad = adsRequest.h().m();
            if (ad == null) {
                return false;
            }
            ad.setListener(new AdCallback() {
                @Override
                public void onAdShown() {
                    super.onAdShown();
                }

                // The view is told first, then the background ad is requested, and the listener is
                // cleared last.
                @Override
                public void onAdClosed() {
                    super.onAdClosed();

                    if (isViewAttached()) {
                        ((HomeFragment) getView()).onExitAdClosed();
                    }
                    onGoToBackground();
                    ad.setListener(null);
                }
            });
            // The view can detach after the ad was built; in that case false is returned.
            if (isViewAttached()) {
                return ((HomeFragment) getView()).showAd(ad);
            }
        }
        return false;
    }

    @Override
    public void onGoToBackground() {
        if (!UserState.isPremium()) {
            showInterstitial("go_to_background");
        }
    }

    /**
     * The background ad is requested before finishAllActivities, so getActivity can still reach
     * the fragment's activity.
     */
    private void onHomeKey() {
        if (!AppVisibilityTracker.getInstance().isReturnAdEnabled()) {
            AppVisibilityTracker.getInstance().setReturnAdEnabled(true);
        }
        onGoToBackground();
        AppVisibilityTracker.getInstance().finishAllActivities();
    }

    /**
     * Undoes the registrations made in start. serverListener is nulled so a later connectVpn
     * builds and adds a fresh one.
     */
    @Override
    public void destroy() {
        super.destroy();
        BroadcastUtils.unregister(context, stepReceiver);
        HomeReceiver.unregister(context, homeListener);
        VpnAgent.N0(context).w1(serverListener);
        serverListener = null;
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    /**
     * Field initializers run before the constructor body, so this listener exists before start
     * registers it.
     */
    private HomeReceiver.HomeListener homeListener = new HomeReceiver.HomeListener() {
        @Override
        public void onReceive() {
            onHomeKey();
        }
    };

    @Override
    public void start() {
        super.start();
        connectVpn();

        // The receiver is created and registered once; later start calls only register the home
        // listener again.
        if (stepReceiver == null) {
            stepReceiver = new StepReceiver();
            BroadcastUtils.register(context, stepReceiver, new IntentFilter(ActionUtil.getBroadcastAction(context)));
        }
        HomeReceiver.register(context, homeListener);
    }

    private class StepReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing or null step matches no branch and is ignored.
            STEP step = (STEP) intent.getSerializableExtra("step");
            if (step == STEP.STEP_FILTER_SERVER_SUCCESS) {
                if (isViewAttached()) {
                    ((HomeFragment) getView()).showStatus(context.getString(R.string.vpn_opt_recommended_subscribe));
                }
            } else if (step == STEP.STEP_PING_SERVER_SUCCESS_IPSEC || step == STEP.STEP_PING_SERVER_SUCCESS) {
                // The agent's server is cached before the view refreshes, so the view reads the
                // new value.
                AppCache.setCachedServer(VpnAgent.N0(context).Q0(null));
                if (isViewAttached()) {
                    ((HomeFragment) getView()).refreshServerStatus();
                }
                if (pendingAutoConnect) {
                    // Exceptions are swallowed, but the flag below is still cleared, so the
                    // connect is tried at most once per request.
                    try {
                        VpnAgent vpnAgent = VpnAgent.N0(context);
                        if (vpnAgent.a1()) {
                            AppCache.setCachedServer(null);
                            vpnAgent.B0(null);
                        } else {
                            vpnAgent.B0(AppCache.getCachedServer());
                        }
                    } catch (Exception ignored) {
                    }

                    pendingAutoConnect = false;
                }
            } else if (step == STEP.STEP_REFRESH_USER_INFO) {
                if (isViewAttached()) {
                    ((HomeFragment) getView()).refreshUserInfo();
                }
            } else if (step == STEP.STEP_PING_SERVER_ERROR
                    || step == STEP.STEP_PING_SERVER_ERROR_IPSEC
                    || step == STEP.STEP_GET_SERVER_FAILED) {
                if (isViewAttached()) {
                    ((HomeFragment) getView()).refreshServerStatus();
                }
            } else if (step == STEP.STEP_GET_SERVER_FROM_API) {
                ApiStatus apiStatus = ProxyPrefs.getApiStatus(MainPresenter.this.context);
                // Disconnects when the current status is BANNED for a non-premium user, or when
                // the last status was BANNED whatever the premium state.
                if ((apiStatus == ApiStatus.BANNED && !UserState.isPremium())
                        || ProxyPrefs.getLastApiStatus(MainPresenter.this.context) == ApiStatus.BANNED) {
                    if (VpnAgent.N0(context).c1()) {
                        VpnAgent.N0(context).G0();
                    }
                }
            }
        }
    }

    public void connectVpn() {
        // One listener is built and reused; x0 receives it on every connectVpn call.
        if (serverListener == null) {
            serverListener = new VpnStateListener() {

                @Override
                public void onConnecting() {
                }

                @Override
                public void onConnected(VpnServer server) {
                    if (isViewAttached()) {
                        ((HomeFragment) getView()).updateServerHost(server == null ? "" : server.host);
                    }
                }

                @Override
                public void onDisconnected() {

                }

                @Override
                public void onServerUpdated(VpnServer server) {
                    // Resetting the count makes the next getServerPing round count as the first
                    // again.
                    AppCache.setCachedServer(server);
                    if (isViewAttached()) {
                        ((HomeFragment) getView()).onDisconnected();
                    }
                    autoConnectCount = 0;
                }

                @Override
                public void onServerSelected(VpnServer server) {
                    AppCache.setCachedServer(server);

                    if (isViewAttached()) {
                        ((HomeFragment) getView()).onConnectSuccess();
                    }

                    // Read, add one, write back; for example a stored 4 becomes 5.
                    long vpnConnectCount = AppPrefStore.getConnectedCount(context) + 1;
                    AppPrefStore.setConnectedCount(context, vpnConnectCount);

                    if (server != null) {
                        AppCache.setCachedServer(server);
                    }

                    AppPrefStore.incrementDayShowCount(context, "connected_count");
                    AppVisibilityTracker.getInstance().setPageIndex(0);
                    AppCache.setLastUpdateCheckTime(System.currentTimeMillis());
                    AppCache.updateCheckEnabled = false;
                }

                @Override
                public void onError(int error, String msg) {
                    if (!isViewAttached()) {
                        return;
                    }
                    ((HomeFragment) getView()).hideLoading();

                    // Error code 2 shows the long server-limit toast; every other code shows the
                    // short change-server toast.
                    if (error == 2) {
                        ToastUtils.showLongToastResId(((HomeFragment) getView()).getContext(), R.string.vpn_error_server_count_limit);
                    } else
                        ToastUtils.showShortToastResId(((HomeFragment) getView()).getContext(), R.string.vpn_error_change_server);
                }

                @Override
                public boolean shouldRetry(int error, String msg) {
                    if (isViewAttached()) {
                        ((HomeFragment) getView()).showConnectError();
                    }
                    return true;
                }

                @Override
                public boolean isServerValid(VpnServer server) {
                    AppCache.setCachedServer(server);
                    if (isViewAttached()) {
                        ((HomeFragment) getView()).showConnectError();
                    }
                    return true;
                }

                @Override
                public void onStartIntent(Intent intent) {
                    if (isViewAttached()) {
                        ((HomeFragment) getView()).startVpnAuth(intent);
                    }
                    VpnAgent.N0(context).B1("vpn_4_vpn_auth_show");
                }

                @Override
                public void onStateChanged(int state) {
                }

                // Returns 0, 1000 or 3000. It returns 0 for premium users, a null server, rate
                // guide off, under 1000 ms left, no connected ads, or an ad already usable for the
                // host.
                @Override
                public long getServerPing(VpnServer server) {
                    if (UserState.isPremium()) {
                        return 0;
                    }

                    if (server != null) {
                        if (!RemoteConfigUtils.shouldShowRateGuide(context)) {
                            return 0;
                        }

                        // Example: showDelay 5000 with the last ad shown 1500 ms ago gives
                        // timeLeft 3500.
                        long showDelay = ((HomeFragment) getView()).getAdShowDelay();
                        long now = System.currentTimeMillis();
                        long timeSpend = now - ((HomeFragment) getView()).getLastAdShowTime();
                        long timeLeft = showDelay - timeSpend;
                        if (timeLeft < 1000) {
                            return 0;
                        }

                        // Ads are matched by host or by flag, depending on AppUtils.shouldUseHost.
                        String host = AppUtils.shouldUseHost() ? server.host : server.flag;

                        List<BaseAd> ads = e_2.i("connected");
                        if (ads == null) {
                            return 0;
                        }
                        boolean includePreConnectAd = false;
                        boolean isGroupAdLoading = false;

                        for (BaseAd _ad : ads) {

                            // First round only: marks that a pre-connected ad exists but is not
                            // yet usable for this host.
                            if (autoConnectCount == 0 && !_ad.isAvailableFor(host) && e_2.j(_ad, "vpn_pre_connected")) {
                                includePreConnectAd = true;
                            }

                            // An ad for this host is already available
                            if (_ad.isAvailableFor(host) && (!includePreConnectAd || e_2.j(_ad, "vpn_pre_connected"))) {
                                return 0;
                            }

                            // Any loading ad marks the group as loading. The first loading
                            // pre-connected ad also sets includePreConnectAd.
                            if (_ad.isLoading()) {
                                isGroupAdLoading = true;
                                if (!includePreConnectAd) {
                                    includePreConnectAd = e_2.j(_ad, "vpn_pre_connected");
                                }
                            }
                        }

                        // On the first round, when e_2.k accepts the placement, a pre-connected ad
                        // is requested for the host. Later rounds wait only while some ad is
                        // loading.
                        if (autoConnectCount == 0 && e_2.k("vpn_pre_connected")) {
                            new e_2.b_2(((HomeFragment) getView()).getContext())
                                    .o(host)
                                    .n("vpn_pre_connected")
                                    .j()
                                    .l();
                        } else if (!isGroupAdLoading) {
                            return 0;
                        }

                        autoConnectCount++;
                        // Example: first round with timeLeft 3500 gives 3000. timeLeft 2500, or
                        // any later round, gives 1000.
                        return timeLeft > 3000 && autoConnectCount == 1 ? 3000 : 1000;
                    }
                    return 0;
                }
            };
        }
        VpnAgent.N0(context).x0(serverListener);
    }

}
