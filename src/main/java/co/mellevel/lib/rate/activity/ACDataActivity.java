/*
 * Detects whether the user came back to this activity too quickly and, if so, clears the stored
 * star count. onCreate saves the start time in preferences and reads an optional limit. The first
 * onStart only marks the activity as created. A later onStart means the user has returned: it
 * compares the elapsed time with the limit, resets "click_star_num" when it is under the limit,
 * and finishes. Separately, onResume closes the activity one second after the first resume if it
 * is still in front, and a "finish_activity" extra closes it at any time.
 */
package co.mellevel.lib.rate.activity;

import co.mellevel.lib.rate.util.PrefUtil;

import co.mellevel.lib.rate.util.RateUtils;

import app.util.Logger;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

public class ACDataActivity extends AppCompatActivity {
    private static final String TAG = "ACDataActivity";
    private boolean isCreated = false;
    /**
     * Seconds within which a return counts as not rated; a nonzero "back_seconds_limit" extra
     * replaces the default.
     */
    private int backSecondsLimit = 20;
    private boolean isResumed = false;
    private boolean isPaused = false;
    private final Handler handler = new Handler();

    /**
     * Runs one second after the first resume; if no onPause arrived in between, the activity is
     * still in the foreground and is closed.
     */
    private void finishIfResumed() {
        Logger.info(TAG, "check isResumed: " + isResumed);
        Logger.info(TAG, "check isPaused: " + isPaused);
        if (isResumed && !isPaused)
            finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info(TAG, "onCreate: ");
        // Finishing here returns before the start time is written, so the previously stored
        // timestamp is kept.
        if (getIntent().getBooleanExtra("finish_activity", false)) {
            finish();
            return;
        }


        // This is the start of the away period, which onStart reads back when the user returns.
        PrefUtil.applyLong(this, "click_star_millis", System.currentTimeMillis());
        // A missing or zero extra keeps the default of 20 seconds.
        if (getIntent().getIntExtra("back_seconds_limit", 0) != 0) {
            backSecondsLimit = getIntent().getIntExtra("back_seconds_limit", 0);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.info(TAG, "onNewIntent: ");
        if (intent.getBooleanExtra("finish_activity", false)) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.info(TAG, "onPause: ");
        isPaused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.info(TAG, "onResume isResumed: " + isResumed);

        // A second resume means the user came back, so the activity closes instead of scheduling
        // another check.
        if (isResumed) {
            finish();
        } else {
            isResumed = true;
            isPaused = false;
            handler.postDelayed(this::finishIfResumed, 1000);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.info(TAG, "onStart isCreated: " + isCreated);
        // Only starts after the first one reach this branch, that is, after the activity was
        // stopped and shown again.
        if (isCreated) {
            long clickStarMillis = PrefUtil.getLong(this, "click_star_millis");
            long nowMillis = System.currentTimeMillis();
            // Example with the default 20: a return after 12000 ms is under 20000, so the star
            // count is set to 0; a return after 25000 ms keeps it.
            if (nowMillis - clickStarMillis < backSecondsLimit * 1000) {
                RateUtils.log("评星操作时长不超过" + backSecondsLimit + "秒，视为未评星");
                Logger.info(TAG, "评星操作时长不超过" + backSecondsLimit + "秒，视为未评星");
                PrefUtil.applyInt(this, "click_star_num", 0);
            }

            finish();
        }
        isCreated = true;
    }

}
