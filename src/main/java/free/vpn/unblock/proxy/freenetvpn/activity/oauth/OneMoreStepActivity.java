/*
 * Shows the email handed in by the caller, asks for that account's password and signs in through
 * SessionManager, reporting each outcome through analytics events, toasts or dialogs. start stores
 * the email in an intent extra, and initViews shows it in emailView and wires the buttons to
 * onClick, which checks the password length before calling login. login either queues a
 * high-priority server list load when there is no current user, or passes the email, password and
 * loginListener to showSignIn. loginListener then routes to onLoginSucceeded, which closes the
 * screen, or to error dialogs chosen by the OauthException code.
 */
package free.vpn.unblock.proxy.freenetvpn.activity.oauth;

import analytics.Analytics;

import app.util.DeviceUtils;
import app.util.Logger;

import app.account.AccountStore;
import app.account.SessionManager;
import app.common.MiscUtils;
import app.common.ToastUtils;
import app.dialog.AutoDismissDialog;
import app.proxy.UserState;
import app.serverlist.ServerListLoader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import co.mellevel.lib.account.oauth.core.OauthException;
import co.mellevel.lib.stat.executor.Priority;
import co.mellevel.lib.stat.executor.TaskExecutor;

import oauth.callback.AuthCallback;
import oauth.callback.AuthCallbackAdapter;

import free.vpn.unblock.proxy.freenetvpn.R;

import java.util.HashMap;
import java.util.Map;

public class OneMoreStepActivity extends BaseSignActivity {

    private TextView loginButton;
    private TextView emailView;
    /**
     * Set to the fixed value "restore_failed" in initViews, and sent with every analytics event
     * and with the sign-up handoff.
     */
    private String source;

    private View.OnClickListener clickListener = this::onClick;

    /**
     * The keyboard is hidden for any click. An empty password makes the sign-in button do nothing,
     * and one under 8 characters shows the weak-password dialog. signin_btn_reset also routes here
     * but matches neither id, so a tap on it only hides the keyboard.
     */
    private void onClick(View v) {
        MiscUtils.hideKeyboard((Activity) context);
        if (v.getId() == R.id.signin_ok_button) {
            if (!TextUtils.isEmpty(passwordInput.getText().toString())) {
                if (isPasswordValid()) {
                    login();
                } else {
                    new AutoDismissDialog(this).setMessageRes(R.string.user_password_weak).show();
                }
            }
        } else if (v.getId() == R.id.signin_btn_forgot_pwd) {
            ResetPasswordActivity.start(context);
            Map<String, Object> map = new HashMap<>(4);
            map.put("source", source);
            Analytics.logEvent(context, "user_forgot_click", map);
        }
    }

    private void onLoginSucceeded() {
        //Don't have running activity,do nothing
        if (isDestroyed()) {
            return;
        }

        Map<String, Object> map = new HashMap<>(4);
        map.put("source", source);
        map.put("user_account", emailView.getText().toString());
        Analytics.logEvent(context, "user_login_succ", map);

        ToastUtils.showShortToast(context, "Sign in successful");

        Logger.debug("api-oauth", "Session>>Login succ, then start session listener");

        onBackPressed();
    }

    /**
     * Only the email travels in the intent. initViews reads it back under the same "email" key.
     */
    public static void start(Context ctx, String email) {
        Intent intent = new Intent(ctx, OneMoreStepActivity.class);
        intent.putExtra("email", email);
        ctx.startActivity(intent);
    }

    private void login() {
        if (!DeviceUtils.isNetworkAvailable(context)) {
            new AutoDismissDialog(context).setMessageRes(R.string.err_device_network_unusable).show();
            return;
        }

        // With no current user the sign-in request is not sent on this path. It only shows
        // progress and queues ServerListLoader at HIGH priority.
        if (UserState.currentUser == null) {
            showProgress(getString(R.string.progress_tip_message));
            TaskExecutor.getInstance().execute(new ServerListLoader(context, Priority.HIGH));
        } else {
            Map<String, Object> map = new HashMap<>(4);
            map.put("source", source);
            Analytics.logEvent(context, "user_login_click", map);

            // Uses the email shown in emailView, not typed input, with the typed password. The
            // result arrives in loginListener.
            SessionManager.getInstance(context).showSignIn(this, emailView.getText().toString(), passwordInput.getText().toString(), loginListener);
        }
    }

    /**
     * Built on an adapter, so only the callbacks overridden here act.
     */
    private AuthCallback loginListener = new AuthCallbackAdapter() {

        @Override
        public void onSignOutSuccess() {
            onLoginSucceeded();
        }

        @Override
        public void onCancel() {
            // A cancel counts as success only when AccountStore already holds account info.
            // Otherwise it is ignored.
            if (AccountStore.getInstance(context).getAccountInfo() != null) {
                onLoginSucceeded();
            }
        }

        @Override
        public void onRestoreError(final Exception e) {
            String message = "";
            if (e instanceof OauthException) {
                int code = ((OauthException) e).getCode();
                if (code == 10204) {
                    message = getString(R.string.err_extra_device, AccountStore.getInstance(context).getMaxBindCount());
                } else if (code == 10001) {
                    MiscUtils.showOkCancelDialogByRes(context, R.string.restore_faild_title, R.string.type_later, R.string.restore_btn, view -> {
                        String email = emailView.getText().toString();
                        SignUpActivity.start(context, email, passwordInput.getText().toString(), source);
                        finish();
                    });
                    return;
                } else if (code == 10003) {
                    // Clearing focus first lets the selected state show its error styling on the
                    // field.
                    passwordInput.clearFocus();
                    passwordInput.setSelected(true);
                    message = getString(R.string.err_wrong_password);
                } else {
                    message = e.getMessage();
                }
            } else {
                message = e.getMessage();
            }

            // Every branch except 10001, which returns after showing its sign-up prompt, reaches
            // this dialog.
            new AutoDismissDialog(context).setMessage(message).show();
        }

        @Override
        public void onSignInError(Exception e) {
            ToastUtils.showLongToastResId(context, R.string.vpnnetwork_hotvpn_err_startvpn);
            Logger.debug("api-oauth", "Sign in successful" + e.getMessage());
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.activity_one_more_step;
    }

    @Override
    public void initData() {

    }

    @Override
    public void initViews() {
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        // Assigned here so every later click and callback logs the same source.
        source = "restore_failed";

        emailView = findViewById(R.id.show_email);
        emailView.setText(getIntent().getStringExtra("email"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        loginButton = findViewById(R.id.signin_ok_button);
        loginButton.setOnClickListener(clickListener);
        findViewById(R.id.signin_btn_reset).setOnClickListener(clickListener);
        findViewById(R.id.signin_btn_forgot_pwd).setOnClickListener(clickListener);

        // passwordInput is the field read by onClick, login, isPasswordValid and the restore-error
        // handler.
        passwordInput = (EditText) findViewById(R.id.signin_password_input);
    }


    @Override
    boolean isPasswordValid() {
        int passwordLen = passwordInput.getText().toString().length();
        if (passwordLen < 8) {
            passwordInput.setSelected(true);
            return false;
        } else {
            return true;
        }
    }

}
