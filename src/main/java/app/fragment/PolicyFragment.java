/*
 * Shows the notification prompt and sends the user to the main screen whichever button is pressed.
 * Allow records both policy flags and opens the system notification settings when notifications
 * are off; close and no skip both steps. Each choice is logged as app_push_click with its result.
 * Back presses are ignored, so a button must be used to leave.
 */
package app.fragment;

import analytics.Analytics;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.common.AppUtils;

import app.support.AppPrefStore;

import free.vpn.unblock.proxy.freenetvpn.R;
import free.vpn.unblock.proxy.freenetvpn.activity.MainActivity;

import java.util.HashMap;
import java.util.Map;

public class PolicyFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Stores the context through attachAppContext, so appContext is ready for the analytics calls.
     */
    public static PolicyFragment newInstance(Context context) {
        PolicyFragment fragment = new PolicyFragment();
        fragment.attachAppContext(context);
        return fragment;
    }

    private AlertDialog dialog;

    @Override
    public int getLayoutId() {
        return R.layout.activity_push_ready;
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.btn_allow).setOnClickListener(this);
        view.findViewById(R.id.iv_no).setOnClickListener(this);
        view.findViewById(R.id.iv_close).setOnClickListener(this);

        Analytics.logEvent(appContext, "app_push_show");
    }

    /**
     * Requires a MainActivity host, which is asked to show the named fragment. The dialog is
     * dismissed only if one was set.
     */
    private void navigateTo(String target) {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).showFragment(target);
        }

        if (dialog != null) {
            dialog.dismiss();
        }
    }

    // always skip splash ad

    private boolean shouldShowSplashAd() {
        return false;
    }

    @Override
    public void onClick(View v) {
        // HomeFragment's first-launch check reads key_policy_agreed to decide whether to move to
        // state 13.
        if (v.getId() == R.id.btn_allow) {
            AppPrefStore.putBoolean(getContext(), "key_policy_agreed", true);
            AppPrefStore.putBoolean(getContext(), "key_agreed_policy", true);

            if (!AppUtils.areNotificationsEnabled(appContext)) {
                AppUtils.openAppNotificationSettings(getActivity());
            }

            if (shouldShowSplashAd()) {
                navigateTo("splash_ad");
            } else {
                navigateTo("main");
            }

            Map<String, String> map = new HashMap<>();
            map.put("result", "allow");
            Analytics.logEvent(appContext, "app_push_click", map);
        } else if (v.getId() == R.id.iv_close || v.getId() == R.id.iv_no) {
            if (shouldShowSplashAd()) {
                navigateTo("splash_ad");
            } else {
                navigateTo("main");
            }

            Map<String, String> map = new HashMap<>();
            // The logged result tells a close from a no.
            map.put("result", v.getId() == R.id.iv_close ? "close" : "no");
            Analytics.logEvent(appContext, "app_push_click", map);
        }
    }
}
