package app.purchase;

import java.util.List;

/**
 * IAP查询商品详情回调
 */
public interface ProductDetailsCallback {

    /**
     * 结果回调
     */
    void onResult(List<ProductDetail> productList);
}
