/*
 * Sign-in screen that reuses BaseSignActivity's layout and inputs, checks email and password, and
 * signs in through SessionManager. The caller's source is kept in pendingMessage and sent with
 * analytics events and the sign-up handoff. With no current user, login shows progress and queues
 * a server list load. StepReceiver, registered only in that case, calls login again on activation
 * success, and that call then reaches showSignIn. loginCallback reports the result, and
 * onLoginSuccess starts the session listener and closes the screen.
 */
package free.vpn.unblock.proxy.freenetvpn.activity.oauth;

import app.util.DeviceUtils;
import app.util.Logger;

import broadcast.BroadcastUtils;

import analytics.Analytics;

import app.account.AccountStore;
import app.account.SessionManager;
import app.common.MiscUtils;
import app.common.ToastUtils;
import app.dialog.AutoDismissDialog;
import app.proxy.ActionUtil;
import app.proxy.UserState;
import app.serverlist.ServerListLoader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import co.mellevel.lib.account.oauth.core.OauthException;
import co.mellevel.lib.net.STEP;
import co.mellevel.lib.stat.executor.Priority;
import co.mellevel.lib.stat.executor.TaskExecutor;

import oauth.callback.AuthCallback;
import oauth.callback.AuthCallbackAdapter;

import free.vpn.unblock.proxy.freenetvpn.R;

import java.util.HashMap;
import java.util.Map;

public class SignInActivity extends BaseSignActivity {

    /**
     * Set only by the submit button. StepReceiver ignores broadcasts until then, so a server list
     * load that ends before the user submits starts no sign-in.
     */
    private boolean loginRequested;
    private StepReceiver stepReceiver;

    private AuthCallback loginCallback = new AuthCallbackAdapter() {

        @Override
        public void onSignOutSuccess() {
            onLoginSuccess();
        }

        @Override
        public void onCancel() {
            if (AccountStore.getInstance(context).getAccountInfo() != null) {
                onLoginSuccess();
            }
        }

        // Code 10204 shows the max-bind-count dialog, 10001 offers the sign-up handoff carrying
        // pendingMessage, and 10003 marks the inputs and shows the wrong-password dialog. Other
        // codes and non-OAuth exceptions get a long toast.
        @Override
        public void onRestoreError(final Exception e) {
            if (e instanceof OauthException) {
                int code = ((OauthException) e).getCode();
                if (code == 10204) {
                    new AutoDismissDialog(context).setMessage(getString(R.string.err_extra_device, AccountStore.getInstance(context).getMaxBindCount())).show();
                } else if (code == 10001) {
                    MiscUtils.showOkCancelDialogByRes(context, R.string.restore_faild_title, R.string.type_later, R.string.restore_btn, view -> {
                        SignUpActivity.start(context, emailInput.getText().toString(), passwordInput.getText().toString(), pendingMessage);
                        finish();
                    });
                } else if (code == 10003) {
                    markInputsInvalid();
                    new AutoDismissDialog(context).setMessageRes(R.string.err_wrong_password).show();
                } else {
                    ToastUtils.showLongToast(context, e.getMessage());
                }
            } else {
                ToastUtils.showLongToast(context, e.getMessage());
            }
        }

        @Override
        public void onSignInError(Exception e) {
            ToastUtils.showLongToastResId(context, R.string.vpnnetwork_hotvpn_err_startvpn);
            Logger.debug("api-oauth", "Sign in successful" + e.getMessage());
        }
    };

    /**
     * Runs from a post in initViews, after pendingMessage is set. The receiver object is reused
     * across calls, and the user_login_show event is logged whether or not the receiver is
     * registered.
     */
    private void registerStepReceiver() {
        if (UserState.currentUser == null) {
            if (stepReceiver == null) {
                stepReceiver = new StepReceiver();
            }

            IntentFilter filter = new IntentFilter(ActionUtil.getStepAction(context));
            BroadcastUtils.register(context, stepReceiver, filter);
        }

        Map<String, Object> map = new HashMap<>(4);
        map.put("source", pendingMessage);
        Analytics.logEvent(context, "user_login_show", map);
    }

    /**
     * The context parameter shadows the activity's field. Steps other than the three checked here
     * are ignored.
     */
    private class StepReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!loginRequested) {
                return;
            }
            STEP step = (STEP) intent.getSerializableExtra("step");
            // On activation success, login runs again; this time it takes the showSignIn branch if
            // the load has set a current user.
            if (step == STEP.STEP_ACTIVATE_SUCCESS) {
                dismissProgress();
                login();
            } else if (step == STEP.STEP_FINISH || step == STEP.STEP_ACTIVATE_ERROR) {
                ToastUtils.showLongToastResId(context, R.string.err_device_network_unusable);
                dismissProgress();
            }
        }
    }

    private View.OnClickListener clickListener = this::onClick;

    /**
     * The forgot-password link is handled first and returns early. Every other wired click,
     * including headerText, is validated, but only submit_button goes on to login.
     */
    private void onClick(View v) {
        if (v.getId() == R.id.signin_btn_forgot) {
            MiscUtils.hideKeyboard(this);
            ResetPasswordActivity.start(context);
            Map<String, Object> map = new HashMap<>(4);
            map.put("source", pendingMessage);
            Analytics.logEvent(context, "user_forgot_click", map);
            return;
        }

        clearInputFocus();
        // The non-short-circuit & evaluates both checks, and the block is skipped only when both
        // fields are empty. A valid email with an empty password still reaches the weak-password
        // dialog.
        if (!(TextUtils.isEmpty(emailInput.getText().toString()) & TextUtils.isEmpty(passwordInput.getText().toString()))) {
            if (!isEmailValid()) {
                new AutoDismissDialog(this).setMessageRes(R.string.login_err_email).show();
                return;
            }

            if (!isPasswordValid()) {
                new AutoDismissDialog(this).setMessageRes(R.string.user_password_weak).show();
                return;
            }

            if (v.getId() == R.id.submit_button) {
                loginRequested = true;
                login();
            }
        }
    }

    /**
     * The guard skips the session listener, analytics and navigation when the callback arrives
     * after destruction.
     */
    private void onLoginSuccess() {
        //Don't have running activity,do nothing
        if (isDestroyed()) {
            return;
        }

        Logger.debug("api-oauth", "Session>>try Start session listener");

        SessionManager.getInstance(SignInActivity.this).startSessionListener();

        Map<String, Object> map = new HashMap<>(4);
        map.put("source", pendingMessage);
        map.put("user_account", emailInput.getText().toString());
        Analytics.logEvent(context, "user_login_succ", map);

        ToastUtils.showShortToast(context, "Sign in successful");

        Logger.debug("api-oauth", "Session>>Login succ, then start session listener");

        onBackPressed();

    }

    /**
     * Passes an empty email along with the given source.
     */
    public static void startWithEmail(Context ctx, String source) {
        startWithSource(ctx, "", source);
    }

    public static void startWithSource(Context ctx, String email, String source) {
        try {
            Intent intent = new Intent(ctx, SignInActivity.class);
            intent.putExtra("source", source);
            intent.putExtra("email", email);
            // NEW_TASK lets a non-activity context start the screen, and CLEAR_TOP removes
            // activities above an existing instance in the task. Any failure to start is
            // swallowed, so the caller continues.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            ctx.startActivity(intent);
        } catch (Exception e) {
            // do nothing
        }
    }

    private void login() {
        if (!DeviceUtils.isNetworkAvailable(context)) {
            new AutoDismissDialog(context).setMessageRes(R.string.err_device_network_unusable).show();
            return;
        }

        if (isEmailValid()) {
            isPasswordValid();
        }

        // Same branching as the retry from StepReceiver. The first pass loads servers, and a pass
        // with a current user logs user_login_click and calls showSignIn.
        if (UserState.currentUser == null) {
            showProgress(getString(R.string.progress_tip_message));
            TaskExecutor.getInstance().execute(new ServerListLoader(context, Priority.HIGH));
        } else {
            Map<String, Object> map = new HashMap<>(4);
            map.put("source", pendingMessage);
            Analytics.logEvent(context, "user_login_click", map);
            SessionManager.getInstance(context).showSignIn(this, emailInput.getText().toString(), passwordInput.getText().toString(), loginCallback);
        }
    }

    @Override
    public int getLayoutId() {
        return super.getLayoutId();
    }

    @Override
    public void initData() {
        super.initData();
    }

    @Override
    public void initViews() {
        super.initViews();
        // Read before the posted registerStepReceiver runs, so its user_login_show event carries
        // the source.
        pendingMessage = getIntent().getStringExtra("source");

        signHintText.setText(getString(R.string.user_no_account));
        footerText.setText(getString(R.string.signup_migrate_eamil));

        headerText.setText(getString(R.string.user_create_account));
        headerText.setOnClickListener(clickListener);
        findViewById(R.id.submit_button).setOnClickListener(clickListener);

        getWindow().getDecorView().post(() -> registerStepReceiver());

        TextView resetButton = (TextView) findViewById(R.id.signin_btn_forgot);
        resetButton.setVisibility(View.VISIBLE);
        // The underline covers the whole label, from 0 to its length.
        SpannableString spannableString = new SpannableString(getString(R.string.signin_btn_forgot_pwd_text));
        spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        resetButton.setText(spannableString);
        resetButton.setOnClickListener(clickListener);
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy so no step broadcast reaches a destroyed screen.
        BroadcastUtils.unregister(this, stepReceiver);
        super.onDestroy();
    }

}
