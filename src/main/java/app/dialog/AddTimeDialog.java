/*
 * Shows a full-width dialog that counts the added connection time up from zero to its hours and
 * minutes. Closing it dismisses the dialog, shows an ad for the "addconnecttime" placement and
 * logs a close event. The owner activity is set in the constructor only when the context is an
 * Activity. showAd casts that owner to FragmentActivity, so the dialog must be built from a
 * FragmentActivity. Callers fill the numbers with animateTime, and the close button drives
 * everything after that.
 */
package app.dialog;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.FragmentActivity;

import co.mellevel.lib.ad.AdShow;

import free.vpn.unblock.proxy.freenetvpn.R;
import free.vpn.unblock.proxy.freenetvpn.activity.FullNativeAdActivity;

import app.common.MiscUtils;

import ad.unity.AdMarker;

import ads.core.BaseAd;

import nativead.BaseNativeAd;

import app.support.ExitAdHelper;

import analytics.Analytics;

import java.util.concurrent.TimeUnit;

public class AddTimeDialog extends AppCompatDialog implements View.OnClickListener {

    /**
     * The construction context, used to read strings and passed to ExitAdHelper and Analytics.
     */
    private Context context;

    private TextView titleView;
    private TextView hoursView;
    private TextView minutesView;
    private TextView hoursUnitView;
    private TextView minutesUnitView;
    private TextView closeButton;

    public AddTimeDialog(@NonNull Context context) {
        this(context, R.style.FullScreenDialog);
    }

    public AddTimeDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
        // Only an Activity context gets an owner, and both showAd and onClick read it back through
        // getOwnerActivity.
        if (context instanceof Activity) {
            setOwnerActivity((Activity) context);
        }
        setContentView(R.layout.dialog_add_time);
        Window window = getWindow();
        if (window != null) {
            // Width spans the screen while height follows the content; this is applied after
            // setContentView has attached the layout.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        titleView = findViewById(R.id.text_content);
        hoursView = findViewById(R.id.text_hours);
        minutesView = findViewById(R.id.text_minutes);
        hoursUnitView = findViewById(R.id.text_hours_unit);
        minutesUnitView = findViewById(R.id.text_minutes_unit);
        closeButton = findViewById(R.id.button_close);
        // Only the close button has a listener; the other views are filled in by animateTime.
        closeButton.setOnClickListener(this);
    }

    /**
     * Splits whole seconds into hours and the leftover minutes, drops any remaining seconds, and
     * counts both fields up from 0 over 2.5 seconds. Example: 5430 s gives hours 1, then 5430 -
     * 3600 = 1830 s gives minutes 30, so the hours label keeps its layout text while the minutes
     * label switches to the plural string.
     */
    public void animateTime(long seconds) {
        long hours = TimeUnit.SECONDS.toHours(seconds);
        long minutes = TimeUnit.SECONDS.toMinutes(seconds - (3600 * hours));

        // The long is cast to int for the animator; both animators run side by side and stop after
        // a single pass.
        ValueAnimator hoursAnimator = ValueAnimator.ofInt(0, (int) hours);
        hoursAnimator.setDuration(2500);
        hoursAnimator.setInterpolator(new LinearInterpolator());
        hoursAnimator.setRepeatCount(0);
        hoursAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(@NonNull ValueAnimator animation) {
                hoursView.setText(animation.getAnimatedValue().toString());
            }
        });
        hoursAnimator.start();

        ValueAnimator minutesAnimator = ValueAnimator.ofInt(0, (int) minutes);
        minutesAnimator.setDuration(2500);
        minutesAnimator.setInterpolator(new LinearInterpolator());
        minutesAnimator.setRepeatCount(0);
        minutesAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(@NonNull ValueAnimator animation) {
                minutesView.setText(animation.getAnimatedValue().toString());
            }
        });
        minutesAnimator.start();

        // The plural unit text is set only for values above 1; for 0 or 1 the label keeps whatever
        // text the layout holds.
        if (hours > 1) {
            hoursUnitView.setText(context.getText(R.string.hours_s));
        }

        if (minutes > 1) {
            minutesUnitView.setText(context.getText(R.string.minutes_s));
        }
    }

    public void showAd(Activity context) {
        // The ad is built from the owner activity, which must be a FragmentActivity, and is tagged
        // with the current server flag.
        BaseAd ad = new AdShow.Builder((FragmentActivity) getOwnerActivity())
                .setPlacement("addconnecttime")
                .setServerFlag(MiscUtils.getCurrentServerFlag())
                .build().getAd();

        // Anything but a plain BaseNativeAd, including one that is also an AdMarker, goes through
        // ExitAdHelper. Only a plain BaseNativeAd opens FullNativeAdActivity, with request code 1000.
        if (!(ad instanceof BaseNativeAd) || ad instanceof AdMarker) {
            ExitAdHelper.showExitAd(this.context, ad);
        } else {
            Intent intent = new Intent(context, FullNativeAdActivity.class);
            intent.putExtra("placement", "addconnecttime");
            // Started for a result, so the owner activity receives the outcome under request code
            // 1000.
            context.startActivityForResult(intent, 1000);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.button_close) {
            // Dismissed before the ad is shown, so the dialog is gone when the ad or its activity
            // appears.
            dismiss();
            showAd(getOwnerActivity());

            Analytics.logEvent(context, "user_addtime_close");
        }
    }
}
