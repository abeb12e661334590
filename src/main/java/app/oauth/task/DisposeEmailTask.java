/*
 * Submits a verification code to OauthSignApi.disposeAccount for the signed-in user and reports to
 * an OAuthResultCallback through a Handler. An empty body posts onError with an IOException. A
 * non-empty body goes to notifyResponse, which treats only an empty JSON object as success.
 * Exceptions go to notifyError, after the message of two groups of OauthException codes has been
 * rewritten.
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

import oauth.callback.OAuthResultCallback;

import org.json.JSONObject;

public class DisposeEmailTask implements Runnable {
    private Context context;
    private String code;
    private OAuthResultCallback callback;
    /**
     * Created without a Looper, so it posts to the looper of the thread that constructs the task.
     */
    Handler handler = new Handler();

    public DisposeEmailTask(Context context, String code, OAuthResultCallback callback) {
        this.context = context;
        this.code = code;
        this.callback = callback;
    }

    private void notifyNetworkError() {
        if (callback != null) {
            callback.onError(new IOException("response null"));
        }
    }

    private void notifyResponse(String responseStr) {
        if (callback != null) {
            // Whitespace is stripped before comparing, so "{ }" or "{\n}" counts as success; any
            // other body, even valid JSON with fields, becomes an IllegalStateException carrying
            // the raw text.
            if (TextUtils.equals("{}", responseStr.replaceAll("\\s+", ""))) {
                callback.onResult(true);
            } else {
                callback.onError(new IllegalStateException(responseStr));
            }
        }
    }

    private void notifyError(Exception e) {
        if (callback != null) {
            callback.onError(e);
        }
    }

    @Override
    public void run() {
        // No user or a userId of 0 ends the task with no callback at all.
        if (UserState.currentUser == null || UserState.currentUser.userId == 0) {
            return;
        }
        JSONObject jsonParams = new JSONObject();
        int errorCode = -1;
        String errorMsg = "";
        try {
            jsonParams.put("user_id", UserState.currentUser.userId);
            jsonParams.put("code", code);

            String responseStr = OauthSignApi.disposeAccount(context, jsonParams.toString());
            if (TextUtils.isEmpty(responseStr)) {
                Logger.debug("api-oauth", "Disposal email>> failed: response null");
                handler.post(this::notifyNetworkError);
                return;
            }
            Logger.debug("api-oauth", "Disposal email>> responseStr: " + responseStr);
            // The body is passed on unparsed, so the empty-object check in notifyResponse alone
            // decides between onResult(true) and onError.
            handler.post(() -> notifyResponse(responseStr));
        } catch (final Exception e) {
            if (e instanceof OauthException) {
                errorCode = ((OauthException) e).getCode();
                // 10100 gets the invalid-code text, 10101 and 10211 share the expired-code text,
                // and other codes keep their own message.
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
            Logger.debug("api-oauth", "Disposal email>> failed: code = %s, errorMsg = %s", errorCode, e.getMessage());
            handler.post(() -> notifyError(e));
        }
    }
}
