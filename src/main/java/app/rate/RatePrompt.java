package app.rate;

import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONObject;

import app.common.MiscUtils;
import app.common.RemoteConfigUtils;
import app.remoteconfig.RemoteConfigManager;
import app.util.DeviceUtils;
import app.util.JsonUtil;
import co.mellevel.lib.rate.util.PrefUtil;
import rateconfig.RateConfig;

/**
 * Shows the rate dialog when the rate guide is due (RemoteConfigUtils.shouldShowRateGuide) and the
 * user has not rated yet (a star count stays stored unless ACDataActivity saw a quick return from
 * the store). Its settings come from rate_config: the device country's entry, else "general".
 * A rating at or below the threshold leads to the feedback screen.
 */
public final class RatePrompt {
    private static final String TAG_DIALOG = "rate_dialog";

    private RatePrompt() {
    }

    public static boolean showIfDue(final FragmentActivity activity, String source) {
        if (activity == null || activity.isFinishing()
                || !RemoteConfigUtils.shouldShowRateGuide(activity)
                || PrefUtil.getInt(activity, "click_star_num") > 0
                || activity.getSupportFragmentManager().findFragmentByTag(TAG_DIALOG) != null) {
            return false;
        }
        PrefUtil.applyInt(activity, "rate_try_show_times", PrefUtil.getInt(activity, "rate_try_show_times") + 1);

        RateDialogFragment dialog = new RateDialogFragment();
        dialog.applyConfig(loadConfig(activity));
        dialog.setSource(source);
        dialog.setListener(new RateListener() {
            @Override
            public void onCloseClicked() {
            }

            @Override
            public void onFeedbackClicked() {
                MiscUtils.sendUserFeedback(activity, "rate");
            }

            @Override
            public void onRateClicked() {
            }

            @Override
            public void onCancelClicked() {
            }

            @Override
            public void onStarClicked(int stars) {
            }

            @Override
            public void onDismiss() {
            }
        });
        dialog.show(activity.getSupportFragmentManager(), TAG_DIALOG);
        return true;
    }

    private static RateConfig loadConfig(FragmentActivity activity) {
        JSONObject rateConfig = RemoteConfigManager.getInstance().getOnlineJson("rate_config");
        if (rateConfig == null) {
            return null;
        }
        JSONObject entry = null;
        String country = DeviceUtils.getCountry(activity);
        if (!TextUtils.isEmpty(country)) {
            entry = rateConfig.optJSONObject(country);
        }
        if (entry == null) {
            entry = rateConfig.optJSONObject("general");
        }
        return entry == null ? null : JsonUtil.fromJson(entry.toString(), RateConfig.class);
    }
}
