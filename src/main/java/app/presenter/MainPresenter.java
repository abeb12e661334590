/*
 * Drives the home screen: it forwards VPN state changes and step broadcasts to the HomeFragment
 * view, keeps the server cached in AppCache in step with the VpnAgent, and shows interstitial and
 * exit ads to users who are not VIP. start attaches one reusable VpnStateListener to the agent and
 * registers a StepReceiver for the step action and a Home-key listener; destroy clears the view
 * and undoes those registrations. checkAutoConnect raises a flag that the StepReceiver consumes on
 * the next successful server ping to connect once. The attached MvpView is cast to HomeFragment
 * throughout, so it must be one.
 */
package app.presenter;

import app.rate.RatePrompt;
import app.common.AppCache;
import app.common.MiscUtils;
import app.common.RemoteConfigUtils;
import app.common.ToastUtils;
import app.lifecycle.AppVisibilityTracker;
import app.proxy.ActionUtil;
import app.proxy.AppUtils;
import app.proxy.ConfigLock;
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
import co.mellevel.lib.ad.AdManager;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.net.ApiStatus;
import co.mellevel.lib.net.STEP;

import app.contract.HomePresenter;
import app.fragment.HomeFragment;

import free.vpn.unblock.proxy.freenetvpn.R;
import free.vpn.unblock.proxy.freenetvpn.receiver.HomeReceiver;

import java.util.List;

public class MainPresenter extends BasePresenter implements HomePresenter {

    /**
     * Held strongly, unlike the view; used for the agent, preferences, receivers and string
     * lookups even after the view is gone.
     */
    protected final Context context;
    /**
     * Created in start and set back to null in destroy, so a start after destroy registers a fresh
     * receiver while repeated starts register only one.
     */
    private StepReceiver stepReceiver;
    private VpnStateListener serverListener;
    /**
     * Set by checkAutoConnect and cleared by StepReceiver after one connect attempt, so later ping
     * broadcasts do not connect again.
     */
    private boolean pendingAutoConnect;
    /**
     * Number of wait rounds getServerPing has granted for the current connection; 0 marks the
     * first round, and onServerUpdated resets it.
     */
    private int autoConnectCount = 0;

    public MainPresenter(Context context) {
        this.context = context;
    }

    /**
     * Does nothing without an activity; otherwise asks AdManager to show the placement's ad, keyed
     * to the flag of the current server.
     */
    private void showInterstitial(String placement) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        new AdManager.Builder(activity)
                .setAction(placement)
                .setCountry(MiscUtils.getCurrentServerFlag())
                .build()
                .show();
    }

    /**
     * Null when no view is set or its referent was collected; the view must be a HomeFragment,
     * whose own activity may still be null when it is detached.
     */
    private FragmentActivity getActivity() {
        if (getView() != null) {
            return ((HomeFragment) getView()).getActivity();
        }
        return null;
    }

    public void onForegroundCheck() {
        VpnAgent vpnAgent = VpnAgent.getInstance(context);
        // All three conditions must hold: the agent is connected, the return ad is enabled, and
        // the user is not VIP.
        if (vpnAgent.isConnected() && AppVisibilityTracker.getInstance().isReturnAdEnabled()
                && !UserState.isVip()) {
            showInterstitial("back_to_foreground_connected");
        }
    }

    @Override
    public boolean handleBackPressed() {
        // The fully qualified name selects app.common.AppUtils, since the simple name AppUtils is
        // bound to the imported app.proxy.AppUtils.
        if (app.common.AppUtils.isUserBanned(context)) {
            if (isViewAttached()) {
                ((HomeFragment) getView()).showConnectErrorDialog();
            }
            // True tells the caller the Back press was consumed; with no view attached the dialog
            // is skipped but the press is still consumed.
            return true;
        }
        return false;
    }

    @Override
    public boolean onExit() {
        // Returns false without building an ad when ExitAdHelper reports no exit ad is due; it
        // also returns false for VIP users, a missing view or activity, or no ad.
        if (!ExitAdHelper.shouldShowExitAd())
            return false;

        if (!UserState.isVip()
                && isViewAttached()
                && ((HomeFragment) getView()).getActivity() != null) {
            AdShow.Builder adsRequest = new AdShow.Builder(((HomeFragment) getView()).getActivity())
                    .setPlacement("app_exit")
                    .setServerFlag(MiscUtils.getCurrentServerFlag());
            // The builder yields the ad itself rather than showing it; the view's showExitAd
            // decides the final result, which is returned as is.
            final BaseAd ad = adsRequest.build().getAd();
            if (ad == null) {
                return false;
            }
            // On close the listener shows a progress dialog, requests the background interstitial,
            // then removes itself from the ad so a later close of the same ad runs nothing here.
            ad.setListener(new AdCallback() {
                @Override
                public void onAdShown() {
                    super.onAdShown();
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();

                    if (isViewAttached()) {
                        ((HomeFragment) getView()).showProgressDialog();
                    }
                    onGoToBackground();
                    ad.setListener(null);
                }
            });
            if (isViewAttached()) {
                return ((HomeFragment) getView()).showExitAd(ad);
            }
        }
        return false;
    }

    public void onGoToBackground() {
        if (!UserState.isVip()) {
            showInterstitial("go_to_background");
        }
    }

    /**
     * The return ad is enabled before the background interstitial is requested, and activities are
     * finished only after that request.
     */
    private void onHomeKey() {
        if (!AppVisibilityTracker.getInstance().isReturnAdEnabled()) {
            AppVisibilityTracker.getInstance().setReturnAdEnabled(true);
        }
        onGoToBackground();
        AppVisibilityTracker.getInstance().finishAllActivities();
    }

    @Override
    public void destroy() {
        // Runs first so the view is released; listener callbacks arriving during teardown then
        // skip the view through isViewAttached.
        super.destroy();
        BroadcastUtils.unregister(context, stepReceiver);
        stepReceiver = null;
        // homeListener is a field built with the presenter, so the instance unregistered here is
        // the same one start registered.
        HomeReceiver.unregister(context, homeListener);
        VpnAgent.getInstance(context).removeStateListener(serverListener);
        serverListener = null;
    }

    @Override
    public void onResume() {
    }

    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    /**
     * Home opened on a live connection: the agent's server becomes the cached one, as after a
     * connect, and the screen shows it.
     */
    @Override
    public void onAlreadyConnected() {
        AppCache.setCachedServer(VpnAgent.getInstance(context).getCurrentServer());
        if (isViewAttached()) {
            ((HomeFragment) getView()).refreshServerStatus();
        }
    }

    /**
     * A banned user may not connect: the blocked-user dialog is shown instead, as on Back.
     */
    @Override
    public boolean interceptConnect() {
        return handleBackPressed();
    }

    /**
     * Connects on the next successful ping of the server list (see StepReceiver), unless already
     * connected.
     */
    @Override
    public void checkAutoConnect() {
        // Evaluated once at the call: if the agent is connected now, the flag is false and no
        // connect follows the next ping.
        pendingAutoConnect = !VpnAgent.getInstance(context).isConnected();
    }

    private HomeReceiver.HomeListener homeListener = new HomeReceiver.HomeListener() {
        @Override
        public void onReceive() {
            onHomeKey();
        }
    };

    @Override
    public void start() {
        super.start();
        // Called on each start; connectVpn reuses the listener built on its first call.
        connectVpn();

        // The guard keeps repeated starts from registering a second step receiver.
        if (stepReceiver == null) {
            stepReceiver = new StepReceiver();
            BroadcastUtils.register(context, stepReceiver, new IntentFilter(ActionUtil.getStepAction(context)));
        }
        HomeReceiver.register(context, homeListener);
    }

    private class StepReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Steps other than those tested below, or a missing extra, fall through every branch
            // and change nothing.
            STEP step = (STEP) intent.getSerializableExtra("step");
            if (step == STEP.STEP_FILTER_SERVER_SUCCESS) {
                if (isViewAttached()) {
                    ((HomeFragment) getView()).showStatus(context.getString(R.string.vpn_opt_recommended_subscribe));
                }
            } else if (step == STEP.STEP_PING_SERVER_SUCCESS_IPSEC || step == STEP.STEP_PING_SERVER_SUCCESS) {
                // getBestServer(null) is cached before the refresh so the screen shows the newly
                // pinged best server, and the non-auto connect below uses it.
                AppCache.setCachedServer(VpnAgent.getInstance(context).getBestServer(null));
                if (isViewAttached()) {
                    ((HomeFragment) getView()).refreshServerStatus();
                }
                if (pendingAutoConnect) {
                    try {
                        VpnAgent vpnAgent = VpnAgent.getInstance(context);
                        // With auto-select, the cached server is cleared and connect(null) is
                        // used; otherwise connect receives the best server cached just above.
                        if (vpnAgent.isAutoSelect()) {
                            AppCache.setCachedServer(null);
                            vpnAgent.connect(null);
                        } else {
                            vpnAgent.connect(AppCache.getCachedServer());
                        }
                    } catch (Exception ignored) {
                    }

                    // Cleared after the attempt whether connect succeeded or threw, since
                    // exceptions from it are caught and dropped.
                    pendingAutoConnect = false;
                }
            } else if (step == STEP.STEP_REFRESH_USER_INFO) {
                if (isViewAttached()) {
                    ((HomeFragment) getView()).checkVipState();
                }
            } else if (step == STEP.STEP_PING_SERVER_ERROR
                    || step == STEP.STEP_PING_SERVER_ERROR_IPSEC
                    || step == STEP.STEP_GET_SERVER_FAILED) {
                if (isViewAttached()) {
                    ((HomeFragment) getView()).refreshServerStatus();
                }
            } else if (step == STEP.STEP_GET_SERVER_FROM_API) {
                // The receiver's context parameter shadows the presenter field, so
                // MainPresenter.this.context names the presenter's context explicitly.
                ApiStatus apiStatus = ConfigLock.getFreeStatus(MainPresenter.this.context);
                // Disconnects when the free servers' status is BANNED for a non-premium user, or when
                // the pro servers' status is BANNED whatever the premium state.
                if ((apiStatus == ApiStatus.BANNED && !UserState.isVip())
                        || ConfigLock.getProStatus(MainPresenter.this.context) == ApiStatus.BANNED) {
                    // Disconnect is called only when the agent reports a live connection.
                    if (VpnAgent.getInstance(context).isConnected()) {
                        VpnAgent.getInstance(context).disconnect();
                    }
                }
            }
        }
    }

    /**
     * Registers the listener with the agent; destroy removes and nulls it, so the next call after
     * destroy builds a new one.
     */
    public void connectVpn() {
        // One listener is built and reused; addStateListener receives it on every connectVpn call.
        if (serverListener == null) {
            serverListener = new VpnStateListener() {

                @Override
                public void onConnecting() {
                    if (isViewAttached()) {
                        ((HomeFragment) getView()).onVpnConnecting();
                    }
                }

                // The server argument is not used; the view rereads its status.
                @Override
                public void onConnected(VpnServer server) {
                    if (isViewAttached()) {
                        ((HomeFragment) getView()).refreshServerStatus();
                    }
                }

                @Override
                public void onDisconnected() {

                }

                @Override
                public void onServerUpdated(VpnServer server) {
                    // A null server is still cached, and the view then receives an empty host.
                    AppCache.setCachedServer(server);
                    if (isViewAttached()) {
                        ((HomeFragment) getView()).onVpnDisconnected(server == null ? "" : server.host);
                    }
                    // Reset so the next connection's getServerPing starts again at its first
                    // round.
                    autoConnectCount = 0;
                }

                @Override
                public void onServerSelected(VpnServer server) {
                    AppCache.setCachedServer(server);

                    if (isViewAttached()) {
                        ((HomeFragment) getView()).onVpnConnected();
                    }

                    // Persisted total of connections, e.g. a stored 4 becomes 5.
                    long vpnConnectCount = AppPrefStore.getConnectedCount(context) + 1;
                    AppPrefStore.setConnectedCount(context, vpnConnectCount);

                    if (server != null) {
                        AppCache.setCachedServer(server);
                    }

                    // Counter under the key connected_count kept by AppPrefStore, separate from
                    // the total above.
                    AppPrefStore.incrementDayShowCount(context, "connected_count");
                    AppVisibilityTracker.getInstance().setPageIndex(0);
                    // Records this connection time as the last update check and turns update
                    // checks off.
                    AppCache.setLastUpdateCheckTime(System.currentTimeMillis());
                    AppCache.updateCheckEnabled = false;
                    // The rate prompt, once the configured number of connections is reached.
                    RatePrompt.showIfDue(getActivity(), "connected");
                }

                @Override
                public void onError(int error, String msg) {
                    // Without a view nothing happens, not even the toast, since the toast needs
                    // the view's context.
                    if (!isViewAttached()) {
                        return;
                    }
                    ((HomeFragment) getView()).showIdle();

                    // Error code 2 gets the long server-count-limit toast; every other code gets
                    // the short change-server toast.
                    if (error == 2) {
                        ToastUtils.showLongToastResId(((HomeFragment) getView()).getContext(), R.string.vpn_error_server_count_limit);
                    } else
                        ToastUtils.showShortToastResId(((HomeFragment) getView()).getContext(), R.string.vpn_error_change_server);
                }

                // Shows the error dialog and returns true for every error.
                @Override
                public boolean shouldRetry(int error, String msg) {
                    if (isViewAttached()) {
                        ((HomeFragment) getView()).showConnectErrorDialog();
                    }
                    return true;
                }

                // Caches the server, shows the error dialog and reports every server as valid by
                // returning true.
                @Override
                public boolean isServerValid(VpnServer server) {
                    AppCache.setCachedServer(server);
                    if (isViewAttached()) {
                        ((HomeFragment) getView()).showConnectErrorDialog();
                    }
                    return true;
                }

                @Override
                public void onStartIntent(Intent intent) {
                    if (isViewAttached()) {
                        ((HomeFragment) getView()).requestVpnPermission(intent);
                    }
                    // The event is logged whether or not a view received the permission intent.
                    VpnAgent.getInstance(context).logEvent("vpn_4_vpn_auth_show");
                }

                @Override
                public void onStateChanged(int state) {
                }

                // Returns a wait in the milliseconds used by timeLeft: 0 for no wait, otherwise
                // 3000 or 1000, while connected-placement ads are loading or a pre-connected ad
                // has just been requested.
                @Override
                public long getServerPing(VpnServer server) {
                    if (UserState.isVip()) {
                        return 0;
                    }

                    if (server != null) {
                        // No wait when RemoteConfigUtils.shouldShowRateGuide is false for this
                        // context.
                        if (!RemoteConfigUtils.shouldShowRateGuide(context)) {
                            return 0;
                        }

                        // Example: showDelay 5000 with the connect started 1500 ms ago gives
                        // timeLeft 3500.
                        long showDelay = ((HomeFragment) getView()).getAdShowDelay();
                        long now = System.currentTimeMillis();
                        long timeSpend = now - ((HomeFragment) getView()).getConnectStartTime();
                        long timeLeft = showDelay - timeSpend;
                        // Example: showDelay 5000 with 4200 ms spent leaves 800, so there is no
                        // wait.
                        if (timeLeft < 1000) {
                            return 0;
                        }

                        // The key matched against ads is the server's host or its flag, as
                        // app.proxy.AppUtils.shouldUseHost decides.
                        String host = AppUtils.shouldUseHost() ? server.host : server.flag;

                        List<BaseAd> ads = AdManager.getCachedAds("connected");
                        // A null cache ends the wait at once; an empty list skips the loop and
                        // reaches the placement check below.
                        if (ads == null) {
                            return 0;
                        }
                        boolean includePreConnectAd = false;
                        boolean isGroupAdLoading = false;

                        for (BaseAd _ad : ads) {

                            // Only on the first round: a cached pre-connected ad that cannot serve
                            // this host switches the search to pre-connected ads.
                            if (autoConnectCount == 0 && !_ad.isAvailableFor(host) && AdManager.isAdInPlacement(_ad, "vpn_pre_connected")) {
                                includePreConnectAd = true;
                            }

                            // An ad for this host is already available
                            if (_ad.isAvailableFor(host) && (!includePreConnectAd || AdManager.isAdInPlacement(_ad, "vpn_pre_connected"))) {
                                return 0;
                            }

                            // A loading ad keeps later rounds waiting, and a loading pre-connected
                            // ad also narrows the search as above.
                            if (_ad.isLoading()) {
                                isGroupAdLoading = true;
                                if (!includePreConnectAd) {
                                    includePreConnectAd = AdManager.isAdInPlacement(_ad, "vpn_pre_connected");
                                }
                            }
                        }

                        // On the first round, when AdManager.hasPlacement accepts the placement, a pre-connected ad
                        // is requested for the host. Later rounds wait only while some ad is
                        // loading.
                        if (autoConnectCount == 0 && AdManager.hasPlacement("vpn_pre_connected")) {
                            new AdManager.Builder(((HomeFragment) getView()).getContext())
                                    .setCountry(host)
                                    .setAction("vpn_pre_connected")
                                    .build()
                                    .show();
                        } else if (!isGroupAdLoading) {
                            return 0;
                        }

                        // Example: a first round with timeLeft 3500 makes the count 1 and returns
                        // 3000; the next round returns 1000, as does a first round with timeLeft
                        // 2500.
                        autoConnectCount++;
                        return timeLeft > 3000 && autoConnectCount == 1 ? 3000 : 1000;
                    }
                    return 0;
                }
            };
        }
        VpnAgent.getInstance(context).addStateListener(serverListener);
    }

}
