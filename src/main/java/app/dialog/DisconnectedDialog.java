/*
 * Asks in a full-width dialog whether to end the VPN connection. Confirming while the VPN agent
 * reports a connection fetches an ad for the "disconnected" placement, shows it, and then
 * disconnects. Either button closes the dialog. The owner activity is set only for an Activity
 * context, and it is cast to FragmentActivity when the ad is built.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.FragmentActivity;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.ad.AdShow;

import free.vpn.unblock.proxy.freenetvpn.R;
import free.vpn.unblock.proxy.freenetvpn.activity.FullNativeAdActivity;

import app.common.MiscUtils;

import ad.unity.AdMarker;

import ads.core.BaseAd;

import nativead.BaseNativeAd;

import app.support.ExitAdHelper;

public class DisconnectedDialog extends AppCompatDialog implements View.OnClickListener {

    private Context context;

    private TextView connectButton;
    private TextView closeButton;

    public DisconnectedDialog(@NonNull Context context) {
        this(context, R.style.FullScreenDialog);
    }

    public DisconnectedDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
        if (context instanceof Activity) {
            setOwnerActivity((Activity) context);
        }
        setContentView(R.layout.dialog_disconnected);
        Window window = getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        // The button with id button_connect is the one that triggers disconnection; button_cancel
        // only closes the dialog.
        connectButton = findViewById(R.id.button_connect);
        connectButton.setOnClickListener(this);
        closeButton = findViewById(R.id.button_cancel);
        closeButton.setOnClickListener(this);
    }

    /**
     * Anything but a plain BaseNativeAd, including an AdMarker, goes to ExitAdHelper. A plain
     * BaseNativeAd opens FullNativeAdActivity with request code 1000.
     */
    private void showAd(Activity context, BaseAd ad) {
        if (!(ad instanceof BaseNativeAd) || ad instanceof AdMarker) {
            ExitAdHelper.showExitAd(this.context, ad);
        } else {
            Intent intent = new Intent(context, FullNativeAdActivity.class);
            intent.putExtra("placement", "disconnected");
            // Request code 1000 routes the ad result back to the owner activity's
            // onActivityResult.
            context.startActivityForResult(intent, 1000);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.button_connect){
            // When no connection is up, the confirm button just closes the dialog, with no ad and
            // no disconnect call.
            if (VpnAgent.getInstance(context).isConnected()) {
                BaseAd ad = new AdShow.Builder((FragmentActivity) getOwnerActivity())
                        .setPlacement("disconnected")
                        .setServerFlag(MiscUtils.getCurrentServerFlag())
                        .build().getAd();
                // The ad is fetched and shown before disconnect runs, so it is requested while the
                // connection is still up.
                showAd(getOwnerActivity(), ad);
                VpnAgent.getInstance(context).disconnect();
            }
            // Dismiss runs on both the connected and the not-connected path.
            dismiss();
        } else if (id == R.id.button_cancel) {
            dismiss();
        }
    }
}
