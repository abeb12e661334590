/*
 * Sends a verification code and a new password to OauthSignApi.resetPassword and reports to a
 * SignInCallback through a Handler. The same password fills both the new and the confirmation
 * field. Any non-empty JSON body counts as success and is reported through onCancel. An empty body
 * or any exception, including a body that is not JSON, goes to onError.
 */
package app.oauth.task;

import app.util.Logger;
import app.proxy.UserState;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import co.mellevel.lib.account.oauth.net.request.OauthSignApi;

import java.io.IOException;

import oauth.callback.SignInCallback;

import org.json.JSONObject;

public class ResetPasswordTask implements Runnable {
    private Context context;
    private String code;
    private SignInCallback callback;
    /**
     * Built without a Looper, so callbacks run on the looper of the thread that constructs the
     * task.
     */
    Handler handler = new Handler();
    private String newPassword;

    public ResetPasswordTask(Context context, String code, String newPassword, SignInCallback callback) {
        this.context = context;
        this.code = code;
        this.newPassword = newPassword;
        this.callback = callback;
    }

    private void notifyNetworkError() {
        if (callback != null) {
            callback.onError(new IOException());
        }
    }

    private void notifySuccess() {
        if (callback != null) {
            callback.onCancel();
        }
    }

    private void notifyError(Exception e) {
        if (callback != null) {
            callback.onError(e);
        }
    }

    @Override
    public void run() {
        // With no user or a userId of 0, no request is made and no callback fires.
        if (UserState.currentUser == null || UserState.currentUser.userId == 0) {
            return;
        }
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("service", 1);
            jsonParams.put("business", 1);
            jsonParams.put("code", code);
            jsonParams.put("new_password", newPassword);
            // Both fields take the one value, so the confirmation sent here always matches the new
            // password.
            jsonParams.put("new_password_confirmation", newPassword);
            String responseStr = OauthSignApi.resetPassword(context, jsonParams.toString());
            if (TextUtils.isEmpty(responseStr)) {
                Logger.debug("api-oauth", "Reset password>> failed: response null");
                handler.post(this::notifyNetworkError);
                return;
            }
            // Parsed only to check that it is JSON and to log it; its contents do not change the
            // outcome.
            JSONObject jsonObject = new JSONObject(responseStr);
            Logger.debug("api-oauth", "Reset password>> response: " + jsonObject);
            handler.post(this::notifySuccess);
        } catch (final Exception e) {
            Logger.debug("api-oauth", "Reset password>> failed: " + e.getMessage());
            handler.post(() -> notifyError(e));
        }
    }
}
