/*
 * Runs the VIP offer in BaseActivity's hook order. initView finds the views; initData then reads
 * the source, builds the plan rows from the purchase config, checks the store and asks
 * PurchaseEntrance for prices. Prices arrive through a callback moved to the UI thread and are
 * kept in details by product id, so buy can log the selected plan's price. buy starts the store
 * flow; its callbacks log the outcome through VipEvents and, on a purchase, open
 * VipWelcomeActivity and end with RESULT_OK.
 */
package free.vpn.unblock.proxy.freenetvpn.activity;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.common.MiscUtils;
import app.common.ToastUtils;
import app.purchase.ProductDetail;
import app.purchase.PurchaseCallback;
import app.purchase.PurchaseData;
import app.purchase.PurchaseManager;
import app.util.DeviceUtils;
import app.util.Logger;
import app.util.PriceFormatter;
import app.util.VipEvents;
import co.mellevel.lib.block_test.BlockTestManager;
import free.vpn.unblock.proxy.freenetvpn.R;
import hms.iap.HmsIapClient;
import purchase.config.PurchaseConfigManager;
import purchase.entrance.PurchaseEntrance;
import services.HmsAvailability;

/**
 * The VIP offer screen: the plans of the IAP config (remote "iap_items_and_offers_all", else the
 * bundled file) with the store's prices, and a buy button that runs the store purchase. Opened
 * from the menu and the account page (extra "from"), and on a new user's first connect.
 */
public class VipBusinessActivity extends BaseActivity {
    private static final String TAG = "VipBusinessActivity";

    /**
     * Plans in config order, each holding its own row view; the first one is selected by default.
     */
    private final List<Plan> plans = new ArrayList<>();
    /**
     * Store details by product id, filled by showPrices; it stays empty until prices arrive, so
     * selectedPrice gives null before then.
     */
    private final Map<String, ProductDetail> details = new HashMap<>();
    /**
     * Stays null while the config has no plan, which makes buy do nothing.
     */
    private Plan selectedPlan;
    private String source;

    private LinearLayout planList;
    private TextView statusText;
    private Button buyButton;

    /** One plan of the config: the store's product id and the name shown. */
    static class Plan {
        final String productId;
        final String name;
        /**
         * Set when the row is inflated in loadPlans; select and showPrices use it.
         */
        View row;

        Plan(String productId, String name) {
            this.productId = productId;
            this.name = name;
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_vip_business;
    }

    @Override
    public void initView() {
        planList = findViewById(R.id.vip_plan_list);
        statusText = findViewById(R.id.vip_status_text);
        buyButton = findViewById(R.id.vip_buy_button);
        buyButton.setOnClickListener(v -> buy());
        findViewById(R.id.vip_close).setOnClickListener(v -> close());
    }

    @Override
    public void initData() {
        source = getIntent().getStringExtra("from");
        if (TextUtils.isEmpty(source)) {
            source = "connect_page";
        }
        loadPlans();
        // The show event is logged after loadPlans so it carries the default plan's product id, or
        // null when there are no plans.
        VipEvents.logVipBuyShow(this, source, selectedPlan == null ? null : selectedPlan.productId, null, null, null);
        if (plans.isEmpty()) {
            statusText.setText(R.string.vip_no_plans);
            buyButton.setEnabled(false);
            return;
        }
        // With no ready store the plans stay listed without prices and the buy button stays
        // enabled; buy checks again and shows the error dialog.
        if (!storeReady()) {
            statusText.setText(R.string.purchase_error_bad_response);
            return;
        }
        statusText.setText(R.string.vip_loading_prices);
        List<String> skuList = new ArrayList<>();
        for (Plan plan : plans) {
            skuList.add(plan.productId);
        }
        // The price callback is posted to the UI thread because showPrices updates views.
        PurchaseEntrance.launchFlow(this, skuList, productList -> runOnUiThread(() -> showPrices(productList)));
    }

    /**
     * Whether a store can sell. Play's proxy reports its connection as "server enabled", Huawei's
     * only a purchase under way, so a Huawei device with IAP counts as ready (PurchaseManager's
     * choice of proxy).
     */
    private boolean storeReady() {
        // && binds tighter than ||, so this reads: server enabled, or (a Huawei device and HMS
        // available and block type 7 not blocked).
        return PurchaseManager.getInstance().isServerEnabled()
                || DeviceUtils.isHuaweiDevice(this) && HmsAvailability.isAvailable() && !BlockTestManager.isTypeBlocked(7);
    }

    private void loadPlans() {
        String config = PurchaseConfigManager.getInstance().getConfig(this);
        // An empty config leaves plans empty, which initData reports as vip_no_plans with the buy
        // button disabled.
        if (TextUtils.isEmpty(config)) {
            return;
        }
        try {
            JSONArray items = new JSONObject(config).optJSONArray("items");
            // A missing items array ends the loop at once; items without a product_id are skipped,
            // and a missing name falls back to the product id.
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String productId = item.optString("product_id");
                if (!TextUtils.isEmpty(productId)) {
                    plans.add(new Plan(productId, item.optString("name", productId)));
                }
            }
        } catch (Exception e) {
            // A parse error keeps the plans read before it, so a bad entry midway leaves a partial
            // list rather than none.
            Logger.warn(TAG, "bad iap config: %s", e.getMessage());
        }
        LayoutInflater inflater = LayoutInflater.from(this);
        for (Plan plan : plans) {
            plan.row = inflater.inflate(R.layout.item_vip_plan, planList, false);
            ((TextView) plan.row.findViewById(R.id.vip_plan_name)).setText(plan.name);
            plan.row.setOnClickListener(v -> select(plan));
            planList.addView(plan.row);
        }
        if (!plans.isEmpty()) {
            select(plans.get(0));
        }
    }

    private void select(Plan plan) {
        selectedPlan = plan;
        for (Plan p : plans) {
            p.row.setSelected(p == plan);
        }
    }

    private void showPrices(List<ProductDetail> productList) {
        // Prices can arrive after the user has left; a finishing activity skips the view updates.
        if (isFinishing()) {
            return;
        }
        if (productList == null || productList.isEmpty()) {
            statusText.setText(R.string.vip_prices_unavailable);
            return;
        }
        statusText.setText("");
        // A later entry with the same product id replaces an earlier one; plans without a returned
        // detail get no price.
        for (ProductDetail detail : productList) {
            details.put(detail.getProductId(), detail);
        }
        for (Plan plan : plans) {
            ProductDetail detail = details.get(plan.productId);
            if (detail == null) {
                continue;
            }
            ((TextView) plan.row.findViewById(R.id.vip_plan_price)).setText(detail.getPrice());
            String monthly = PriceFormatter.formatMonthlyPrice(detail);
            if (monthly != null) {
                ((TextView) plan.row.findViewById(R.id.vip_plan_monthly)).setText(getString(R.string.vip_price_per_month, monthly));
            }
        }
    }

    private String selectedPrice() {
        ProductDetail detail = selectedPlan == null ? null : details.get(selectedPlan.productId);
        return detail == null ? null : detail.getPrice();
    }

    private void buy() {
        // selectedPlan is null only when no plan was loaded, and then the button is disabled as
        // well.
        if (selectedPlan == null) {
            return;
        }
        final String productId = selectedPlan.productId;
        final String price = selectedPrice();
        // The price is read once here and reused by every callback below, so all events of one
        // attempt report the same price, or null if prices never arrived.
        VipEvents.logVipBuyClick(this, source, productId, null, null, null, price);
        // The store may not have been ready in initData or may have changed since, so it is
        // checked again; -1 goes to the error dialog in place of a store response code.
        if (!storeReady()) {
            VipEvents.logVipBuyFail(this, source, productId, "billing_unavailable", null, null, null, price);
            MiscUtils.showErrorDialog(this, -1);
            return;
        }
        PurchaseEntrance.launchBillingFlow(this, productId, new PurchaseCallback() {
            @Override
            public void onError(int responseCode, String debugMessage) {
                // The failure is logged as "code:message", for example 6 and "error" give
                // "6:error"; the dialog is skipped when the screen is finishing.
                runOnUiThread(() -> {
                    VipEvents.logVipBuyFail(VipBusinessActivity.this, source, productId,
                            responseCode + ":" + debugMessage, null, null, null, price);
                    statusText.setText(R.string.vip_purchase_not_completed);
                    if (!isFinishing()) {
                        MiscUtils.showErrorDialog(VipBusinessActivity.this, responseCode);
                    }
                });
            }

            @Override
            public void onCancel() {
                // A cancel is logged as a failure with the reason "cancel" and shows a toast
                // instead of a dialog.
                runOnUiThread(() -> {
                    VipEvents.logVipBuyFail(VipBusinessActivity.this, source, productId, "cancel", null, null, null, price);
                    statusText.setText(R.string.vip_purchase_not_completed);
                    ToastUtils.showShortToastResId(VipBusinessActivity.this, R.string.vip_purchase_not_completed);
                });
            }

            @Override
            public void onComplete() {
                // The store took the payment; the order is being verified.
                runOnUiThread(() -> statusText.setText(R.string.vip_verifying));
            }

            @Override
            public void onClose() {
            }

            @Override
            public void onPurchase(PurchaseData purchaseData) {
                // On a purchase the success event is logged, the welcome screen opens and this
                // screen ends with RESULT_OK for its caller.
                runOnUiThread(() -> {
                    VipEvents.logVipBuySuccess(VipBusinessActivity.this, source, productId, price, null, null, null);
                    Intent intent = new Intent(VipBusinessActivity.this, VipWelcomeActivity.class);
                    intent.putExtra("free_vip", false);
                    startActivity(intent);
                    setResult(Activity.RESULT_OK);
                    finish();
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Huawei's purchase screen answers here; its client tells the buy's callback.
        HmsIapClient.onActivityResult(requestCode, resultCode);
    }

    /**
     * Close and back both log the close event and end with RESULT_CANCELED.
     */
    private void close() {
        VipEvents.logVipBuyClose(this, source);
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        close();
    }
}
