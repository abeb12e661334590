package free.vpn.unblock.proxy.freenetvpn.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.TextView;

import app.dialog.DisconnectedDialog;
import app.fragment.HomeFragment;
import app.support.ConnectTimeConfig;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.ad.util.ConnectConfigBean;

import free.vpn.unblock.proxy.freenetvpn.R;


/**
 * The free tier's connect-time limit (remote "connect_time_config.json", on only when it is
 * enabled there): the time left of a connection, counted down while connected; at zero the VPN is
 * disconnected. A disconnect tap asks for confirmation first (DisconnectedDialog).
 */
public class ConnectTimeView extends TextView {

    public static String TAG = "ConnectTimeView";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::onTick;
    private HomeFragment mainFragment;
    private long remainingSeconds;

    public ConnectTimeView(Context context) {
        super(context);
    }

    public ConnectTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMainFragment(HomeFragment mainFragment) {
        this.mainFragment = mainFragment;
    }

    /** The time of one connection is the config's limit_time, in minutes. */
    public void initTimer() {
        ConnectConfigBean config = ConnectTimeConfig.getConfig();
        remainingSeconds = config == null ? 0 : config.limitTime * 60L;
        setVisibility(VISIBLE);
        showTime();
    }

    public void setConnected(boolean connected) {
        handler.removeCallbacks(tick);
        if (connected && remainingSeconds > 0) {
            handler.postDelayed(tick, 1000);
        }
    }

    /** Confirming disconnects (after the "disconnected" ad); the count stops with the disconnect. */
    public void showDisconnectConfirm() {
        new DisconnectedDialog(getContext()).show();
    }

    /** Stops the count; the time left stays shown. */
    public void stopTimer(Boolean showAd) {
        handler.removeCallbacks(tick);
    }

    public void hideTimer() {
        handler.removeCallbacks(tick);
        setVisibility(GONE);
    }

    private void onTick() {
        remainingSeconds--;
        showTime();
        if (remainingSeconds <= 0) {
            VpnAgent.getInstance(getContext()).disconnect();
        } else {
            handler.postDelayed(tick, 1000);
        }
    }

    private void showTime() {
        long s = Math.max(remainingSeconds, 0);
        setText(getContext().getString(R.string.hhmmss_colon, s / 3600, s / 60 % 60, s % 60));
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(tick);
        super.onDetachedFromWindow();
    }
}
