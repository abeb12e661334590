package billing;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import analytics.Analytics;
import app.account.AccountStore;
import app.proxy.UserState;
import app.purchase.BlockTestCallback;
import app.purchase.OrderVerifier;
import app.purchase.PurchaseData;
import app.util.Logger;
import app.util.VipEvents;
import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.stat.executor.TaskExecutor;
import purchase.config.PurchaseConfigManager;
import verify.OrderVerifyRequest;
import vip.VipInfo;

/**
 * Verifies a Google Play subscription purchase with the server and updates the stored VIP state.
 * The server's answer codes are the same as for Huawei orders (see HmsOrderApi): 0 with data is
 * a verified order, 8 names the account the order is bound to, 7 reports the bind limit.
 */
public abstract class CipherUtils {
    private static final String TAG = "CipherUtils";

    public static void verifyOrder(Context context, PurchaseData data, BlockTestCallback callback) {
        Logger.debug(TAG, "verify: " + data);
        TaskExecutor.getInstance().execute(() -> {
            try {
                JSONObject requestBody = new JSONObject();
                if (UserState.currentUser != null) {
                    requestBody.put("token", UserState.currentUser.token);
                    requestBody.put("user_id", UserState.currentUser.userId);
                }
                requestBody.put("orderId", data.getOrderId());
                requestBody.put("packageName", context.getPackageName());
                requestBody.put("productId", data.getProductId());
                requestBody.put("purchaseTime", data.getPurchaseTime());
                requestBody.put("purchase_token", data.getPurchaseToken());
                requestBody.put("data_signature", data.getSignature());
                requestBody.put("non_organic", !PurchaseConfigManager.getInstance().isAvailable(context));

                VpnAgent vpnAgent = VpnAgent.getInstance(context);
                boolean vpnConnected = vpnAgent.isConnected();
                requestBody.put("vpn_connected", String.valueOf(vpnConnected));
                if (vpnConnected) {
                    VpnServer server = vpnAgent.getCurrentServer();
                    if (server != null) {
                        requestBody.put("vpn_country", server.country);
                    }
                }

                String response = OrderVerifyRequest.send(context, requestBody.toString());
                Logger.debug(TAG, "verify response: " + response);
                OrderVerifier.getInstance().removeVerifyingOrder(data.getPurchaseToken());

                if (TextUtils.isEmpty(response)) {
                    if (callback != null) callback.onBlockError(6);
                    return;
                }

                JSONObject jsonResponse = new JSONObject(response);
                int code = jsonResponse.getInt("code");
                JSONObject userJSON = jsonResponse.optJSONObject("data");
                if (code == 0 && userJSON != null) {
                    if (!UserState.isVip()) {
                        Map<String, String> params = new HashMap<>();
                        params.put("country", VipEvents.getCountry(context));
                        params.put("product_id", data.getProductId());
                        params.put("is_wifi", VipEvents.isWifiConnected(context) ? "yes" : "no");
                        Analytics.logEvent(context, "vip_purchase_change_ok", params);
                    }

                    VipInfo vip = new Gson().fromJson(userJSON.toString(), VipInfo.class);
                    vip.setPurchaseType("sub");
                    vip.refresh();
                    if (UserState.currentUser != null) {
                        if (UserState.currentUser.userId == 0) {
                            UserState.currentUser.userId = userJSON.optInt("user_id");
                        }
                        UserState.currentUser.setVipInfo(vip);
                        UserState.saveUser(context, UserState.currentUser, true);
                    }

                    int maxBindCount = userJSON.optInt("max_bind_count");
                    if (maxBindCount != 0) {
                        AccountStore.getInstance(context).setMaxBindCount(maxBindCount);
                    }
                    if (callback != null) callback.onSuccess();
                    return;
                }

                Map<String, String> params = new HashMap<>();
                params.put("country", VipEvents.getCountry(context));
                params.put("product_id", data.getProductId());
                params.put("message", String.valueOf(code));
                params.put("is_wifi", VipEvents.isWifiConnected(context) ? "yes" : "no");
                Analytics.logEvent(context, "vip_purchase_change_fail", params);
                if (callback == null) {
                    return;
                }
                if (code == 8) {
                    if (callback.onBlockName(jsonResponse.optString("email"))) return;
                } else if (code == 7) {
                    int maxBindCount = jsonResponse.optInt("max_bind_count");
                    int vipLevel = userJSON != null ? userJSON.optInt("level") : 0;
                    boolean tryLevel = jsonResponse.optBoolean("enable_bind_account");
                    if (!callback.onBlockCheck(maxBindCount, tryLevel ? vipLevel : -1)) {
                        callback.onBlockError(4);
                    }
                    return;
                }
                callback.onBlockError(6);
            } catch (Exception e) {
                Logger.error(TAG, e, "verify order exception");
                OrderVerifier.getInstance().removeVerifyingOrder(data.getPurchaseToken());
                if (callback != null) callback.onBlockError(0);
            }
        });
    }
}
