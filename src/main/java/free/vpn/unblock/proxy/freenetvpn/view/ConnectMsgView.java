/*
 * Shows the connection state text, an optional status line and the cached server's flag and name
 * under the connect button. initView inflates the layout and must come first: updateState,
 * showStatus, refreshServer and onVipStarted each return without effect while their views are
 * still null. Each state update also rereads the server from AppCache, and a tap on the server row
 * asks the HomeFragment given through setMainView to open the server list.
 */
package free.vpn.unblock.proxy.freenetvpn.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.common.AppCache;
import app.common.MiscUtils;
import app.fragment.HomeFragment;

import co.mellevel.lib.model.VpnServer;

import free.vpn.unblock.proxy.freenetvpn.R;

/**
 * Under the connect button: the connection state in words, a status line, and the current server
 * (flag and name). A tap on the server opens the server list.
 */
public class ConnectMsgView extends LinearLayout implements View.OnClickListener {

    private HomeFragment mainView;
    private TextView stateText;
    private TextView statusText;
    private TextView vipText;
    private ImageView serverFlag;
    private TextView serverName;

    public ConnectMsgView(Context context) {
        super(context);
    }

    public ConnectMsgView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initView() {
        setOrientation(VERTICAL);
        LayoutInflater.from(getContext()).inflate(R.layout.view_connect_msg, this, true);
        stateText = findViewById(R.id.tv_connect_state);
        statusText = findViewById(R.id.tv_connect_msg);
        vipText = findViewById(R.id.tv_vip_state);
        serverFlag = findViewById(R.id.iv_server_flag);
        serverName = findViewById(R.id.tv_server_name);
        findViewById(R.id.layout_server).setOnClickListener(this);
        refreshServer();
    }

    public void setMainView(HomeFragment mainView) {
        this.mainView = mainView;
    }

    /**
     * Maps a state code to its text; any code outside the five listed falls back to the
     * not-connected text.
     */
    public void updateState(int state, boolean fromUser) {
        if (stateText == null) {
            return;
        }
        switch (state) {
            case 4:
                stateText.setText(R.string.state_connected);
                break;
            case 5:
                stateText.setText(R.string.state_connecting);
                break;
            case 6:
                stateText.setText(R.string.state_connect_failed);
                break;
            case 3:
                stateText.setText(R.string.state_disconnected);
                break;
            case 13:
                stateText.setText(R.string.state_first_connect);
                break;
            default:
                stateText.setText(R.string.state_not_connected);
                break;
        }
        // The status line survives only state 5; any other state hides it, so text from showStatus
        // is cleared by the next such update.
        if (state != 5) {
            statusText.setVisibility(GONE);
        }
        refreshServer();
    }

    /** A VIP user's screen: the VIP line shows. */
    public void onVipStarted() {
        if (vipText != null) {
            vipText.setVisibility(VISIBLE);
        }
    }

    public void showStatus(String text) {
        if (statusText == null) {
            return;
        }
        statusText.setText(text);
        // Empty or null text hides the line rather than leaving a blank row.
        statusText.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    /** The picked or last used server; none known means the fastest one is used. */
    public void refreshServer() {
        if (serverName == null) {
            return;
        }
        VpnServer server = AppCache.getCachedServer();
        // No cached server, or one without a flag code, shows the fastest-server label with the
        // default flag.
        if (server == null || TextUtils.isEmpty(server.flag)) {
            serverName.setText(R.string.select_fastest_server);
            serverFlag.setImageResource(R.drawable.default_flag);
            return;
        }
        // The name is the country, or the upper-cased flag code when that is blank, plus the area
        // up to its first "@#": country "Japan" with area "Tokyo@#2" gives "Japan - Tokyo".
        String name = TextUtils.isEmpty(server.country) ? server.flag.toUpperCase() : server.country;
        if (!TextUtils.isEmpty(server.area)) {
            name = name + " - " + server.area.split("@#")[0];
        }
        serverName.setText(name);
        Bitmap flag = MiscUtils.loadFlagBitmap(getContext(), server.flag);
        // No bitmap for that flag code falls back to the default flag.
        if (flag != null) {
            serverFlag.setImageBitmap(flag);
        } else {
            serverFlag.setImageResource(R.drawable.default_flag);
        }
    }

    @Override
    public void onClick(View v) {
        // Until setMainView is called the tap does nothing.
        if (mainView != null && v.getId() == R.id.layout_server) {
            mainView.openServers("home");
        }
    }
}
