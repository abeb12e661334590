/*
 * Shows the side menu as a full-height panel pinned to the reading-start edge. Its rows open
 * settings, feedback, about, the app list, VIP purchase, account pages, a store rating page or a
 * share sheet. The constructor sets up the window, binds the rows, and decides once whether the
 * VIP entry, the account area and the rate row are visible. That decision comes from the user
 * state, the stored account and the remote VIP entrance data, and nothing refreshes it later.
 * Every click, matched or not, ends by dismissing the menu.
 */
package app.dialog;

import app.util.DeviceUtils;

import app.proxy.UserState;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.res.ResourcesCompat;

import app.common.MiscUtils;

import analytics.Analytics;

import app.account.AccountStore;
import app.account.ThirdAccount;

import free.vpn.unblock.proxy.freenetvpn.R;
import free.vpn.unblock.proxy.freenetvpn.activity.AboutActivity;
import free.vpn.unblock.proxy.freenetvpn.activity.FeedbackActivity;
import free.vpn.unblock.proxy.freenetvpn.activity.SettingsActivity;
import free.vpn.unblock.proxy.freenetvpn.activity.VipBusinessActivity;
import free.vpn.unblock.proxy.freenetvpn.activity.VpnAppsActivity;
import free.vpn.unblock.proxy.freenetvpn.activity.oauth.MyAccountActivity;
import free.vpn.unblock.proxy.freenetvpn.activity.oauth.SignInActivity;
import free.vpn.unblock.proxy.freenetvpn.model.VipEntrance;

public class MenuDialog extends AppCompatDialog implements View.OnClickListener {

    /**
     * The construction context, used for strings and fonts and to start every activity the menu
     * opens.
     */
    private Context context;

    private TextView rateUsView;
    private View vipEntry;

    public MenuDialog(@NonNull Context context) {
        this(context, R.style.Theme_MenuDialog);
    }

    public MenuDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
        setContentView(R.layout.dialog_menu);
        // The window layout comes after setContentView, and bindViews must run before
        // updateRateVisibility, which uses the rateUsView that bindViews assigns.
        applyWindowLayout();
        bindViews();
        updateRateVisibility();
    }

    private void applyWindowLayout() {
        Window window = getWindow();
        if (window == null) {
            return;
        }

        // Clearing the decor padding lets the panel sit flush against the screen edge.
        window.getDecorView().setPadding(0, 0, 0, 0);

        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

        // Gravity follows the layout direction: RTL locales put the panel on the right and all
        // others on the left.
        Configuration config = getContext().getResources().getConfiguration();
        if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            layoutParams.gravity = Gravity.RIGHT;
        } else {
            layoutParams.gravity = Gravity.LEFT;
        }
        window.setAttributes(layoutParams);
    }

    private void bindViews() {
        rateUsView = findViewById(R.id.rate_us);
        rateUsView.setOnClickListener(this);
        findViewById(R.id.feedback).setOnClickListener(this);
        findViewById(R.id.share_app).setOnClickListener(this);
        findViewById(R.id.setting).setOnClickListener(this);
        findViewById(R.id.vpn_apps).setOnClickListener(this);
        findViewById(R.id.about).setOnClickListener(this);
        findViewById(R.id.my_account).setOnClickListener(this);

        // VIP users get the account area instead of the upgrade entry. Non-VIP users see the
        // entry, and account_layout keeps the visibility its layout gives it.
        vipEntry = findViewById(R.id.vip_entry);
        View accountLayout = findViewById(R.id.account_layout);
        if (UserState.isVip()) {
            vipEntry.setVisibility(View.GONE);
            accountLayout.setVisibility(View.VISIBLE);

            TextView accountName = findViewById(R.id.title_account);
            ThirdAccount account = AccountStore.getInstance(context).getAccountInfo();
            // With no stored account, the name shows the not-logged-in text in italics and the
            // sign-in link becomes visible and clickable. With an account, its name appears in the
            // medium font and the sign-in link stays as the layout defines it.
            if (account == null) {
                accountName.setText(context.getString(R.string.account_not_logged_in));
                accountName.setTypeface(ResourcesCompat.getFont(context, R.font.lato_italic));
                TextView signIn = findViewById(R.id.account_sign_in);
                signIn.setVisibility(View.VISIBLE);
                signIn.setOnClickListener(this);
            } else {
                accountName.setText(account.getAccount());
                accountName.setTypeface(ResourcesCompat.getFont(context, R.font.lato_medium));
            }
        } else {
            vipEntry.setVisibility(View.VISIBLE);
            vipEntry.setOnClickListener(this);
        }
    }

    /**
     * The badge is looked up on each call, and nothing changes if findViewById returns null.
     */
    public void setBadgeVisible(boolean visible) {
        ImageView badge = findViewById(R.id.vip_new_icon);
        if (badge != null) {
            badge.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.rate_us) {
            MiscUtils.openStoreListing(context, context.getPackageName());
            Analytics.logEvent(context, "robot_menu_user_rating");
        } else if (id == R.id.feedback) {
            context.startActivity(new Intent(context, FeedbackActivity.class));
        } else if (id == R.id.share_app) {
            shareApp();
        } else if (id == R.id.setting) {
            context.startActivity(new Intent(context, SettingsActivity.class));
        } else if (id == R.id.vip_entry) {
            Intent intent = new Intent(context, VipBusinessActivity.class);
            intent.putExtra("from", "menu_page");
            context.startActivity(intent);
        } else if (id == R.id.vpn_apps) {
            Intent intent = new Intent(context, VpnAppsActivity.class);
            context.startActivity(intent);
        } else if (id == R.id.account_sign_in) {
            SignInActivity.startWithEmail(context, "menu");
        } else if (id == R.id.my_account) {
            MyAccountActivity.launch(context, "menu");
        } else if (id == R.id.about) {
            context.startActivity(new Intent(context, AboutActivity.class));
            Analytics.logEvent(context, "about_us_click");
        }
        // Runs after every branch, including ids not listed above, so any click closes the menu.
        dismiss();
    }

    private void shareApp() {
        // The build channel picks the store link: one channel value, compared ignoring case,
        // selects its own store page, and every other channel gets the Google Play listing.
        String channel = DeviceUtils.getChannel(context);
        String shareLink;
        if ("samsung".equalsIgnoreCase(channel)) {
            shareLink = "https://galaxystore.samsung.com/detail/free.vpn.unblock.proxy.freenetvpn";
        } else {
            shareLink = "https://play.google.com/store/apps/details?id=free.vpn.unblock.proxy.freenetvpn";
        }
        Intent shareAppIntent = new Intent();
        shareAppIntent.setAction("android.intent.action.SEND");
        shareAppIntent.putExtra("android.intent.extra.SUBJECT", "Super fast VPN");
        shareAppIntent.putExtra("android.intent.extra.TEXT", context.getString(R.string.share_text, shareLink));
        shareAppIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareAppIntent.setType("text/plain");
        // A failure to launch the chooser is swallowed, and the share event is still logged
        // afterwards.
        try {
            context.startActivity(Intent.createChooser(shareAppIntent, "Tell your friends"));
        }catch (Exception ignore) {}

        Analytics.logEvent(context, "share_click");
    }

    /**
     * The rate row shows only when remote VIP entrance data exists, enables rating, and has a
     * country value containing the device country; a null entrance hides it.
     */
    private void updateRateVisibility() {
        VipEntrance vipEntrance = MiscUtils.getVipEntrance(context.getApplicationContext());
        if (vipEntrance != null && vipEntrance.isRateUs() && vipEntrance.getCountry().contains(DeviceUtils.getCountry(context))) {
            rateUsView.setVisibility(View.VISIBLE);
        } else {
            rateUsView.setVisibility(View.GONE);
        }
    }
}
