/*
 * Fetches the devices bound to the signed-in user, stores them in AccountStore, then signals the
 * AuthCallback on the main thread. run() calls OauthSignApi.queryBinding, parses the body and
 * saves its devices array through saveBoundDevices. It then posts onLoading as the success signal.
 * An empty body or any exception posts onUnbindError instead.
 */
package app.oauth.task;

import app.account.AccountStore;
import app.util.Logger;
import app.proxy.UserState;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import co.mellevel.lib.account.oauth.net.request.OauthSignApi;

import java.io.IOException;

import oauth.callback.AuthCallback;

import org.json.JSONArray;
import org.json.JSONObject;

public class QueryDevicesTask implements Runnable {

    private final Context context;
    private final AuthCallback callback;
    /**
     * Bound to the main looper, so callbacks reach the UI thread whichever thread runs the task.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public QueryDevicesTask(Context context, AuthCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * An empty response and an exception both report through onUnbindError.
     */
    private void notifyNetworkError() {
        if (callback != null) {
            callback.onUnbindError(new IOException());
        }
    }

    private void notifySuccess() {
        if (callback != null) {
            callback.onLoading();
        }
    }

    private void notifyError(Exception e) {
        if (callback != null) {
            callback.onUnbindError(e);
        }
    }

    private static void saveBoundDevices(Context context, JSONObject resp) {
        if (resp == null) {
            return;
        }
        JSONArray arr = resp.optJSONArray("devices");
        // A missing or empty devices array clears the stored list by saving an empty string
        // instead of keeping the old value.
        if (arr == null || arr.length() == 0) {
            Logger.debug("api-oauth", "Query devices>>Bound devices list empty");
            AccountStore.getInstance(context).saveDevices("");
        } else {
            Logger.debug("api-oauth", "Query devices>>Bound devices=" + arr);
            AccountStore.getInstance(context).saveDevices(arr.toString());
        }
    }

    @Override
    public void run() {
        if (UserState.currentUser == null || UserState.currentUser.userId == 0) {
            return;
        }
        Logger.debug("api-oauth", "Query devices>> starting...");
        JSONObject params = new JSONObject();
        try {
            params.put("user_id", UserState.currentUser.userId);
            String responseStr = OauthSignApi.queryBinding(context, params.toString());
            if (TextUtils.isEmpty(responseStr)) {
                Logger.debug("api-oauth", "Query devices>> failed: response null");
                handler.post(this::notifyNetworkError);
                return;
            }
            JSONObject resp = new JSONObject(responseStr);
            Logger.debug("api-oauth", "Query devices>> response: " + resp);
            // The store is written before the success post, so a listener reading AccountStore in
            // onLoading sees the new list; a non-JSON body throws above and skips both steps.
            saveBoundDevices(context, resp);
            handler.post(this::notifySuccess);
        } catch (final Exception e) {
            Logger.debug("api-oauth", "Query devices>> failed: " + e.getMessage());
            handler.post(() -> notifyError(e));
        }
    }
}
