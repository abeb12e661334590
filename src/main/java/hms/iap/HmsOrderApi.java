/*
 * Sends a completed Huawei purchase to the order-verification server and applies the answer.
 * verifyOrder first fetches the product's details, then on TaskExecutor builds a JSON body with
 * user credentials, order fields, price and VPN state and posts it with OrderVerifyRequest. On
 * code 0 it stores the returned VIP info on the current user. The outcome goes to the
 * BlockTestCallback as onSuccess, a hook chosen by the server code, or onBlockError with 0, 4 or
 * 6.
 */
package hms.iap;

import app.util.Logger;

import app.proxy.UserState;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.stat.executor.TaskExecutor;

import com.google.gson.Gson;

import app.purchase.BlockTestCallback;
import app.purchase.OrderVerifier;
import app.purchase.ProductDetail;
import app.purchase.PurchaseData;
import app.purchase.PurchaseManager;

import app.util.VipEvents;
import app.account.AccountStore;
import purchase.config.PurchaseConfigManager;
import analytics.Analytics;
import track.AdjustHelper;
import free.vpn.unblock.proxy.freenetvpn.R;
import verify.OrderVerifyRequest;
import vip.AuthInfo;
import vip.VipInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public abstract class HmsOrderApi {

    public static void verifyOrder(Context context, PurchaseData data, BlockTestCallback callback) {

        Logger.debug("HmsOrderApi", "verify: " + data);
        List<String> productIds = new ArrayList<>();
        productIds.add(data.getProductId());
        // The detail callback hands the rest of the work to TaskExecutor, so the request and JSON
        // handling run there.
        PurchaseManager.getInstance().obtainProductDetail(context, productIds, detailList -> TaskExecutor.getInstance().execute(() -> {
            ProductDetail productDetail = null;
            // Only the detail whose id equals the purchased product is used; without one, price
            // stays 0 and currency null.
            if (detailList != null && !detailList.isEmpty()) {
                for (ProductDetail detail : detailList) {
                    if (TextUtils.equals(detail.getProductId(), data.getProductId())) {
                        productDetail = detail;
                        break;
                    }
                }
            }

            double price = 0D;
            String currency = null;
            if (productDetail != null) {
                // Converts micros to units: 4990000 micros becomes 4.99.
                price = productDetail.getPriceAmountMicros() / 1000000D;
                currency = productDetail.getCurrencyCode();
            }

            // Tracked with the subscribe token before the server answers, so it fires even when
            // verification fails.
            AdjustHelper.trackPurchase(context, context.getString(R.string.adjust_first_subscribe_token), price, currency, data.getOrderId());

            try {
                JSONObject requestBody = new JSONObject();

                // user signature
                AuthInfo user = UserState.currentUser;
                // Without a current user, the token and user_id fields are left out.
                if (user != null) {
                    requestBody.put("token", user.token);
                    requestBody.put("user_id", user.userId);
                }

                // orderDetail
                requestBody.put("orderId", data.getOrderId());
                requestBody.put("packageName", context.getPackageName());
                requestBody.put("productId", data.getProductId());
                requestBody.put("purchaseTime", data.getPurchaseTime());
                requestBody.put("purchase_token", data.getPurchaseToken());
                requestBody.put("subscription_id", data.getSubscriptionId());
                requestBody.put("data_signature", data.getSignature());
                // non_organic is the negation of the purchase config's availability.
                requestBody.put("non_organic", !PurchaseConfigManager.getInstance().isAvailable(context));

                if (productDetail != null) {
                    requestBody.put("price_currency_code", productDetail.getCurrencyCode());
                    requestBody.put("price", productDetail.getPrice());
                    requestBody.put("price_amount_micros", productDetail.getPriceAmountMicros());
                }

                VpnAgent vpnAgent = VpnAgent.getInstance(context);
                boolean vpnConnected = vpnAgent.isConnected();
                // Sent as the string true or false, not as a JSON boolean.
                requestBody.put("vpn_connected", String.valueOf(vpnConnected));
                if (vpnConnected) {
                    VpnServer server = vpnAgent.getCurrentServer();
                    if (server != null) {
                        requestBody.put("vpn_country", server.country);
                    }
                }

                Logger.debug("HmsOrderApi", "doVerify run, orderId: " + data.getOrderId());
                String response = OrderVerifyRequest.send(context, requestBody.toString());
                Logger.debug("HmsOrderApi", "doVerify run response: " + response);

                // The order leaves the verifying set as soon as a reply, or null, comes back,
                // before the reply is checked.
                OrderVerifier.getInstance().removeVerifyingOrder(data.getPurchaseToken());

                if (response == null) {
                    // No reply maps to block error 6.
                    if (callback != null) callback.onBlockError(6);
                    return;
                }

                JSONObject jsonResponse = new JSONObject(response);
                // getInt throws if code is missing, which lands in the catch as error 0.
                int code = jsonResponse.getInt("code");
                JSONObject userJSON = jsonResponse.optJSONObject("data");
                if (code == 0 && userJSON != null) {
                    // The upgrade event is logged only for users who were not VIP before this
                    // update.
                    if (!UserState.isVip()) {
                        Map<String, String> params = new HashMap<>();
                        params.put("country", VipEvents.getCountry(context));
                        params.put("product_id", data.getProductId());
                        params.put("is_wifi", VipEvents.isWifiConnected(context) ? "yes" : "no");
                        Analytics.logEvent(context, "vip_purchase_change_ok", params);
                    }

                    String message = userJSON.toString();
                    VipInfo vip = new Gson().fromJson(message, VipInfo.class);
                    // Pay channel and purchase type are fixed values for every order verified
                    // here.
                    vip.setPayChannel("5");
                    vip.setPurchaseType("sub");
                    vip.refresh();

                    // A user id of 0 is filled in from the response's user_id.
                    if (UserState.currentUser != null && UserState.currentUser.userId == 0) {
                        UserState.currentUser.userId = userJSON.optInt("user_id");
                    }
                    if (UserState.currentUser != null) {
                        UserState.currentUser.setVipInfo(vip);
                    }

                    UserState.saveUser(context, UserState.currentUser, true);

                    int maxBindCount = userJSON.optInt("max_bind_count");
                    // optInt gives 0 when the field is absent, so only a non-zero limit is stored.
                    if (maxBindCount != 0) {
                        AccountStore.getInstance(context).setMaxBindCount(maxBindCount);
                    }
                    // A non-renewal is also tracked with the first-purchase token, using the same
                    // price and currency.
                    if (!vip.isRenewal()) {
                        AdjustHelper.trackPurchase(context, context.getString(R.string.adjust_first_purchase_token), price, currency, data.getOrderId());
                    }
                    if (callback != null) callback.onSuccess();
                } else {
                    Map<String, String> params = new HashMap<>();
                    params.put("country", VipEvents.getCountry(context));
                    params.put("product_id", data.getProductId());
                    params.put("message", String.valueOf(code));
                    params.put("vpn_connected", ACVpnService.isConnected() ? "yes" : "no");
                    params.put("is_wifi", VipEvents.isWifiConnected(context) ? "yes" : "no");
                    Analytics.logEvent(context, "vip_purchase_change_fail", params);
                    // check email
                    if (callback != null) {
                        // For code 8, onBlockName gets the email; returning true ends handling,
                        // and false falls through to error 6.
                        if (code == 8) {
                            if (callback.onBlockName(jsonResponse.optString("email")))
                                return;
                        } else if (code == 7) {
                            // For code 7, the level is passed only when the server enables account
                            // binding, otherwise -1 (enable_bind_account false with level 2 passes
                            // -1). An unhandled check becomes error 4.
                            int maxBindCount = jsonResponse.optInt("max_bind_count");
                            int vipLevel = 0;
                            if (userJSON != null) {
                                vipLevel = userJSON.optInt("level");
                            }
                            boolean tryLevel = jsonResponse.optBoolean("enable_bind_account");
                            boolean handled = callback.onBlockCheck(maxBindCount, tryLevel ? vipLevel : -1);
                            if (!handled)
                                callback.onBlockError(4);
                            return;
                        }
                        // Any other non-zero code, or a code 0 reply without data, ends with error
                        // 6.
                        callback.onBlockError(6);
                    }
                }
            } catch (Exception e) {
                // JSON, network and parsing exceptions are all reported as block error 0.
                Logger.error("HmsOrderApi", "verify order exception", e);
                if (callback != null) callback.onBlockError(0);
            }
        }));
    }
}
