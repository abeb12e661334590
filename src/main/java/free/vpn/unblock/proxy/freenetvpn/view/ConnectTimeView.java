package free.vpn.unblock.proxy.freenetvpn.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import app.dialog.AddTimeDialog;
import app.dialog.DisconnectedDialog;
import app.dialog.TestServerDialog;
import app.fragment.HomeFragment;
import app.support.ConnectTimeConfig;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.ad.util.ConnectConfigBean;

import free.vpn.unblock.proxy.freenetvpn.R;

import java.util.Random;

/**
 * The free tier's connect-time limit (remote "connect_time_config.json", on only when it is
 * enabled there): the time left of a connection, counted down while connected; at zero the VPN is
 * disconnected. A disconnect tap asks for confirmation first (DisconnectedDialog). A tap on the
 * time adds some (AddTimeDialog); a long press tests the server (TestServerDialog).
 */
public class ConnectTimeView extends TextView implements View.OnClickListener, View.OnLongClickListener {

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
        setOnClickListener(this);
        setOnLongClickListener(this);
    }

    public void setConnected(boolean connected) {
        handler.removeCallbacks(tick);
        // The config may have come after the view was made (home's first start); a connection
        // that starts with no time left gets the config's time again.
        if (connected && (getVisibility() != VISIBLE || remainingSeconds <= 0)) {
            initTimer();
        }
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

    /** Adds add_normal_mintime to add_normal_maxtime minutes of the config and shows how many. */
    @Override
    public void onClick(View v) {
        ConnectConfigBean config = ConnectTimeConfig.getConfig();
        long seconds = 60L * (config.addNormalMinTime + new Random().nextInt(config.addNormalMaxTime - config.addNormalMinTime + 1));
        remainingSeconds += seconds;
        showTime();
        AddTimeDialog dialog = new AddTimeDialog(getContext());
        dialog.show();
        dialog.animateTime(seconds);
    }

    @Override
    public boolean onLongClick(View v) {
        new TestServerDialog(getContext()).showLoading();
        return true;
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
