/*
 * Signs the current user out. run() sends user_id and token to OauthSignApi.signOut and, on any
 * non-empty reply, clears AccountStore and refreshes the VIP info from the reply before posting
 * success. Callbacks are posted to the main looper: success goes to onSignInSuccess, and an empty
 * reply or an exception goes to onError. Nothing happens, and no callback fires, when no user is
 * signed in.
 */
package app.oauth.task;

import app.proxy.UserState;

import app.account.AccountStore;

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

public class SignOutTask implements Runnable {
    private final Context context;
    private final AuthCallback callback;
    /**
     * Main-looper handler, so callbacks always run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public SignOutTask(Context context, AuthCallback callback) {
        this.context = context;
        this.callback = callback;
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
            String response = OauthSignApi.signOut(context, body.toString());
            // An empty or null reply leaves stored account data untouched and reports an
            // IOException.
            if (TextUtils.isEmpty(response)) {
                Logger.debug("api-oauth", "Sign out>> failed: response null");
                handler.post(this::notifyIoError);
                return;
            }

            // The reply is parsed before the store is cleared, so malformed JSON throws to onError
            // with the stored account still intact.
            JSONObject js = new JSONObject(response);
            // reset data
            AccountStore.getInstance(context).clear();
            Logger.debug("api-oauth", "Sign out>> response: " + js);
            // applyVipInfo catches its own exceptions, so success is posted even when the VIP
            // update fails partway.
            applyVipInfo(context, js);
            handler.post(this::notifySuccess);

        } catch (Exception e) {
            Logger.debug("api-oauth", "Sign out>> failed: " + e.getMessage());
            handler.post(() -> notifyException(e));
        }
    }

    private void notifyIoError() {
        if (callback != null) {
            callback.onError(new IOException());
        }
    }

    private void notifySuccess() {
        if (callback != null) {
            callback.onSignInSuccess();
        }
    }

    private void notifyException(Exception e) {
        if (callback != null) {
            callback.onError(e);
        }
    }

    /**
     * Only a null vip is skipped, so an empty vip object still runs the updates with default
     * values, such as empty strings and 0. effective_at_ms is read from vip itself rather than
     * from payment, and the payment platform is not touched.
     */
    private static void applyVipInfo(Context context, JSONObject js) {
        if (js == null) {
            return;
        }
        JSONObject vipJs = js.optJSONObject("vip");
        if (vipJs == null) {
            return;
        }
        try {
            VipInfo vipInfo = UserState.currentUser.getVipInfo();
                vipInfo.setProductId(vipJs.optString("product_id"));
                vipInfo.setProductName(vipJs.optString("product_name"));
                vipInfo.setProductPeriod(vipJs.optString("product_period"));
                vipInfo.setExpireAt(vipJs.optLong("expire_at_ms"));
                vipInfo.setUpdateTime(System.currentTimeMillis());
                vipInfo.setAutoRenew(vipJs.optInt("auto_renew_status") > 0);
                vipInfo.setTrial(vipJs.optInt("is_trial"));
                // Clearing first means the country and streaming lists afterwards hold only the
                // entries in this reply.
                vipInfo.clearFunctions();
                vipInfo.setGracePeriod(vipJs.optInt("in_grace_period"));
                vipInfo.setEffectiveAt(vipJs.optLong("effective_at_ms"));
                vipInfo.setType(vipJs.optString("type"));
                JSONObject paymentJs = vipJs.optJSONObject("payment");
                // Only level and order id come from payment. Without a payment object both keep
                // their previous values.
                if (paymentJs != null) {
                    vipInfo.setLevel(paymentJs.optInt("level"));
                    vipInfo.setOrderId(paymentJs.optString("order_id"));
                }
                JSONArray functionJs = vipJs.optJSONArray("functions");
                if (functionJs != null && functionJs.length() > 0) {
                    for (int i = 0; i < functionJs.length(); i++) {
                        // A matching entry without a value array throws here, and the catch below
                        // stops the remaining updates.
                        if (TextUtils.equals("country", functionJs.getJSONObject(i).optString("type"))) {
                            JSONArray countries = functionJs.getJSONObject(i).getJSONArray("value");
                            if (countries.length() > 0) {
                                for (int j = 0; j < countries.length(); j++) {
                                    vipInfo.addCountry(countries.getString(j));
                                }
                            }
                        }
                        if (TextUtils.equals("streaming", functionJs.getJSONObject(i).optString("type"))) {
                            JSONArray countries = functionJs.getJSONObject(i).getJSONArray("value");
                            if (countries.length() > 0) {
                                for (int j = 0; j < countries.length(); j++) {
                                    vipInfo.addStreaming(countries.getString(j));
                                }
                            }
                        }
                    }
                }

                UserState.currentUser.setVipInfo(vipInfo);

            // Reached only when every update above succeeded.
            UserState.saveUser(context, UserState.currentUser, true);

        } catch (Exception e) {
            // Errors are only printed, and the caller is not told the VIP info is stale.
            e.printStackTrace();
        }
    }
}
