/*
 * Requests a verification code for the current user and reports the outcome to a SignInCallback.
 * run() builds a JSON body and calls OauthSignApi.sendVerifyCode synchronously. Every outcome is
 * posted through the handler, so handleResponse and the callback run on the looper of the thread
 * that built the task. When no user is signed in (currentUser null or userId 0), run() returns at
 * once and the callback is never invoked.
 */
package app.oauth.task;

import app.util.Logger;

import app.proxy.UserState;

import app.account.AccountStore;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import oauth.callback.SignInCallback;

import co.mellevel.lib.account.oauth.core.OauthException;
import co.mellevel.lib.account.oauth.net.request.OauthSignApi;

import java.io.IOException;

import org.json.JSONObject;

public class SendVerifyCodeTask implements Runnable {

    /**
     * The no-argument Handler binds to the constructing thread's Looper, so the task must be
     * created on a thread that has one, or construction throws.
     */
    Handler handler = new Handler();
    private Context context;
    private int business;
    private String address;
    private SignInCallback callback;

    public SendVerifyCodeTask(Context context, String address, int business, SignInCallback callback) {
        this.context = context;
        this.address = address;
        this.callback = callback;
        this.business = business;
    }

    @Override
    public void run() {
        if (UserState.currentUser == null || UserState.currentUser.userId == 0) {
            return;
        }
        try {
            JSONObject body = new JSONObject();
            body.put("service", 1);
            body.put("business", business);
            // user_id is left out only when business is 1, and sent for every other business
            // value.
            if (business != 1) {
                body.put("user_id", UserState.currentUser.userId);
            }
            body.put("address", address);


            String response = OauthSignApi.sendVerifyCode(context, body.toString());
            // An empty or null reply is reported as a plain IOException, not as a parse error.
            if (TextUtils.isEmpty(response)) {
                Logger.debug("api-oauth", "Send verify code>> failed: response null");
                handler.post(() -> notifyIoError());
                return;
            }
            JSONObject js = new JSONObject(response);
            Logger.debug("api-oauth", "Send verify code>> response: " + js);
            // A reply missing status or code reads as -1, so a reply without status counts as a
            // failure.
            int status = js.optInt("status", -1);
            int code = js.optInt("code", -1);
            handler.post(() -> handleResponse(status, code));

        } catch (Exception e) {
            Logger.debug("api-oauth", "Send verify code>> failed: " + e.getMessage());
            handler.post(() -> notifyException(e));
        }
    }

    private void notifyIoError() {
        if (callback != null) {
            callback.onFailed(new IOException());
        }
    }

    private void notifyException(Exception e) {
        if (callback != null) {
            callback.onFailed(e);
        }
    }

    private void handleResponse(int status, int code) {
        // The sent mark is stored before the callback check, so it is recorded even when no
        // callback was given.
        if (status == 0) {
            AccountStore.getInstance(context).markVerifyCodeSent();
        }
        if (callback == null) {
            return;
        }
        if (status == 0) {
            callback.onComplete();
        } else {
            // Only code 10102 maps to OauthException. For example, status 1 with code 10102 gives
            // OauthException, while status 1 with code 500 gives IllegalStateException.
            if (10102 == code) {
                callback.onFailed(new OauthException(code, "Request is too frequent, please retry later."));
            } else {
                callback.onFailed(new IllegalStateException("Verify Code Status exception"));
            }
        }
    }
}
