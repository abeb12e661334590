package app.purchase;

import android.app.Activity;
import android.content.Context;

import java.util.List;

/**
 * 支付代理
 */
public interface PurchaseProxy {

    /**
     * 支付组件初始化
     *
     * @param context 上下文
     */
    void init(Context context);

    /**
     * Each implementation decides differently: Google Play asks PurchaseClient, Huawei returns its
     * client's isPurchasing() state, and the none proxy always returns false.
     */
    boolean isServerEnabled();

    /**
     * 进入购买流程
     *
     * @param activity 当前Activity
     * @param sku      SKU
     * @param listener 购买回调
     */
    void launchPurchase(Activity activity, String sku, PurchaseCallback listener);

    /**
     * 获取已经拥有的购买记录
     *
     * @param context  上下文
     * @param callback 回调
     */
    void obtainOwnedPurchase(Context context, PurchasesCallback callback);

    /**
     * 获取商品详情
     *
     * @param skuList  sku list
     * @param callback 回调
     */
    void obtainProductDetail(Context context, List skuList, ProductDetailsCallback callback);

}
