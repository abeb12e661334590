/*
 * Registers a third-party platform identity (platform_type 4) for the current user through
 * OauthSignApi.signUp and stores the VIP, social and device data from the reply. Callbacks are
 * posted to the main looper: a parsed reply leads to onSignUpSuccess, while an empty reply or an
 * exception goes to onUnbindFailed. When the reply has no usable vip object and its task_id is not
 * "0", a QueryOauthStatusTask runs synchronously on the same thread. No callback fires when no
 * user is signed in.
 */
package app.oauth.task;

import app.proxy.UserState;

import app.account.AccountStore;
import app.account.ThirdAccount;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import co.mellevel.lib.account.oauth.net.request.OauthSignApi;

import java.io.IOException;

import oauth.callback.AuthCallback;

import org.json.JSONArray;
import org.json.JSONObject;

import vip.VipInfo;

import app.util.Logger;

public class SignUpTask implements Runnable {
    private final Context context;
    private final AuthCallback callback;
    private Handler handler = new Handler(Looper.getMainLooper());
    private String platformUid;
    private String platformToken;

    public SignUpTask(Context context, String uid, String token, AuthCallback callback) {
        this.context = context;
        this.callback = callback;
        this.platformUid = uid;
        this.platformToken = token;
    }

    @Override
    public void run() {
        if (UserState.currentUser == null || UserState.currentUser.userId == 0) {
            return;
        }
        try {
            JSONObject body = new JSONObject();
            body.put("user_id", UserState.currentUser.userId);
            body.put("token", UserState.currentUser.token);
            body.put("platform_uid", platformUid);
            body.put("platform_token", platformToken);
            body.put("platform_type", 4);

            String response = OauthSignApi.signUp(context, body.toString());
            // An empty or null reply is reported as an IOException through onUnbindFailed.
            if (TextUtils.isEmpty(response)) {
                Logger.debug("api-oauth", "Sign up>> response null");
                handler.post(this::notifyIoError);
                return;
            }

            JSONObject js = new JSONObject(response);
            Logger.debug("api-oauth", "Sign up>> response: " + js);
            // Here ok depends only on a non-empty vip object. Unlike sign-in, task_id plays no
            // part in it.
            boolean ok = applyAccountStatus(context, js);
            handler.post(this::notifySuccess);

            String uid = js.optString("social_uid");
            String taskId = js.optString("task_id");
            // For example, a reply with vip {} and task_id "7" gives ok false, so the status query
            // runs. A missing task_id reads as "" and also runs it.
            if (!ok && !"0".equals(taskId)) {
                // Called directly, so the query blocks this thread after onSignUpSuccess has been
                // queued.
                new QueryOauthStatusTask(context, uid, taskId, callback).run();
            }
        } catch (Exception e) {
            Logger.debug("api-oauth", "Sign up>> failed: " + e.getMessage());
            handler.post(() -> notifyException(e));
        }
    }

    private void notifyIoError() {
        if (callback != null) {
            callback.onUnbindFailed(new IOException());
        }
    }

    private void notifySuccess() {
        if (callback != null) {
            callback.onSignUpSuccess();
        }
    }

    private void notifyException(Exception e) {
        if (callback != null) {
            callback.onUnbindFailed(e);
        }
    }

    /**
     * There is no try/catch here, so a storage exception reaches run()'s catch before success is
     * posted and becomes onUnbindFailed.
     */
    private static boolean applyAccountStatus(Context context, JSONObject js) {
        if (js == null) {
            return false;
        }
        boolean ok;
        JSONObject vipJs = js.optJSONObject("vip");
        // Only a subset of VIP fields is refreshed. Type, payment, functions and max bind count
        // keep their previous values.
        if (vipJs != null && vipJs.length() > 0) {
            ok = true;
            //vip Info
            VipInfo vipInfo = UserState.currentUser.getVipInfo();
                vipInfo.setProductId(vipJs.optString("product_id"));
                vipInfo.setProductName(vipJs.optString("product_name"));
                vipInfo.setProductPeriod(vipJs.optString("product_period"));
                vipInfo.setExpireAt(vipJs.optLong("expire_at_ms"));
                vipInfo.setUpdateTime(System.currentTimeMillis());
                vipInfo.setAutoRenew(vipJs.optInt("auto_renew_status") > 0);
                vipInfo.setGracePeriod(vipJs.optInt("in_grace_period"));
                vipInfo.setTrial(vipJs.optInt("is_trial"));
                UserState.currentUser.setVipInfo(vipInfo);

            UserState.saveUser(context, UserState.currentUser, true);
        } else {
            ok = false;
        }

        // Social and device data are stored even when vip is missing, unlike in SignInTask.
        JSONObject socialJs = js.optJSONObject("social");
        if (socialJs != null && socialJs.length() > 0) {
            ThirdAccount account = AccountStore.getInstance(context).getAccountInfo();
            if (account == null) {
                account = new ThirdAccount();
            }

            account.setBoundCount(socialJs.optInt("current_bind_count"));
            account.setAccount(socialJs.optString("email"));
            account.setType(socialJs.optInt("platform_type"));
            account.setSocialUid(socialJs.optString("uid"));
            // task_id is stored as received, so it can be "" or "0".
            account.setTaskId(js.optString("task_id"));
            AccountStore.getInstance(context).saveAccount(account);

            int maxBindCount = socialJs.optInt("max_bind_count");
            // A missing or zero max_bind_count leaves the stored maximum unchanged.
            if (maxBindCount != 0) {
                AccountStore.getInstance(context).setMaxBindCount(maxBindCount);
            }
        }

        JSONArray devicesJs = js.optJSONArray("devices");
        // A missing or empty devices array saves "", clearing any previously stored list.
        if (devicesJs != null && devicesJs.length() > 0) {
            Logger.debug("api-oauth", "Sign up>> Bound devices=" +  devicesJs);
            AccountStore.getInstance(context).saveDevices(devicesJs.toString());
        } else {
            Logger.debug("api-oauth", "SignUpRunnable Query oauth status>> Bound devices list empty");
            AccountStore.getInstance(context).saveDevices("");
        }
        return ok;
    }
}
