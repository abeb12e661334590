package free.vpn.unblock.proxy.freenetvpn.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.common.MiscUtils;
import app.fragment.BaseFragment;
import app.fragment.HomeFragment;
import app.fragment.PolicyFragment;
import app.fragment.PrivacyPolicyFragment;
import app.fragment.ReturnAdFragment;
import app.fragment.SplashFragment;
import app.lifecycle.AppVisibilityTracker;
import app.proxy.UserState;

import co.mellevel.lib.ad.AdManager;

import free.vpn.unblock.proxy.freenetvpn.R;

/**
 * Launcher and the only fragment host. The first page is the privacy policy while it is not
 * agreed, else the splash; pages are switched by tag: "policy", "push" (notification prompt),
 * "splash", "splash_ad" (return ad) and "main" (home).
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Cleared by AppVisibilityTracker on every resume and set again when the screen is left, so
     * the "home_return" interstitial is asked for only on a return from the background.
     */
    public boolean homeReturnAdAllowed;

    private BaseFragment currentFragment;
    private String currentTag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        showFragment(MiscUtils.needsPolicyAgreement(this) ? "policy" : "splash");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /** Switches to the page of the tag; the page already shown stays as it is. */
    public void showFragment(String tag) {
        if (isFinishing() || tag.equals(currentTag)) {
            return;
        }
        switch (tag) {
            case "policy":
                show(PrivacyPolicyFragment.newInstance(getApplicationContext()), tag);
                break;
            case "push":
                show(PolicyFragment.newInstance(getApplicationContext()), tag);
                break;
            case "splash":
                show(SplashFragment.newInstance(getApplicationContext()), tag);
                break;
            case "splash_ad":
                showSplashAd(tag);
                break;
            default:
                show(HomeFragment.newInstance(getApplicationContext()), "main");
                break;
        }
    }

    private void show(BaseFragment fragment, String tag) {
        currentFragment = fragment;
        currentTag = tag;
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment, tag)
                .commitAllowingStateLoss();
    }

    /**
     * After the privacy agreement: the notification prompt while notifications are off, else
     * home.
     */
    public void onPolicyAgreed() {
        if (app.common.AppUtils.areNotificationsEnabled(this)) {
            showFragment("main");
        } else {
            showFragment("push");
        }
    }

    /**
     * True once when the activity was opened from the "connection slow" notification, whose
     * button offers to change the location.
     */
    public boolean shouldOpenServerList() {
        Intent intent = getIntent();
        if (intent != null && intent.getBooleanExtra("user_click_notification_tray", false)
                && "connected_slow".equals(intent.getStringExtra("source"))) {
            intent.removeExtra("source");
            return true;
        }
        return false;
    }

    /** A return ad is shown over home only, under the tracker's VIP and interval rules. */
    public boolean canShowSplashAd() {
        return "main".equals(currentTag) && !isFinishing()
                && AppVisibilityTracker.getInstance().shouldShowReturnAd();
    }

    /** Shows the return-ad page; it goes back to "main" by itself. */
    public void showSplashAd(String tag) {
        homeReturnAdAllowed = false;
        Bundle args = new Bundle();
        args.putBoolean("show_return_ad", true);
        args.putLong("pending_adjust_time", 0);
        show(ReturnAdFragment.newInstance(getApplicationContext(), args), tag);
    }

    /** An interstitial of the placement's timing, for the current VPN country (none for VIP). */
    public void showInterstitialAd(String placement) {
        if (UserState.isVip()) {
            return;
        }
        new AdManager.Builder(this)
                .setAction(placement)
                .setCountry(MiscUtils.getCurrentServerFlag())
                .build()
                .show();
    }

    /** The VPN connected (home reached state 4): the "connected" interstitial. */
    public void onVpnConnected() {
        showInterstitialAd("connected");
    }

    public void onConnectFailed(String source) {
    }

    public void onServerPickCanceled(String source) {
    }

    @Override
    protected void onStop() {
        super.onStop();
        homeReturnAdAllowed = true;
    }

    /** Back goes to the page shown; each page decides (home exits, the prompts ignore it). */
    @Override
    public void onBackPressed() {
        if (currentFragment != null && currentFragment.isAdded()) {
            currentFragment.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }
}
