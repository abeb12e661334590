/*
 * Validates a verification code with the account service on the calling thread and reports the
 * result to a SignInCallback through a Handler. run() builds the JSON request and calls
 * OauthSignApi.validateVerifyCode. It then posts one notify method: an IOException for an empty
 * body, onStart for a status of 1, and onFailure for anything else. Some OauthException codes get
 * a readable message attached before they are passed on. When there is no signed-in user, nothing
 * is sent and nothing is reported.
 */
package app.oauth.task;

import app.util.Logger;
import app.proxy.UserState;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import co.mellevel.lib.account.oauth.core.OauthException;
import co.mellevel.lib.account.oauth.net.request.OauthSignApi;

import java.io.IOException;

import oauth.callback.SignInCallback;

import org.json.JSONObject;

public class CheckVerifyCodeTask implements Runnable {
    private Context context;
    private String code;
    private SignInCallback callback;
    /**
     * A Handler built with no Looper binds to the looper of the thread that constructs the task,
     * so callbacks run there and not on the thread executing run(); constructing on a thread
     * without a looper throws.
     */
    Handler handler = new Handler();
    private int business;

    public CheckVerifyCodeTask(Context context, String code, int business, SignInCallback callback) {
        this.context = context;
        this.code = code;
        this.callback = callback;
        this.business = business;
    }

    private void notifyNetworkError() {
        if (callback != null) {
            callback.onFailure(new IOException());
        }
    }

    private void notifyCheckResult(int status) {
        if (callback != null) {
            // Only a status of exactly 1 counts as success; run() reads a missing status as -1,
            // which lands in the failure branch.
            if (status == 1) {
                callback.onStart();
            } else {
                callback.onFailure(new IllegalStateException("Check Code Status exception"));
            }
        }
    }

    private void notifyError(Exception e) {
        if (callback != null) {
            callback.onFailure(e);
        }
    }

    @Override
    public void run() {
        // Returns without touching the callback, so a caller waiting for a result gets no
        // notification when the user is missing or the userId is 0.
        if (UserState.currentUser == null || UserState.currentUser.userId == 0) {
            return;
        }
        JSONObject jsonParams = new JSONObject();
        int errorCode = -1;
        String errorMsg = "";
        try {
            jsonParams.put("service", 1);
            jsonParams.put("business", business);
            // user_id is sent only when business is not 1; with business 1 the request carries
            // just service, business and code.
            if (business != 1) {
                jsonParams.put("user_id", UserState.currentUser.userId);
            }
            jsonParams.put("code", code);
            String responseStr = OauthSignApi.validateVerifyCode(context, jsonParams.toString());
            Logger.debug("api-oauth", "checkVerifyCode >> responseStr: " + responseStr);
            if (TextUtils.isEmpty(responseStr)) {
                Logger.debug("api-oauth", "Check verify code>> failed: response null");
                handler.post(this::notifyNetworkError);
                return;
            }
            // A body that is not JSON throws here and is reported through notifyError instead of
            // notifyCheckResult.
            JSONObject jsonObject = new JSONObject(responseStr);
            Logger.debug("api-oauth", "Check verify code>> response: " + jsonObject);
            final int status = jsonObject.optInt("status", -1);
            handler.post(() -> notifyCheckResult(status));
        } catch (final Exception e) {
            if (e instanceof OauthException) {
                errorCode = ((OauthException) e).getCode();
                // Codes 10100, 10101 and 10211 replace the exception's message with the text
                // shown; any other code or exception type reaches the callback unchanged.
                switch (errorCode) {
                    case 10100:
                        errorMsg = "Please enter a valid code.";
                        ((OauthException) e).setErrorMsg(errorMsg);
                        break;
                    case 10211:
                    case 10101:
                        errorMsg = "Verification code expired. Please resend validating email.";
                        ((OauthException) e).setErrorMsg(errorMsg);
                        break;
                }
            }
            Logger.debug("api-oauth", "Check verify code>> failed: code = %s, errorMsg = %s ", errorCode, e.getMessage());
            handler.post(() -> notifyError(e));
        }
    }
}
