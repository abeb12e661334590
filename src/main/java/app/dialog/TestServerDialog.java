/*
 * Tests the connection by timing a request to a URL taken from remote config, then shows the ping
 * result in a full-width dialog. showLoading opens a LoadingDialog and starts a LatencyTask on the
 * shared TaskExecutor. The task reports back through onLatency, which moves to the main thread,
 * fills in the result, closes the loading dialog and shows this one. Retry hides this dialog
 * behind the loading dialog only if showLoading has already created it, then runs the test again.
 * Close shows the "testserver" ad, dismisses the dialog and logs the choice.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.FragmentActivity;

import co.mellevel.lib.ad.AdShow;
import co.mellevel.lib.stat.executor.TaskExecutor;

import free.vpn.unblock.proxy.freenetvpn.R;
import free.vpn.unblock.proxy.freenetvpn.activity.FullNativeAdActivity;
import free.vpn.unblock.proxy.freenetvpn.view.ConnectTimeView;

import app.common.MiscUtils;

import ad.unity.AdMarker;

import ads.core.BaseAd;

import nativead.BaseNativeAd;

import app.support.ExitAdHelper;
import app.support.LatencyCallback;
import app.support.LatencyTask;

import app.util.Logger;

import app.remoteconfig.RemoteConfigManager;

import analytics.Analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs a latency test against the configured URL and shows the result. A LoadingDialog covers the wait,
 * and closing shows the "testserver" ad.
 */
public class TestServerDialog extends AppCompatDialog implements View.OnClickListener, LatencyCallback {

    private Context context;

    private TextView titleView;
    private TextView resultView;
    private TextView retryButton;
    private TextView closeButton;
    /**
     * Created lazily by showLoading and reused for later retries; it stays null until then.
     */
    private LoadingDialog loadingDialog;

    public TestServerDialog(@NonNull Context context) {
        this(context, R.style.FullScreenDialog);
    }

    public TestServerDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
        if (context instanceof Activity) {
            setOwnerActivity((Activity) context);
        }
        setContentView(R.layout.dialog_test);
        Window window = getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        titleView = findViewById(R.id.text_header);
        resultView = findViewById(R.id.text_content);
        retryButton = findViewById(R.id.button_retry);
        retryButton.setOnClickListener(this);
        closeButton = findViewById(R.id.button_test_close);
        closeButton.setOnClickListener(this);
    }

    /**
     * The address the test reaches, from the remote config ("connect_test_url"); none gives a
     * failed test.
     */
    private static String getTestUrl() {
        return RemoteConfigManager.getInstance().getOnlineString("connect_test_url");
    }

    /**
     * The task receives this dialog as its callback; errors from submitting it are printed and
     * dropped, and onLatency is then not called.
     */
    private void pingUrl(String url) {
        try {
            TaskExecutor.getInstance().execute(new LatencyTask(url, this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by LatencyTask running on TaskExecutor, so all view work is posted to the main
     * looper. A latency of -1 shows the error string, and any other value is formatted with
     * ping_ms; for example, 120 fills that string with 120.
     */
    @Override
    public void onLatency(final int latency) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                titleView.setText(context.getText(R.string.test_result_colon));
                resultView.setVisibility(View.VISIBLE);

                String result;
                if (latency == -1) {
                    resultView.setText(R.string.error_returned);
                    result = context.getString(R.string.error_returned);
                } else {
                    Logger.debug(ConnectTimeView.TAG, "test time:" + latency);
                    resultView.setText(String.format(context.getString(R.string.ping_ms), latency));
                    result = String.format(context.getString(R.string.ping_ms), latency);
                }

                // The loading dialog is closed only if it exists and is showing; exceptions from
                // its dismiss and from this dialog's show are ignored.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    try {
                        loadingDialog.dismiss();
                    } catch (Exception ignore) {
                    }
                }

                try {
                    // show() also brings this dialog back after a retry hid it, since hide keeps
                    // the dialog alive.
                    show();
                } catch (Exception ignore) {
                }

                Map<String, String> map = new HashMap<>();
                // The event is tagged page "retry" for every result, including the first test
                // started by showLoading.
                map.put("page", "retry");
                map.put("result", result);
                Analytics.logEvent(context, "user_addtime_testresult_click", map);
            }
        });

    }

    public void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(context);
            loadingDialog.setOnKeyListener(new Dialog.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Returning true for the back key keeps the loading dialog up until a result
                    // arrives; other keys pass through.
                    return keyCode == KeyEvent.KEYCODE_BACK;
                }
            });
        }
        loadingDialog.show();

        // The URL is read from remote config again on each test.
        pingUrl(getTestUrl());
    }

    public void showAd(Activity context) {
        BaseAd ad = new AdShow.Builder((FragmentActivity) getOwnerActivity())
                .setPlacement("testserver")
                .setServerFlag(MiscUtils.getCurrentServerFlag())
                .build().getAd();

        if (!(ad instanceof BaseNativeAd) || ad instanceof AdMarker) {
            ExitAdHelper.showExitAd(this.context, ad);
        } else {
            Intent intent = new Intent(context, FullNativeAdActivity.class);
            intent.putExtra("placement", "testserver");
            context.startActivityForResult(intent, 1000);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.button_retry) { // retry
            // This dialog is hidden behind the loading dialog only when one already exists;
            // otherwise the test still runs with this dialog left visible.
            if (loadingDialog != null) {
                loadingDialog.show();
                hide();
            }

            pingUrl(getTestUrl());

        } else if (id == R.id.button_test_close) { //close
            // The ad is requested from the owner activity before dismissing, so the owner must be
            // a FragmentActivity.
            showAd(getOwnerActivity());
            dismiss();
            Map<String, String> map = new HashMap<>();
            map.put("page", "close");
            map.put("result", "");
            // Close sends an empty result, unlike the retry-tagged events that onLatency sends.
            Analytics.logEvent(context, "user_addtime_testresult_click", map);
        }
    }
}
