/*
 * Polls the status of a third-party sign-in task. When the task completes, it copies the returned
 * membership, social account and bound-device data into local state, then signals the AuthCallback
 * on the main thread. run() sends user_id, social_uid and task_id to OauthSignApi.querySignStatus
 * and reads task.task_status. A status of 1 saves the data and posts onSignOutSuccess, 0 schedules
 * another run of this same instance a second later, and any other value posts an error. retryCount
 * lives on the instance, so it carries across these reruns and caps the polling. Every failure,
 * including a timeout, is reported through onSignInError.
 */
package app.oauth.task;

import app.account.AccountStore;
import app.account.ThirdAccount;
import app.util.Logger;
import app.proxy.UserState;
import vip.VipInfo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import co.mellevel.lib.account.oauth.core.OauthException;
import co.mellevel.lib.account.oauth.net.request.OauthSignApi;
import co.mellevel.lib.stat.executor.TaskExecutor;

import java.io.IOException;

import oauth.callback.AuthCallback;

import org.json.JSONArray;
import org.json.JSONObject;

public class QueryOauthStatusTask implements Runnable {

    private final Context context;
    private final AuthCallback callback;
    private String socialUid;
    /**
     * Sent with every query; the task id stored in ThirdAccount after success comes from the
     * response's task.task_id and not from this field.
     */
    private String taskId;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Counts pending replies across reruns of this instance and is never reset, so reusing an
     * instance starts from the count it ended on.
     */
    private int retryCount = 0;

    public QueryOauthStatusTask(Context context, String socialUid, String taskId, AuthCallback callback) {
        this.context = context;
        this.callback = callback;
        this.socialUid = socialUid;
        this.taskId = taskId;
    }

    private void notifyNetworkError() {
        if (callback != null) {
            callback.onSignInError(new IOException());
        }
    }

    private void notifySuccess() {
        if (callback != null) {
            callback.onSignOutSuccess();
        }
    }

    private void retryQuery() {
        // Resubmits this same object to the shared executor, which is why retryCount and the
        // request fields persist between polls.
        TaskExecutor.getInstance().execute(this);
    }

    private void notifyTimeout() {
        if (callback != null) {
            // Used once polling runs out; notifyServerError uses code 3 for any task status other
            // than 0 or 1.
            callback.onSignInError(new OauthException(2));
        }
    }

    private void notifyServerError() {
        if (callback != null) {
            callback.onSignInError(new OauthException(3));
        }
    }

    private void notifyError(Exception e) {
        if (callback != null) {
            callback.onSignInError(e);
        }
    }

    private static void saveVipStatus(Context context, JSONObject resp, String taskId) {
        if (resp == null) {
            return;
        }
        JSONObject vipObject = resp.optJSONObject("vip");
        // Without a non-empty vip object nothing is saved, including the social account and device
        // sections further down.
        if (vipObject == null || vipObject.length() <= 0) {
            return;
        }
        try {
            // Changes the VipInfo the current user already holds; missing numbers read as 0 and
            // missing strings as empty through the opt getters.
            VipInfo vipInfo = UserState.currentUser.getVipInfo();
            // max_bind_count is read from the top-level response, not from the vip object.
            vipInfo.setMaxBindCount(resp.optInt("max_bind_count"));
            vipInfo.setProductId(vipObject.optString("product_id"));
            vipInfo.setProductName(vipObject.optString("product_name"));
            vipInfo.setProductPeriod(vipObject.optString("product_period"));
            vipInfo.setExpireAt(vipObject.optLong("expire_at_ms"));
            vipInfo.setUpdateTime(System.currentTimeMillis());
            vipInfo.setType(vipObject.optString("type"));
            vipInfo.setAutoRenew(vipObject.optInt("auto_renew_status") > 0);
            vipInfo.setTrial(vipObject.optInt("is_trial"));
            // Called before the functions array is read, so the country and streaming entries
            // added below follow it.
            vipInfo.clearFunctions();
            vipInfo.setGracePeriod(vipObject.optInt("in_grace_period"));
            JSONObject payObject = vipObject.optJSONObject("payment");
            // When there is no payment object, the payment fields keep their earlier values.
            if (payObject != null) {
                vipInfo.setPaymentPlatform(payObject.optInt("platform"));
                vipInfo.setEffectiveAt(payObject.optLong("effective_at_ms"));
                vipInfo.setLevel(payObject.optInt("level"));
                vipInfo.setOrderId(payObject.optString("order_id"));
            }

            JSONArray functionArray = vipObject.optJSONArray("functions");
            if (functionArray != null && functionArray.length() > 0) {
                for (int i = 0; i < functionArray.length(); i++) {
                    // Entries are matched on their type: "country" and "streaming" add their value
                    // strings, and other types are ignored. getJSONArray throws when value is
                    // missing, which skips the rest of this method through the catch below.
                    if (TextUtils.equals("country", functionArray.getJSONObject(i).optString("type"))) {
                        JSONArray countryArray = functionArray.getJSONObject(i).getJSONArray("value");
                        if (countryArray.length() > 0) {
                            for (int j = 0; j < countryArray.length(); j++) {
                                vipInfo.addCountry(countryArray.getString(j));
                            }
                        }
                    }

                    if (TextUtils.equals("streaming", functionArray.getJSONObject(i).optString("type"))) {
                        JSONArray streamArray = functionArray.getJSONObject(i).getJSONArray("value");
                        if (streamArray.length() > 0) {
                            for (int k = 0; k < streamArray.length(); k++) {
                                vipInfo.addStreaming(streamArray.getString(k));
                            }
                        }
                    }
                }
            }
            UserState.currentUser.setVipInfo(vipInfo);
            // The user is persisted before the social and device sections, so an exception in
            // those still leaves the new membership data saved.
            UserState.saveUser(context, UserState.currentUser, true);

            JSONObject account = resp.optJSONObject("social");
            if (account != null && account.length() > 0) {
                // Updates the stored ThirdAccount in place, or starts a new one when none is
                // stored yet.
                ThirdAccount thirdAccount = AccountStore.getInstance(context).getAccountInfo();
                if (thirdAccount == null) {
                    thirdAccount = new ThirdAccount();
                }
                thirdAccount.setBoundCount(account.optInt("current_bind_count"));
                thirdAccount.setAccount(account.optString("email"));
                thirdAccount.setType(account.optInt("platform_type"));
                thirdAccount.setSocialUid(account.optString("uid"));
                thirdAccount.setTaskId(taskId);
                AccountStore.getInstance(context).saveAccount(thirdAccount);
                int maxBindCount = account.optInt("max_bind_count");
                // A zero or missing max_bind_count leaves the stored limit unchanged.
                if (maxBindCount != 0) {
                    AccountStore.getInstance(context).setMaxBindCount(maxBindCount);
                }
            }
            JSONArray arr = resp.optJSONArray("devices");
            // A missing or empty devices array clears the stored list with an empty string.
            if (arr == null || arr.length() == 0) {
                Logger.debug("api-oauth", "Query oauth status>> Bound devices list empty");
                AccountStore.getInstance(context).saveDevices("");
            } else {
                Logger.debug("api-oauth", "Query oauth status>> Bound devices=" + arr);
                AccountStore.getInstance(context).saveDevices(arr.toString());
            }
        } catch (Exception e) {
            // Exceptions here are only printed; run() still posts the success callback afterwards.
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        if (UserState.currentUser == null || UserState.currentUser.userId == 0) {
            return;
        }
        Logger.debug("api-oauth", "Query oauth status starting...");
        JSONObject params = new JSONObject();
        try {
            params.put("user_id", UserState.currentUser.userId);
            params.put("social_uid", socialUid);
            params.put("task_id", taskId);
            String responseStr = OauthSignApi.querySignStatus(context, params.toString());
            if (TextUtils.isEmpty(responseStr)) {
                Logger.debug("api-oauth", "Query oauth status failed: response null");
                handler.post(this::notifyNetworkError);
                return;
            }
            JSONObject jsonObject = new JSONObject(responseStr);
            JSONObject secObject = jsonObject.optJSONObject("task");
            // With no task object the status stays 0 and is treated as pending, so such a reply is
            // polled until the retry limit.
            int status = 0;
            String thirdTaskId = "";
            if (secObject != null) {
                status = secObject.optInt("task_status");
                thirdTaskId = secObject.optString("task_id");
            }

            if (status == 1) {
                Logger.debug("api-oauth", "Query oauth status response: " + jsonObject);
                saveVipStatus(context, jsonObject, thirdTaskId);
                handler.post(this::notifySuccess);
            } else if (status == 0) {
                // Task still pending: poll again after a second, at most 8 times
                if (retryCount < 8) {
                    // Traced: the first pending reply makes the count 1, and the ninth query's
                    // pending reply finds 8 and times out, so up to nine queries are sent with
                    // eight one-second waits.
                    retryCount++;
                    Logger.debug("api-oauth", "Query oauth status current times:" + retryCount);
                    // The wait happens on the main-looper handler, but retryQuery hands the next
                    // query to TaskExecutor instead of running it on the handler's thread.
                    handler.postDelayed(this::retryQuery, 1000);
                } else {
                    Logger.debug("api-oauth", "Query oauth status failed: query overtimes");
                    handler.post(this::notifyTimeout);
                }
            } else {
                Logger.debug("api-oauth", "Query oauth status failed: query status server exception");
                handler.post(this::notifyServerError);
            }
        } catch (final Exception e) {
            Logger.debug("api-oauth", "Query oauth status failed: " + e.getMessage());
            handler.post(() -> notifyError(e));
        }
    }
}
