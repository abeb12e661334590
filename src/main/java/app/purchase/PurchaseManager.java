/*
 * Process-wide entry point for in-app purchases: a lazily created singleton that picks one
 * PurchaseProxy backend on first use and forwards init, purchase and query calls to it. Before
 * launching a purchase it checks the block status stored by ConfigLock and may show a blocking
 * dialog instead. The proxy is chosen once and cached, so the backend depends on the device and on
 * service availability at the first call.
 */
package app.purchase;

import services.GmsAvailability;
import services.HmsAvailability;
import app.util.DeviceUtils;
import app.util.Logger;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import app.proxy.ConfigLock;
import free.vpn.unblock.proxy.freenetvpn.R;
import co.mellevel.lib.block_test.BlockTestManager;
import co.mellevel.lib.net.ApiStatus;

import java.util.List;

/**
 * 支付管理类
 */
public class PurchaseManager {

    /**
     * Marked volatile so that the double-checked locking in getInstance publishes a fully built
     * instance to other threads.
     */
    private volatile static PurchaseManager instance;
    private PurchaseProxy proxy;
    /**
     * The positive button starts the purchase anyway through the proxy; any other button dismisses
     * the dialog and reports onClose.
     */
    private void onBlockDialogClick(final Activity activity, String sku, PurchaseCallback callback, DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            getProxy(activity).launchPurchase(activity, sku, callback);
        } else {
            dialog.dismiss();
            if (callback != null) callback.onClose();
        }
    }


    private void showBlockDialog(final Activity activity, String sku, PurchaseCallback callback) {
        // No dialog is shown on a finishing activity, and the caller's callback then gets nothing.
        if (activity.isFinishing()) {
            return;
        }

        DialogInterface.OnClickListener listener = (dialog, which) -> onBlockDialogClick(activity, sku, callback, dialog, which);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.note);

        String blockMessage = ConfigLock.getBlockMessage(activity);
        // A stored message wins; otherwise the block code chooses the text, with TYPE_POLICY_BLOCK
        // giving the policy text and any other code the restricted text.
        if (TextUtils.isEmpty(blockMessage)) {
            if (ConfigLock.getBlockCode(activity) == ApiStatus.TYPE_POLICY_BLOCK.value()) {
                blockMessage = activity.getString(R.string.txt_policy_block);
            } else {
                blockMessage = activity.getString(R.string.txt_restricted_block);
            }
        }
        builder.setMessage(blockMessage);
        // Only WARNING offers a way through, via the upgrade and cancel buttons; any other status
        // gets a single OK that closes the dialog and calls onClose.
        if (ConfigLock.getBlockStatus(activity) == ApiStatus.WARNING) {
            builder.setPositiveButton(R.string.upgrade, listener);
            builder.setNegativeButton(R.string.cancel, listener);
        } else {
            builder.setPositiveButton(R.string.dialog_ok, (dialog, which) -> {
                dialog.dismiss();
                if (callback != null) callback.onClose();
            });
        }
        // Not cancelable, so the dialog can be left only through its buttons.
        builder.setCancelable(false);
        builder.show();
    }

    private PurchaseManager() {
    }

    public static PurchaseManager getInstance() {
        if (instance == null) {
            synchronized (PurchaseManager.class) {
                if (instance == null) {
                    instance = new PurchaseManager();
                }
            }
        }

        return instance;
    }

    private PurchaseProxy getProxy(Context context) {
        if (proxy == null) {
            // A blocked type 7 forces the no-op proxy before any device check. Otherwise HMS is
            // chosen only on a Huawei device where it is available, then GMS, and finally the
            // no-op proxy.
            if (BlockTestManager.isTypeBlocked(7)) {
                Logger.warn("TAG-BlockTestManager", "IAP function blocked! SKIP...");
                proxy = new NonePurchaseProxy();
            } else {
                if (DeviceUtils.isHuaweiDevice(context) && HmsAvailability.isAvailable()) {
                    proxy = new HmsPurchaseProxy();
                } else if (GmsAvailability.isAvailable()) {
                    proxy = new GmsPurchaseProxy();
                } else {
                    proxy = new NonePurchaseProxy();
                }
            }
        }

        return proxy;
    }

    /**
     * 初始化
     *
     * @param context 上下文
     */
    public void init(Context context) {
        getProxy(context).init(context);
    }


    public boolean isServerEnabled() {
        // Returns false until some other method has created the proxy, because this one does not
        // call getProxy.
        if (proxy != null) {
            return proxy.isServerEnabled();
        }

        return false;
    }

    /**
     * 启动支付流程
     *
     * @param activity 当前Activity
     * @param sku      SKU
     * @param listener 支付回调
     */
    public void launchPurchase(Activity activity, String sku, PurchaseCallback listener) {
        // BANNED and WARNING statuses go through the dialog; every other status goes straight to
        // the proxy.
        if (ConfigLock.getBlockStatus(activity) == ApiStatus.BANNED || ConfigLock.getBlockStatus(activity) == ApiStatus.WARNING) {
            showBlockDialog(activity, sku, listener);
        } else {
            getProxy(activity).launchPurchase(activity, sku, listener);
        }
    }

    /**
     * Query已经拥有的Purchase
     *
     * @param context
     * @param callback
     */
    public void obtainOwnedPurchase(Context context, final PurchasesCallback callback) {
        getProxy(context).obtainOwnedPurchase(context, callback);
    }

    /**
     * Query获取商品详情
     *
     * @param skuList
     * @param callback
     */
    public void obtainProductDetail(Context context, List skuList, final ProductDetailsCallback callback) {
        getProxy(context).obtainProductDetail(context, skuList, callback);
    }
}
