/*
 * Drives the e-mail sign-up: the send button mails a code once the address passes its check, and
 * the submit button checks the entered code once address, password and code pass, after which a
 * code callback runs the sign-up itself through SessionManager. Both requests go through
 * runActivated, which can first wait for the device user to be activated by a server-list load
 * that StepReceiver hears about as a step broadcast. The parked action, the resend countdown and
 * the receiver are fields shared by these paths, and onDestroy stops the countdown and unregisters
 * the receiver.
 */
package free.vpn.unblock.proxy.freenetvpn.activity.oauth;

import app.util.DeviceUtils;
import app.util.Logger;

import broadcast.BroadcastUtils;

import analytics.Analytics;

import app.account.AccountStore;
import app.account.SessionManager;
import app.common.ToastUtils;
import app.dialog.AutoDismissDialog;
import app.proxy.ActionUtil;
import app.proxy.UserState;
import app.serverlist.ServerListLoader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import co.mellevel.lib.account.oauth.core.OauthException;
import co.mellevel.lib.net.STEP;
import co.mellevel.lib.stat.executor.Priority;
import co.mellevel.lib.stat.executor.TaskExecutor;

import oauth.callback.AuthCallback;
import oauth.callback.AuthCallbackAdapter;
import oauth.callback.SignInCallback;
import oauth.callback.SignInCallbackAdapter;

import free.vpn.unblock.proxy.freenetvpn.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Creates an account from an e-mail address and a password. The address is proven first: a code
 * is mailed to it and checked, then the sign-up runs.
 */
public class SignUpActivity extends BaseSignActivity {

    /**
     * Business of the verification-code calls for a sign-up (1 is a password reset, 2 deleting
     * the account).
     */
    private static final int BUSINESS_SIGN_UP = 3;

    private EditText codeInput;
    private TextView sendCodeButton;
    private StepReceiver stepReceiver;
    /**
     * Runs once the device user is activated, when an action had to wait for it.
     */
    private Runnable pendingAction;
    /**
     * Milliseconds of the last code mail, taken from AccountStore; the countdown subtracts it from
     * System.currentTimeMillis, so both must use that clock.
     */
    private long lastSendTime;

    /**
     * Made together with the activity on the main thread, so every countdown tick runs there and
     * may touch the button.
     */
    private final Handler countdownHandler = new Handler();

    /**
     * Re-posts itself each second until 60 seconds have passed since lastSendTime. Sent 15.4 s
     * ago: 15 whole seconds, so the button shows 45s and stays disabled; at 60 s or more it shows
     * the resend label, is enabled again and the chain stops.
     */
    private final Runnable countdownTick = new Runnable() {
        @Override
        public void run() {
            long seconds = (System.currentTimeMillis() - lastSendTime) / 1000;
            if (seconds < 60) {
                sendCodeButton.setText(String.format(Locale.US, "%ds", 60 - seconds));
                sendCodeButton.setEnabled(false);
                countdownHandler.postDelayed(this, 1000);
            } else {
                sendCodeButton.setText(getString(R.string.dialog_reset_pwd_resend_button));
                sendCodeButton.setEnabled(true);
            }
        }
    };

    /**
     * Blank email or password extras are skipped by initViews, so those fields are left as they
     * are; source is sent with each analytics event of the screen.
     */
    public static void start(Context ctx, String email, String password, String source) {
        Intent intent = new Intent(ctx, SignUpActivity.class);
        intent.putExtra("source", source);
        intent.putExtra("email", email);
        intent.putExtra("password", password);
        ctx.startActivity(intent);
    }

    public static void startWithEmail(Context ctx, String source) {
        start(ctx, "", "", source);
    }

    /**
     * Results of the sign-up that codeCallback starts; both success callbacks end in
     * onSignUpSucceeded, and a sign-in error shows the start-VPN error toast.
     */
    private final AuthCallback signUpCallback = new AuthCallbackAdapter() {
        @Override
        public void onSignUpSuccess() {
            onSignUpSucceeded();
        }

        @Override
        public void onSignOutSuccess() {
            onSignUpSucceeded();
        }

        @Override
        public void onUnbindFailed(Exception e) {
            Logger.error("api-oauth", "Sign up failed: " + e.getMessage());
            // Error code 10204 gets a message built with the account's maximum bind count; any
            // other error shows its own message.
            if (e instanceof OauthException && ((OauthException) e).getCode() == 10204) {
                new AutoDismissDialog(context).setMessage(getString(R.string.err_extra_device, AccountStore.getInstance(context).getMaxBindCount())).show();
            } else {
                new AutoDismissDialog(context).setMessage(e.getMessage()).show();
            }
        }

        @Override
        public void onSignInError(Exception e) {
            ToastUtils.showLongToastResId(context, R.string.vpnnetwork_hotvpn_err_startvpn);
        }
    };

    /**
     * Used for both sendCode and checkCode requests; each callback first dismisses the progress
     * dialog those methods showed.
     */
    private final SignInCallback codeCallback = new SignInCallbackAdapter() {
        @Override
        public void onComplete() {
            dismissProgress();
            lastSendTime = AccountStore.getInstance(context).getVerifyCodeTime();
            // Removing before posting keeps a single tick chain alive when a code is sent again
            // during a countdown.
            countdownHandler.removeCallbacks(countdownTick);
            countdownHandler.post(countdownTick);
            ToastUtils.showShortToastResId(context, R.string.sign_up_code_sent);
        }

        @Override
        public void onFailed(Exception e) {
            dismissProgress();
            String message = e.getMessage();
            // Code 10102 gets the quota-limit text in place of the server message.
            if (e instanceof OauthException && ((OauthException) e).getCode() == 10102) {
                message = getString(R.string.message_warning_quota_limit_20);
            }
            new AutoDismissDialog(context).setMessage(message).show();
        }

        @Override
        public void onStart() {
            dismissProgress();
            Map<String, Object> map = new HashMap<>(4);
            map.put("source", pendingMessage);
            Analytics.logEvent(context, "user_signup_click", map);
            // The sign-up uses the field values as they are at this moment.
            SessionManager.getInstance(context).showSignUp(SignUpActivity.this, emailInput.getText().toString(),
                    passwordInput.getText().toString(), signUpCallback);
        }

        @Override
        public void onFailure(Exception e) {
            dismissProgress();
            // Marks the code field as in error until its next focus change; code 10100 gets the
            // wrong-code text.
            codeInput.setSelected(true);
            String message = e.getMessage();
            if (e instanceof OauthException && ((OauthException) e).getCode() == 10100) {
                message = getString(R.string.dialog_reset_pwd_wrong_code);
            }
            new AutoDismissDialog(context).setMessage(message).show();
        }
    };

    private void onSignUpSucceeded() {
        // The callback can arrive after the screen was left; nothing runs on a finishing or
        // destroyed activity.
        if (isDestroyed() || isFinishing()) {
            return;
        }
        SessionManager.getInstance(this).startSessionListener();

        Map<String, Object> map = new HashMap<>(4);
        map.put("source", pendingMessage);
        map.put("user_account", emailInput.getText().toString());
        Analytics.logEvent(context, "user_signup_succ", map);

        ToastUtils.showShortToastResId(context, R.string.sign_up_success);
        onBackPressed();
    }

    private final View.OnClickListener clickListener = this::onClick;

    private void onClick(View v) {
        // Clearing focus fires the code field's focus listener, which resets its error mark before
        // the checks below may set it again.
        clearInputFocus();
        codeInput.clearFocus();
        if (!isEmailValid()) {
            new AutoDismissDialog(this).setMessageRes(R.string.login_err_email).show();
            return;
        }
        // The send button needs only a valid e-mail; submit also needs a valid password and then a
        // non-empty code, in that order, so the first failing rule is the one shown.
        if (v.getId() == R.id.send_code_button) {
            runActivated(this::sendCode);
            return;
        }
        if (!isPasswordValid()) {
            new AutoDismissDialog(this).setMessageRes(R.string.user_password_weak).show();
            return;
        }
        if (TextUtils.isEmpty(codeInput.getText().toString())) {
            codeInput.setSelected(true);
            new AutoDismissDialog(this).setMessageRes(R.string.code_entry_required).show();
            return;
        }
        runActivated(this::checkCode);
    }

    /**
     * The account calls need the activated device user: without one, the server list loader
     * activates it first and the action runs on its success step.
     */
    private void runActivated(Runnable action) {
        if (!DeviceUtils.isNetworkAvailable(context)) {
            new AutoDismissDialog(context).setMessageRes(R.string.err_device_network_unusable).show();
            return;
        }
        // Without an activated user the action is parked, and a second call before activation
        // replaces it, so only the latest runs. The receiver is registered only the first time and
        // stays until onDestroy.
        if (UserState.currentUser == null) {
            pendingAction = action;
            if (stepReceiver == null) {
                stepReceiver = new StepReceiver();
                BroadcastUtils.register(context, stepReceiver, new IntentFilter(ActionUtil.getStepAction(context)));
            }
            showProgress(getString(R.string.progress_tip_message));
            // The high-priority load activates the device user and reports its steps as broadcasts
            // that StepReceiver catches.
            TaskExecutor.getInstance().execute(new ServerListLoader(context, Priority.HIGH));
        } else {
            action.run();
        }
    }

    private void sendCode() {
        showProgress(getString(R.string.dialog_reset_pwd_wait_for_response2));
        SessionManager.getInstance(context).sendVerifyCode(context, emailInput.getText().toString(), BUSINESS_SIGN_UP, codeCallback);
    }

    private void checkCode() {
        showProgress(getString(R.string.dialog_reset_pwd_wait_for_response));
        SessionManager.getInstance(context).checkVerifyCode(context, codeInput.getText().toString().trim(), BUSINESS_SIGN_UP, codeCallback);
    }

    private class StepReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Steps arriving with no parked action are ignored.
            if (pendingAction == null) {
                return;
            }
            STEP step = (STEP) intent.getSerializableExtra("step");
            if (step == STEP.STEP_ACTIVATE_SUCCESS) {
                dismissProgress();
                // Cleared before running so each load runs the action at most once; if the action
                // calls runActivated again it can park itself afresh.
                Runnable action = pendingAction;
                pendingAction = null;
                action.run();
            } else if (step == STEP.STEP_FINISH || step == STEP.STEP_ACTIVATE_ERROR) {
                pendingAction = null;
                dismissProgress();
                ToastUtils.showLongToastResId(context, R.string.err_device_network_unusable);
            }
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_sign_up;
    }

    @Override
    public void initViews() {
        super.initViews();
        // Kept in pendingMessage, which every analytics event of this screen sends as its source.
        pendingMessage = getIntent().getStringExtra("source");

        headerText.setText(getString(R.string.sign_up_title));
        signHintText.setText(getString(R.string.sign_up_hint));
        footerText.setText(getString(R.string.sign_up_code_hint));

        String email = getIntent().getStringExtra("email");
        if (!TextUtils.isEmpty(email)) {
            emailInput.setText(email);
        }
        String password = getIntent().getStringExtra("password");
        if (!TextUtils.isEmpty(password)) {
            passwordInput.setText(password);
        }

        codeInput = findViewById(R.id.verify_code_input);
        // Any focus change clears the error mark that a failed check set with setSelected(true).
        codeInput.setOnFocusChangeListener((view, hasFocus) -> codeInput.setSelected(false));
        sendCodeButton = findViewById(R.id.send_code_button);
        sendCodeButton.setOnClickListener(clickListener);
        findViewById(R.id.submit_button).setOnClickListener(clickListener);

        Map<String, Object> map = new HashMap<>(4);
        map.put("source", pendingMessage);
        Analytics.logEvent(this, "user_signup_show", map);
    }

    @Override
    protected void onDestroy() {
        // Drops every pending tick so none runs against a destroyed screen.
        countdownHandler.removeCallbacksAndMessages(null);
        BroadcastUtils.unregister(this, stepReceiver);
        super.onDestroy();
    }
}
