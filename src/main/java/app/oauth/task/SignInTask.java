/*
 * Signs the current user in with a third-party platform identity (platform_type 4), optionally
 * asking to unbind listed devices, and stores the VIP, social-account and device data from the
 * reply. run() calls OauthSignApi.signIn on the calling thread. applyAccountStatus then writes the
 * reply into UserState.currentUser and AccountStore, and callbacks are posted to the main looper.
 * A normal reply is reported through callback.onCancel and failures through onRestoreError. When
 * the reply was not fully applied and its task_id is not "0", a QueryOauthStatusTask runs
 * synchronously on the same thread.
 */
package app.oauth.task;

import app.proxy.UserState;

import app.account.AccountStore;
import app.account.ThirdAccount;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import co.mellevel.lib.account.oauth.core.Device;
import co.mellevel.lib.account.oauth.net.request.OauthSignApi;

import java.io.IOException;
import java.util.List;

import oauth.callback.AuthCallback;

import org.json.JSONArray;
import org.json.JSONObject;

import vip.VipInfo;

import app.util.Logger;

public class SignInTask implements Runnable {
    private final Context context;
    private final AuthCallback callback;
    /**
     * Bound to the main looper, so callbacks run on the UI thread whichever thread executes run().
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private String platformUid;
    private String platformToken;
    /**
     * Raw list. Each element is cast to Device in run(), so any other element type throws
     * ClassCastException, which is reported through onRestoreError.
     */
    private List unbindDevices;

    /**
     * This constructor leaves unbindDevices null, so no unbind_devices key is sent.
     */
    public SignInTask(Context context, String uid, String token, AuthCallback callback) {
        this.context = context;
        this.callback = callback;
        this.platformUid = uid;
        this.platformToken = token;
    }

    public SignInTask(Context context, String uid, String token, List unbindDevices, AuthCallback callback) {
        this.context = context;
        this.callback = callback;
        this.platformUid = uid;
        this.platformToken = token;
        this.unbindDevices = unbindDevices;
    }

    private void notifyIoError() {
        if (callback != null) {
            callback.onRestoreError(new IOException());
        }
    }

    private void notifySuccess() {
        if (callback != null) {
            callback.onCancel();
        }
    }

    private void notifyException(Exception e) {
        if (callback != null) {
            callback.onRestoreError(e);
        }
    }

    @Override
    public void run() {
        // With no signed-in user the task ends silently and no callback fires.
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
            // unbind_devices is added only for a non-empty list. Each entry carries just app_type
            // and user_id.
            if (unbindDevices != null && !unbindDevices.isEmpty()) {
                JSONArray array = new JSONArray();
                for (Object item : unbindDevices) {
                    Device device = (Device) item;
                    JSONObject js = new JSONObject();
                    js.put("app_type", device.appType);
                    js.put("user_id", device.userId);
                    array.put(js);
                }
                body.put("unbind_devices", array);
            }
            String response = OauthSignApi.signIn(context, body.toString());
            // An empty or null reply becomes an IOException passed to onRestoreError.
            if (TextUtils.isEmpty(response)) {
                Logger.debug("api-oauth", "Sign in>> response null");
                handler.post(this::notifyIoError);
                return;
            }

            JSONObject js = new JSONObject(response);
            // Account data is written on this thread before onCancel is posted, and onCancel is
            // posted whether ok is true or false.
            boolean ok = applyAccountStatus(context, js);

            Logger.debug("api-oauth", "sign in>> response: " + js);
            handler.post(this::notifySuccess);

            String uid = js.optString("social_uid");
            String taskId = js.optString("task_id");
            // An absent task_id reads as "", which is not "0", so a false ok with no task_id still
            // starts the status query. For example, ok false with task_id "0" skips it.
            if (!ok && !"0".equals(taskId)) {
                // run() is called directly rather than posted, so the query blocks this thread
                // after the success callback is already queued, and it receives the same callback.
                new QueryOauthStatusTask(context, uid, taskId, callback).run();
            }
        } catch (Exception e) {
            Logger.debug("api-oauth", "sign in>> failed: " + e.getMessage());
            // Failures while building the body, casting devices, calling the API or parsing the
            // reply all end here.
            handler.post(() -> notifyException(e));
        }
    }

    /**
     * Returns true only when task_id is non-empty and not "0" and vip is a non-empty object. It
     * returns false if storing throws midway.
     */
    private static boolean applyAccountStatus(Context context, JSONObject js) {
        if (js == null) {
            return false;
        }
        // optString yields "" for a missing key, which the isEmpty check rejects.
        String taskId = js.optString("task_id");
        if (TextUtils.isEmpty(taskId) || "0".equals(taskId)) {
            return false;
        }
        JSONObject vipJs = js.optJSONObject("vip");
        // A missing or empty vip object returns before anything is written, so social and device
        // data are not stored either.
        if (vipJs == null || vipJs.length() <= 0) {
            return false;
        }
        // Any exception from here on returns false, and fields stored before the failure stay
        // written.
        try {
            //vip Info
            VipInfo vipInfo = UserState.currentUser.getVipInfo();
                // max_bind_count is read from the top-level reply, not from the vip object.
                vipInfo.setMaxBindCount(js.optInt("max_bind_count"));
                vipInfo.setProductId(vipJs.optString("product_id"));
                vipInfo.setProductName(vipJs.optString("product_name"));
                vipInfo.setProductPeriod(vipJs.optString("product_period"));
                vipInfo.setExpireAt(vipJs.optLong("expire_at_ms"));
                vipInfo.setUpdateTime(System.currentTimeMillis());
                vipInfo.setType(vipJs.optString("type"));
                vipInfo.setAutoRenew(vipJs.optInt("auto_renew_status") > 0);
                vipInfo.setTrial(vipJs.optInt("is_trial"));
                // Functions are cleared before the country and streaming lists are rebuilt, so the
                // stored lists hold only this reply's entries.
                vipInfo.clearFunctions();
                vipInfo.setGracePeriod(vipJs.optInt("in_grace_period"));
                JSONObject paymentJs = vipJs.optJSONObject("payment");
                // Without a payment object, the previous platform, effective time, level and order
                // id are kept.
                if (paymentJs != null) {
                    vipInfo.setPaymentPlatform(paymentJs.optInt("platform"));
                    vipInfo.setEffectiveAt(paymentJs.optLong("effective_at_ms"));
                    vipInfo.setLevel(paymentJs.optInt("level"));
                    vipInfo.setOrderId(paymentJs.optString("order_id"));
                }

                JSONArray functions = vipJs.optJSONArray("functions");
                if (functions != null && functions.length() > 0) {
                    for (int i = 0; i < functions.length(); i++) {
                        // Each function entry is matched by type and entries of other types are
                        // ignored. value is read with getJSONArray, so a matching entry without a
                        // value array throws and the method returns false.
                        if (TextUtils.equals("country", functions.getJSONObject(i).optString("type"))) {
                            JSONArray countries = functions.getJSONObject(i).getJSONArray("value");
                            if (countries.length() > 0) {
                                for (int j = 0; j < countries.length(); j++) {
                                    vipInfo.addCountry(countries.getString(j));
                                }
                            }
                        }
                        if (TextUtils.equals("streaming", functions.getJSONObject(i).optString("type"))) {
                            JSONArray countries = functions.getJSONObject(i).getJSONArray("value");
                            if (countries.length() > 0) {
                                for (int j = 0; j < countries.length(); j++) {
                                    vipInfo.addStreaming(countries.getString(j));
                                }
                            }
                        }
                    }
                }

                UserState.currentUser.setVipInfo(vipInfo);

            // The user is saved before the social and device data, so a later failure still leaves
            // the new VIP info persisted.
            UserState.saveUser(context, UserState.currentUser, true);


            JSONObject socialJs = js.optJSONObject("social");
            if (socialJs != null && socialJs.length() > 0) {
                // An existing account is updated in place, so fields not set below keep their
                // stored values. A new ThirdAccount is used only when none is stored.
                ThirdAccount account = AccountStore.getInstance(context).getAccountInfo();
                if (account == null) {
                    account = new ThirdAccount();
                }

                account.setBoundCount(socialJs.optInt("current_bind_count"));
                account.setAccount(socialJs.optString("email"));
                account.setType(socialJs.optInt("platform_type"));
                account.setSocialUid(socialJs.optString("uid"));
                account.setTaskId(taskId);
                AccountStore.getInstance(context).saveAccount(account);

                int maxBindCount = socialJs.optInt("max_bind_count");
                // A missing or zero max_bind_count leaves the stored maximum unchanged.
                if (maxBindCount != 0) {
                    AccountStore.getInstance(context).setMaxBindCount(maxBindCount);
                }
            }

            JSONArray devicesJs = js.optJSONArray("devices");
            // A missing or empty devices array stores "", replacing any previously saved list.
            if (devicesJs != null && devicesJs.length() > 0) {
                Logger.debug("api-oauth", "Query oauth status>> Bound devices" + devicesJs);
                AccountStore.getInstance(context).saveDevices(devicesJs.toString());
            } else {
                Logger.debug("api-oauth", "SignInRunnable Query oauth status>> Bound devices list empty");
                AccountStore.getInstance(context).saveDevices("");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
