/*
 * Shows a dialog where the user enters an emailed verification code, sends and checks that code
 * through SessionManager, and runs a resend countdown. Both network calls report back through one
 * shared SignInCallback, which only records the error and posts a message; CountDownHandler then
 * does the matching UI work on the handler's thread. The countdown is a self-reposting Runnable
 * that posts a tick message each second until countDown reaches zero. onStop stores the remaining
 * seconds and a timestamp in AppPrefStore, and onCreate reads them back through restoreCountDown
 * to resume the timer or send a fresh code.
 */
package app.dialog;

import app.util.Logger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.account.AccountStore;
import app.account.SessionManager;
import app.account.ThirdAccount;
import app.common.ActionThrottler;
import app.common.MiscUtils;
import app.common.ToastUtils;
import app.support.AppPrefStore;
import oauth.callback.SignInCallback;
import oauth.callback.SignInCallbackAdapter;

import co.mellevel.lib.account.oauth.core.OauthException;

import free.vpn.unblock.proxy.freenetvpn.R;
import free.vpn.unblock.proxy.freenetvpn.activity.BaseActivity;
import free.vpn.unblock.proxy.freenetvpn.view.VerCodeInputView;

import java.lang.ref.WeakReference;
import java.util.Arrays;

public class VerifyCodeDialog extends androidx.appcompat.app.AppCompatDialog implements View.OnClickListener {
    protected final String tag = "TAG_" + getClass().getSimpleName();

    private TextView submitView;
    private TextView resendView;
    private VerCodeInputView codeInput;
    private TextView errorView;
    private Space errorSpace;
    private String resendFormat;
    private String resendText;

    private String email;
    private VerifyListener listener;
    /**
     * errorCode and errorMessage are written in the callbacks and read later by the handler;
     * volatile makes those writes visible if the callbacks run on another thread. errorCode stays
     * as it was unless the exception is an OauthException.
     */
    private volatile int errorCode;
    private volatile String errorMessage;
    private ActionThrottler clickFilter;
    private final BaseActivity activity;

    /**
     * Each override hides the progress indicator and posts exactly one message: onStart posts
     * HANDLER_VERIFY_PASS, onFailed posts HANDLER_SEND_CODE_FAIL, onFailure posts
     * HANDLER_VERIFY_FAIL and onComplete posts HANDLER_SEND_CODE_PASS; no view is touched here
     * directly.
     */
    private final SignInCallback sendCallback = new SignInCallbackAdapter() {

        @Override
        public void onStart() {
            super.onStart();
            activity.hideProgress();
            handler.sendEmptyMessage(HANDLER_VERIFY_PASS);
        }

        @Override
        public void onFailed(Exception e) {
            super.onFailed(e);
            activity.hideProgress();
            errorMessage = e.getMessage();
            if (e instanceof OauthException) {
                errorCode = ((OauthException) e).getCode();
            }
            Logger.error(tag, "onSendVerifyCodeFailed ,errorCode =  %s, errorMsg = %s", errorCode, e.getMessage());
            handler.sendEmptyMessage(HANDLER_SEND_CODE_FAIL);
        }

        @Override
        public void onFailure(Exception e) {
            super.onFailure(e);
            activity.hideProgress();
            errorMessage = e.getMessage();
            if (e instanceof OauthException) {
                errorCode = ((OauthException) e).getCode();
            }
            Logger.error(tag, "onCheckCodeFailed , errorCode =  %s, errorMsg = %s", errorCode, e.getMessage());
            handler.sendEmptyMessage(HANDLER_VERIFY_FAIL);
        }

        @Override
        public void onComplete() {
            super.onComplete();
            activity.hideProgress();
            handler.sendEmptyMessage(HANDLER_SEND_CODE_PASS);
        }
    };

    /**
     * Seconds left before a resend is allowed; set back to 60 by resetCountDown, or to a restored
     * value by resumeCountDown.
     */
    private int countDown = 60;

    /**
     * Reposts itself every 1000 ms, so ticks keep coming until
     * handler.removeCallbacksAndMessages(null) clears it in resetCountDown, resumeCountDown or
     * dismiss.
     */
    private final Runnable countDownRunnable = new Runnable() {
        @Override
        public void run() {
            handler.sendEmptyMessage(HANDLER_COUNT_COWN);
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Created during construction with the no-argument Handler constructor, so it runs on the
     * Looper of the thread that builds the dialog.
     */
    private final Handler handler = new CountDownHandler(this);

    /**
     * Message codes dispatched by CountDownHandler; only HANDLER_COUNT_COWN is processed while the
     * dialog is not showing.
     */
    private static final int HANDLER_COUNT_COWN = 100;
    private static final int HANDLER_SEND_CODE_PASS = 101;
    private static final int HANDLER_SEND_CODE_FAIL = 102;
    private static final int HANDLER_VERIFY_PASS = 103;
    private static final int HANDLER_VERIFY_FAIL = 104;

    /**
     * True while ticks are scheduled; stops startCountDown from scheduling a second runnable and
     * makes resend clicks do nothing.
     */
    private boolean counting = false;

    public VerifyCodeDialog(BaseActivity activity) {
        this(activity, 0);
    }

    /**
     * Stops the timer and restores the resend label once a tick brings countDown to 0; removing
     * all callbacks also drops any queued result messages.
     */
    private void resetCountDown() {
        handler.removeCallbacksAndMessages(null);
        counting = false;
        countDown = 60;
        resendView.setText(resendText);
        resendView.setTextColor(Color.parseColor("#204891"));
    }

    private void showCountDownText(int countDown) {
        resendView.setText(String.format(resendFormat, countDown));
    }

    /**
     * Refreshes the submit alpha, then proceeds only with a complete code and a network
     * connection; the outcome comes back through sendCallback.
     */
    private void verifyCode() {
        submitView.setAlpha(codeInput.isInputComplete() ? 1f : 0.5f);
        if (!codeInput.isInputComplete()) {
            return;
        }
        if (!MiscUtils.isNetworkConnected(activity)) {
            ToastUtils.showShortToastResId(activity, R.string.toast_message_not_network);
            return;
        }
        activity.showProgress();
        String verifyCode = codeInput.getEditContent();
        SessionManager.getInstance(activity).checkVerifyCode(activity, verifyCode, 2, sendCallback);
    }

    /**
     * Clears the typed code and shows the failure in errorView. Codes 10100, 10101 and 10211 swap
     * the exception text for app strings, and any other code keeps the exception message.
     * errorCode is reset to 0 so a later failure that is not an OauthException does not reuse it.
     */
    private void showCheckError() {
        codeInput.setText("");
        switch (errorCode) {
            case 10100:
                errorMessage = activity.getString(2131886571);
                break;
            case 10101:
            case 10211:
                errorMessage = activity.getString(2131886850);
                break;
        }
        errorCode = 0;
        errorView.setVisibility(View.VISIBLE);
        errorSpace.setVisibility(View.GONE);
        errorView.setText(errorMessage);
        errorMessage = "";
    }

    /**
     * Reads the entered code and hands it to the listener with success true before dismiss closes
     * the dialog.
     */
    private void confirmAndDismiss() {
        hideKeyboard(submitView);
        if (listener != null) {
            listener.onDismissed(true, codeInput.getEditContent());
        }
        dismiss();
    }

    /**
     * Resumes a countdown saved by onStop or sends a new code. Example: 45 seconds saved with a
     * timestamp 20 s old gives passSecond 20 and leftSecond 25, so the timer resumes at 25; after
     * 50 s leftSecond is -5, the saved value becomes -1 and a new code is sent. A saved value of 0
     * or less also sends a code.
     */
    private void restoreCountDown() {
        int savedSecond = getSavedCountDown();
        if (savedSecond > 0) {
            long timestamp = getSavedTimestamp();
            // Clamped at 0 so a saved timestamp later than the current time cannot add seconds.
            int passSecond = Math.max(0, (int) ((System.currentTimeMillis() - timestamp) / 1000));
            int leftSecond = savedSecond - passSecond;
            if (leftSecond > 0) {
                resumeCountDown(leftSecond);
            } else {
                saveCountDown(-1);
                sendCode();
            }
        } else {
            sendCode();
        }
    }

    private int getSavedCountDown() {
        return AppPrefStore.getIntOrDefault(activity, "key_count_down_pass_second", 0);
    }

    private long getSavedTimestamp() {
        return AppPrefStore.getLong(activity, "current_timestamp_verify", 0);
    }

    private void hideKeyboard(View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Binds views, wires click and text listeners, fills in the masked email hint and loads the
     * resend strings. It must run before any countdown code, because resetCountDown and
     * showCountDownText use resendText and resendFormat.
     */
    private void initViews() {
        submitView = (TextView) findViewById(R.id.tv_submit);
        resendView = (TextView) findViewById(R.id.tv_resend);
        codeInput = findViewById(R.id.code_input_view);
        errorView = (TextView) findViewById(R.id.tv_error_tip);
        errorSpace = findViewById(R.id.space_bottom);
        TextView hintView = findViewById(R.id.tv_hint);
        TextView closeView = (TextView) findViewById(R.id.tv_close);

        View[] clickViews = new View[]{submitView, closeView, resendView};
        for (View clickView : clickViews) {
            if (clickView != null) {
                clickView.setOnClickListener(this);
            }
        }
        submitView.setAlpha(0.5f);

        codeInput.initInput();
        codeInput.setTextChangedListener(this::onInputChanged);

        // Falls back to the stored account's address when setEmail gave nothing containing '@'.
        if (TextUtils.isEmpty(email) || !email.contains("@")) {
            @Nullable
            ThirdAccount account = AccountStore.getInstance(activity).getAccountInfo();
            if (account != null) {
                email = account.getAccount();
            }
        }

        if (!TextUtils.isEmpty(email) && email.contains("@")) {
            // mask the local part except its first character
            int lastAt = email.lastIndexOf('@');
            // Example: for "abcd@host", lastAt is 4, the array holds four '*' and its first slot
            // becomes 'a', giving "a***@host". With '@' at index 0 the array is empty and only the
            // part from '@' on is shown.
            char[] symbolArray = new char[lastAt];
            Arrays.fill(symbolArray, '*');
            if (lastAt > 0) {
                symbolArray[0] = email.charAt(0);
            }
            String hidden = new String(symbolArray) + email.substring(lastAt);

            String hint = String.format(activity.getString(R.string.verify_code_email_hint), hidden);
            // Drops the space before a trailing full stop, turning a final " ." into ".".
            if (hint.endsWith(" .")) {
                hint = hint.substring(0, hint.length() - 2) + ".";
            }

            hintView.setText(hint);
        }

        resendView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        resendView.getPaint().setAntiAlias(true);//抗锯齿

        resendText = activity.getString(R.string.verify_code_fail_resend);
        resendFormat = activity.getString(R.string.verify_code_fail_count_down);
    }

    /**
     * Runs on every text change: submit is fully opaque only for a complete code, and any typed
     * character hides the error and shows errorSpace in its place.
     */
    private void onInputChanged(String value) {
        submitView.setAlpha(codeInput.isInputComplete() ? 1f : 0.5f);

        if (value.length() > 0) {
            errorView.setVisibility(View.GONE);
            errorSpace.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on HANDLER_SEND_CODE_FAIL and shows the message as a long toast rather than in
     * errorView, then clears it.
     */
    private void showPendingError() {
        // Only 10102 is replaced with the quota-limit string; the code is then reset.
        if (errorCode == 10102) {
            errorMessage = activity.getString(R.string.message_warning_quota_limit_20);
        }
        errorCode = 0;
        ToastUtils.showLongToast(activity, errorMessage);
        errorMessage = "";
    }

    /**
     * Sends a code to email and starts the countdown at once, before the result arrives; with no
     * network it only shows a toast and no timer starts.
     */
    private void sendCode() {
        if (!MiscUtils.isNetworkConnected(activity)) {
            ToastUtils.showShortToastResId(activity, R.string.toast_message_not_network);
            return;
        }
        activity.showProgress();
        SessionManager.getInstance(activity).sendVerifyCode(activity, email, 2, sendCallback);
        Logger.debug(tag, "--sendCodeToMail--");
        startCountDown();
    }

    private void saveCountDown(int second) {
        AppPrefStore.putInt(activity, "key_count_down_pass_second", second);
    }

    private void saveTimestamp() {
        AppPrefStore.putLong(activity, "current_timestamp_verify", System.currentTimeMillis());
    }

    /**
     * Does nothing while already counting; the first tick comes after 100 ms, so the label shows
     * 59 almost immediately.
     */
    public void startCountDown() {
        if (counting) return;
        //每隔一秒执行一次
        handler.postDelayed(countDownRunnable, 100);
        counting = true;
        resendView.setTextColor(Color.parseColor("#979797"));
    }

    /**
     * Clears pending ticks and resets counting first, so startCountDown's guard lets the new
     * countdown start from second.
     */
    public void resumeCountDown(int second) {
        handler.removeCallbacksAndMessages(null);
        counting = false;
        countDown = second;
        startCountDown();
    }

    /**
     * Besides closing, stops the timer and drops queued messages so no countdown or result work
     * runs after dismissal.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        counting = false;
        activity.hideProgress();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks are acted on only when clickFilter.shouldTrigger accepts the view; clickFilter is
        // created in onCreate.
        if (clickFilter.shouldTrigger(v)) {
            int id = v.getId();
            if (id == R.id.tv_close) {
                dismiss();
            } else if (id == R.id.tv_resend) {
                if (!counting) {
                    sendCode();
                }
            } else if (id == R.id.tv_submit) {
                hideKeyboard(v);
                if (listener != null) {
                    // The listener hears onConfirm before verifyCode, even when the code is
                    // incomplete or there is no network and no check is sent.
                    listener.onConfirm();
                }
                verifyCode();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_verify_code);
        if (getWindow() != null) {
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            getWindow().setGravity(Gravity.CENTER);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        clickFilter = new ActionThrottler();
        setCanceledOnTouchOutside(false);
        initViews();
        // Must follow initViews, because it may start the timer, which updates resendView.
        restoreCountDown();
    }

    /**
     * Saves the remaining seconds and the current time only while counting, so restoreCountDown
     * can subtract the elapsed time when the dialog is created again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        hideKeyboard(submitView);
        if (counting) {
            saveTimestamp();
            saveCountDown(countDown);
        }
    }

    public VerifyCodeDialog setEmail(String email) {
        this.email = email;
        return this;
    }

    public VerifyCodeDialog setListener(VerifyListener listener) {
        this.listener = listener;
        return this;
    }

    public VerifyCodeDialog(BaseActivity activity, int theme) {
        super(activity, theme);
        this.activity = activity;
    }

    /**
     * Holds the dialog through a WeakReference, so queued ticks and results do not keep it
     * reachable; once it is collected, messages are ignored.
     */
    private static class CountDownHandler extends Handler {
        private final WeakReference activityRef;

        public CountDownHandler(@NonNull VerifyCodeDialog dialog) {
            activityRef = new WeakReference<>(dialog);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            VerifyCodeDialog dialog = (VerifyCodeDialog) activityRef.get();
            if (dialog != null) {
                // Ticks are processed even when hidden; result messages are dropped unless the
                // dialog is showing.
                if (msg.what != HANDLER_COUNT_COWN && !dialog.isShowing()) {
                    return;
                }
                switch (msg.what) {
                    case HANDLER_COUNT_COWN: {
                        // Example: from 60, ticks show 59 down to 1, and the sixtieth tick reaches
                        // 0 and calls resetCountDown, which also stops the runnable.
                        dialog.countDown--;
                        if (dialog.countDown == 0) {
                            dialog.resetCountDown();
                        } else {
                            dialog.showCountDownText(dialog.countDown);
                        }
                        break;
                    }
                    case HANDLER_SEND_CODE_PASS: {
                        dialog.startCountDown();
                        break;
                    }
                    case HANDLER_SEND_CODE_FAIL: {
                        dialog.showPendingError();
                        break;
                    }
                    case HANDLER_VERIFY_PASS: {
                        dialog.confirmAndDismiss();
                        break;
                    }
                    case HANDLER_VERIFY_FAIL: {
                        dialog.showCheckError();
                        break;
                    }
                }
            }
        }
    }

    /**
     * onConfirm fires on each accepted submit click; onDismissed(true, code) fires only after a
     * passed check, not when tv_close closes the dialog.
     */
    public interface VerifyListener {
        void onConfirm();

        void onDismissed(boolean success, String code);
    }
}
