/*
 * The screen side of the home contract: through these calls the presenter starts and stops the
 * VPN, asks for the VPN permission, shows dialogs and the exit ad, and updates the status.
 */
package app.contract;

import android.content.Intent;

import ads.core.BaseAd;

import app.mvp.MvpView;

/**
 * What the home presenter asks of its screen.
 */
public interface HomeView extends MvpView {

    /** The blocked-user dialog. */
    void showConnectErrorDialog();

    void connectVpn();

    void requestVpnPermission(Intent intent);

    /**
     * Returns true when the ad was shown, the answer that HomePresenter.onExit reports.
     */
    boolean showExitAd(BaseAd ad);

    void stopVpn(boolean isSuccess);

    void showIdle();

    void openServers(String source);

    long getConnectStartTime();

    void showProgressDialog();

    void onVpnConnecting();

    void onVpnConnected();

    void onVpnDisconnected(String source);

    void checkVipState();

    void showStatus(String text);

    void refreshServerStatus();
}
