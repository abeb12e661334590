/*
 * Routes purchase verification to the billing channel's verifier and blocks duplicate requests for
 * the same purchase token. A singleton holds the set of tokens in flight. dispatchVerify adds the
 * token before calling the channel API, and removal goes through removeVerifyingOrder, which
 * dispatchVerify itself calls only for an invalid channel. Errors reach
 * BlockTestCallback.onBlockError with one code per failure case, and a null callback turns each
 * case into a silent return.
 */
package app.purchase;

import app.proxy.UserState;

import app.serverlist.ServerListCheck;

import billing.CipherUtils;

import hms.iap.HmsOrderApi;

import app.util.Logger;

import app.util.DeviceUtils;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashSet;

public class OrderVerifier {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile OrderVerifier instance;
    private HashSet verifyingOrderIds = new HashSet<>();

    private OrderVerifier() {
    }

    private void dispatchVerify(Context context, PurchaseData purchaseData, BlockTestCallback blockTestCallback) {
        // The token is recorded before dispatch, so a second verifyOrder for it hits the
        // in-progress check until removeVerifyingOrder is called.
        this.verifyingOrderIds.add(purchaseData.getPurchaseToken());
        // Channel type 2 goes to HmsOrderApi and 1 goes to CipherUtils. Any other value drops the
        // token again and returns without calling the callback.
        if (purchaseData.getChannelType() == 2) {
            Logger.info("VerifyOrderProxy", "verifyHmsOrder:");
            HmsOrderApi.verifyOrder(context, purchaseData, blockTestCallback);
        } else if (purchaseData.getChannelType() == 1) {
            Logger.info("VerifyOrderProxy", "verifyGpOrder: ");
            CipherUtils.verifyOrder(context, purchaseData, blockTestCallback);
        } else {
            Logger.error("VerifyOrderProxy", "verifyOrder: purchase Channel Type is NOT Valid !!");
            removeVerifyingOrder(purchaseData.getPurchaseToken());
        }
    }

    public static OrderVerifier getInstance() {
        if (instance == null) {
            synchronized (OrderVerifier.class) {
                if (instance == null) {
                    instance = new OrderVerifier();
                }
            }
        }
        return instance;
    }

    private void onPrecheckResult(Context context, PurchaseData purchaseData, BlockTestCallback blockTestCallback, boolean allowed) {
        // A failed precheck reports code 8, and the token is never recorded.
        if (allowed) {
            dispatchVerify(context, purchaseData, blockTestCallback);
        } else if (blockTestCallback != null) {
            blockTestCallback.onBlockError(8);
        }
    }

    public void removeVerifyingOrder(String purchaseToken) {
        // An empty token or an empty set makes this a no-op.
        if (!TextUtils.isEmpty(purchaseToken) && !this.verifyingOrderIds.isEmpty()) {
            this.verifyingOrderIds.remove(purchaseToken);
        }
    }

    public void verifyOrder(Context context, PurchaseData purchaseData, BlockTestCallback blockTestCallback) {

        Logger.info("VerifyOrderProxy", "verifyOrder: invoked");
        // A null context reports code 7.
        if (context == null) {
            Logger.error("VerifyOrderProxy", "verifyOrder: context is null!!!");
            if (blockTestCallback != null) {
                blockTestCallback.onBlockError(7);
                return;
            }
            return;
        }
        if (purchaseData != null && !TextUtils.isEmpty(purchaseData.getPurchaseToken())) {
            // A token already in flight reports code 5.
            if (this.verifyingOrderIds.contains(purchaseData.getPurchaseToken())) {
                Logger.info("VerifyOrderProxy", "verifyOrder: purchase is verifying!!");
                if (blockTestCallback != null) {
                    blockTestCallback.onBlockError(5);
                    return;
                }
                return;
            }
            // Purchase data that fails isSubValid reports code 3.
            if (!purchaseData.isSubValid()) {
                Logger.error("VerifyOrderProxy", "verifyOrder: purchaseData is NOT Valid !! ");
                if (blockTestCallback != null) {
                    blockTestCallback.onBlockError(3);
                    return;
                }
                return;
            }
            // The server-list precheck runs only when there is no current user, the network is
            // available and the check is enabled. Its result continues in onPrecheckResult through
            // the callback; otherwise verification is dispatched directly.
            if (UserState.currentUser == null && DeviceUtils.isNetworkAvailable(context) && ServerListCheck.isEnabled()) {
                ServerListCheck.requestCheck(allowed -> onPrecheckResult(context, purchaseData, blockTestCallback, allowed));
                return;
            } else {
                dispatchVerify(context, purchaseData, blockTestCallback);
                return;
            }
        }
        // Reached for null purchase data or an empty token, and reports code 2.
        Logger.error("VerifyOrderProxy", "verifyOrder: purchaseData is null!!!");
        if (blockTestCallback != null) {
            blockTestCallback.onBlockError(2);
        }
    }
}
