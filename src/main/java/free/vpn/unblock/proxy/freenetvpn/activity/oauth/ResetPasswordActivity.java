/*
 * Runs a three-step password reset: request a code for an email, check that code, then submit a
 * confirmed new password. step (0, 1, 2) records which of the three panels is showing, and
 * advanceStep moves it forward with fade animations when the shared oauthListener reports success.
 * countdownHandler ticks once a second to show a 60-second resend countdown from the send time
 * stored in AccountStore, and initViews reopens straight at the code panel while that window is
 * still open. A finished reset shows a toast and closes the screen.
 */
package free.vpn.unblock.proxy.freenetvpn.activity.oauth;

import app.util.Logger;

import app.account.AccountStore;
import app.account.SessionManager;
import app.common.MiscUtils;
import app.common.ToastUtils;
import app.dialog.AutoDismissDialog;
import oauth.callback.SignInCallback;
import oauth.callback.SignInCallbackAdapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import co.mellevel.lib.account.oauth.core.OauthException;

import free.vpn.unblock.proxy.freenetvpn.R;
import free.vpn.unblock.proxy.freenetvpn.activity.BaseActivity;

import java.util.Locale;

public class ResetPasswordActivity extends BaseActivity {

    private Context context;
    /**
     * 0 is the email panel, 1 the code panel and 2 the new-password panel. Nothing sets it
     * backwards.
     */
    private int step = 0;
    private EditText emailInput;
    private TextView sendEmailButton;
    private EditText codeInput;
    private TextView verifyCodeButton;
    private EditText newPasswordInput;
    private EditText confirmPasswordInput;
    private TextView submitButton;
    private View stepOneView;
    private View stepTwoView;
    private View stepThreeView;
    private TextView resendCodeView;
    private SessionManager accountManager;
    /**
     * Send time in epoch milliseconds, read from AccountStore.getVerifyCodeTime. The countdown
     * measures elapsed time from it.
     */
    private long lastSendTime = 0;
    /**
     * Set by the resend button so the next advanceStep at step 1 is used up without leaving the
     * code panel. It is cleared by that advanceStep, by an invalid email, or by onFailed.
     */
    private boolean resendRequested = false;

    /**
     * Each tick recomputes whole elapsed seconds. For example, a send 15.4 s ago gives 15 and
     * shows "45s" with resend disabled, and at 60 s or more the resend label returns, enabled.
     * Every tick reposts message 101 after 1000 ms, so the loop runs until onDestroy clears the
     * handler.
     */
    private Handler countdownHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            long duration = System.currentTimeMillis() - lastSendTime;
            long seconds = duration / 1000;
            if (seconds < 60) {
                resendCodeView.setText(String.format(Locale.US, "%ds", 60 - seconds));
                resendCodeView.setEnabled(false);
            } else {
                resendCodeView.setText(getString(R.string.dialog_reset_pwd_resend_button));
                resendCodeView.setEnabled(true);
            }
            countdownHandler.sendEmptyMessageDelayed(101, 1000);
            return false;
        }
    });

    private View.OnClickListener clickListener = this::onClick;

    /**
     * From 0 it swaps the email panel for the code panel. From 1 it either uses up a pending
     * resend and stays, or swaps to the password panel. At 2 it does nothing.
     */
    private void advanceStep() {
        if (step == 0) {
            alphaGone(stepOneView);
            alphaShown(stepTwoView);
            step = 1;
        } else if (step == 1) {
            if (resendRequested) {
                resendRequested = false;
                return;
            }

            alphaGone(stepTwoView);
            alphaShown(stepThreeView);
            step = 2;
        }
    }

    /**
     * Any focus change on the code field clears its error highlight.
     */
    private void onCodeFocusChange(View v, boolean hasFocus) {
        codeInput.setSelected(false);
    }

    /**
     * Hides the keyboard and clears focus from all four inputs before dispatching. back_btn is
     * wired here but matches no id, so it only gets that cleanup.
     */
    private void onClick(View v) {
        MiscUtils.hideKeyboard(this);

        emailInput.clearFocus();
        codeInput.clearFocus();
        newPasswordInput.clearFocus();
        confirmPasswordInput.clearFocus();

        int id = v.getId();
        if (id == R.id.step_one_btn) {
            sendResetEmail();
        } else if (id == R.id.step_resend_code) {
            // Set before sending, so the advance that follows a successful send keeps the code
            // panel instead of moving on.
            resendRequested = true;
            sendResetEmail();
        } else if (id == R.id.step_two_btn) {
            String code = codeInput.getText().toString();
            if (!TextUtils.isEmpty(code)) {
                ToastUtils.showShortToast(context, getString(R.string.dialog_reset_pwd_wait_for_response));
                // Sends the code with the same literal 1 that sendVerifyCode uses. The outcome
                // comes back through oauthListener.
                accountManager.checkVerifyCode(this, code, 1, oauthListener);
            } else {
                codeInput.setSelected(true);
                new AutoDismissDialog(context).setMessageRes(R.string.code_entry_required).show();
            }
        } else if (id == R.id.step_three_btn) {
            // The non-short-circuit | runs both validators, so each field gets its highlight and
            // dialog. Submission goes ahead if either field has 8 or more characters, and
            // submitNewPassword then requires the two to match: "abcdefgh" with "abc" reaches the
            // mismatch dialog.
            if (isPasswordFieldValid(newPasswordInput) | isPasswordFieldValid(confirmPasswordInput)) {
                submitNewPassword();
            }
        }
    }

    public static void start(Context ctx) {
        ctx.startActivity(new Intent(ctx, ResetPasswordActivity.class));
    }

    private void submitNewPassword() {
        String newPassword = newPasswordInput.getText().toString();
        String confirmPwd = confirmPasswordInput.getText().toString();
        if (TextUtils.equals(newPassword, confirmPwd)) {
            // Sends the code typed on the code panel again, together with the new password.
            accountManager.resetPassword(this, codeInput.getText().toString(), newPassword, oauthListener);
        } else {
            new AutoDismissDialog(context).setMessageRes(R.string.dialog_reset_pwd_mismatch_error).show();
        }
    }

    private void sendResetEmail() {
        // isEmailValid shows its own dialog on failure, so no request is sent and only a pending
        // resend is cleared here.
        if (isEmailValid(emailInput)) {
            ToastUtils.showShortToastResId(context, R.string.dialog_reset_pwd_wait_for_response2);
            accountManager.sendVerifyCode(this, emailInput.getText().toString(), 1, oauthListener);
        } else {
            resendRequested = false;
        }
    }


    /**
     * One listener serves all three requests, so its callbacks share resendRequested, step and the
     * handler.
     */
    private final SignInCallback oauthListener = new SignInCallbackAdapter() {

        @Override
        public void onStart() {
            Logger.debug("api-oauth", "onCheckCodeSucc: ");
            // Delayed through countdownHandler, so onDestroy drops it if the screen closes within
            // that second.
            countdownHandler.postDelayed(() -> advanceStep(), 1000);
        }

        @Override
        public void onFailure(Exception e) {
            Logger.error("api-oauth", "onCheckCodeFailed: " + e.getMessage());
            // Defaults to the exception text. Only code 10100 is swapped for the wrong-code
            // string.
            String message = e.getMessage();
            if (e instanceof OauthException) {
                int code = ((OauthException) e).getCode();
                if (code == 10100) {
                    message = getString(R.string.dialog_reset_pwd_wrong_code);
                }
            }
            new AutoDismissDialog(context).setMessage(message).show();
        }

        @Override
        public void onCancel() {
            Logger.debug("api-oauth", "onRestSucc: ");
            ToastUtils.showShortToast(context, getString(R.string.send_reset_sccuess));
            onBackPressed();
        }

        @Override
        public void onFailed(Exception e) {
            Logger.error("api-oauth", "onSendVerifyCodeFailed: " + e.getMessage());
            // Clearing the flag stops a later successful send from having its advance swallowed.
            // The dialog appears after 1000 ms.
            resendRequested = false;
            String message = e.getMessage();
            if (e instanceof OauthException) {
                int code = ((OauthException) e).getCode();
                if (code == 10001) {
                    message = getString(R.string.login_err_user_not_exist);
                }
            }
            final String messageText = message;
            countdownHandler.postDelayed(() -> new AutoDismissDialog(context).setMessage(messageText).show(), 1000);
        }

        @Override
        public void onComplete() {
            Logger.debug("api-oauth", "onSendVerifyCodeSucc: ");
            // Advances first (0 to 1, or uses up a resend), then rereads the stored send time so
            // the countdown starts from it, with the first tick after 480 ms.
            advanceStep();
            lastSendTime = AccountStore.getInstance(context).getVerifyCodeTime();
            countdownHandler.sendEmptyMessageDelayed(101, 480);
        }

        @Override
        public void onError(Exception e) {
            Logger.error("api-oauth", "onRestFailed: " + e.getMessage());
            if (e instanceof OauthException) {
                int code = ((OauthException) e).getCode();
                // Code 10005 gets its own toast, and the return skips the generic message toast.
                if (code == 10005) {
                    ToastUtils.showShortToastResId(context, R.string.dialog_reset_pwd_max_type_times);
                    return;
                }
            }
            ToastUtils.showShortToast(context, e.getMessage());
        }
    };

    @Override
    protected void onDestroy() {
        // The null token removes every pending message and runnable, which stops the
        // self-reposting countdown and any delayed advance or dialog.
        countdownHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_reset_password;
    }

    @Override
    public void initData() {
    }

    @Override
    public void initViews() {
        // Assigned first because listeners, dialogs and AccountStore below use context.
        context = this;
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        findViewById(R.id.back_btn).setOnClickListener(clickListener);

        stepOneView = findViewById(R.id.reset_step_one_content);
        stepTwoView = findViewById(R.id.reset_step_two_content);
        stepThreeView = findViewById(R.id.reset_step_three_content);

        emailInput = (EditText) findViewById(R.id.reset_email_input);

        sendEmailButton = (TextView) findViewById(R.id.step_one_btn);
        sendEmailButton.setOnClickListener(clickListener);

        codeInput = (EditText) findViewById(R.id.reset_code_input);
        codeInput.setOnFocusChangeListener((v, hasFocus) -> onCodeFocusChange(v, hasFocus));

        verifyCodeButton = (TextView) findViewById(R.id.step_two_btn);
        verifyCodeButton.setOnClickListener(clickListener);
        newPasswordInput = (EditText) findViewById(R.id.signin_password_input);
        confirmPasswordInput = (EditText) findViewById(R.id.reset_confirmpassword_input);

        resendCodeView = findViewById(R.id.step_resend_code);
        lastSendTime = AccountStore.getInstance(context).getVerifyCodeTime();
        // For example, a code sent 20 s ago gives 20 < 60, so the screen opens on the code panel
        // at step 1 and the ticker starts after 240 ms. Otherwise it opens on the email panel at
        // step 0.
        boolean isCounting = (System.currentTimeMillis() - lastSendTime) / 1000 < 60;
        if (isCounting) {
            step = 1;
            stepTwoView.setVisibility(View.VISIBLE);
            countdownHandler.sendEmptyMessageDelayed(101, 240);
        } else {
            step = 0;
            stepOneView.setVisibility(View.VISIBLE);
        }
        resendCodeView.setOnClickListener(clickListener);

        submitButton = (TextView) findViewById(R.id.step_three_btn);
        submitButton.setOnClickListener(clickListener);

        accountManager = SessionManager.getInstance(this);
    }

    /**
     * Uses Android's Patterns.EMAIL_ADDRESS. A failure marks the field and shows a dialog itself,
     * but a later pass does not clear the mark.
     */
    boolean isEmailValid(EditText inputView) {
        String email = inputView.getText().toString();
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            inputView.setSelected(true);
            new AutoDismissDialog(context).setMessageRes(R.string.login_err_email).show();
            return false;
        } else {
            return true;
        }
    }


    /**
     * Requires at least 8 characters. Unlike isEmailValid, it clears the mark when the length
     * passes.
     */
    boolean isPasswordFieldValid(EditText inputView) {
        if (inputView.getText().toString().length() < 8) {
            inputView.setSelected(true);
            new AutoDismissDialog(context).setMessageRes(R.string.user_password_weak).show();
            return false;
        } else {
            inputView.setSelected(false);
            return true;
        }
    }

    /**
     * Fades from the view's current alpha to 0 over 480 ms and sets GONE right after starting.
     */
    public void alphaGone(View view) {
        AlphaAnimation animation = new AlphaAnimation(view.getAlpha(), 0);
        animation.setDuration(480);
        view.startAnimation(animation);
        view.setVisibility(View.GONE);
    }

    /**
     * Always fades from 0 to 1 over 480 ms, whatever the view's alpha was.
     */
    public void alphaShown(View view) {
        AlphaAnimation animation = new AlphaAnimation(0, 1);
        animation.setDuration(480);
        view.startAnimation(animation);
        view.setVisibility(View.VISIBLE);
    }


}
