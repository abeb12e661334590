/*
 * Shows a share screen whose buttons hand either the app's share link or its own installed APK to
 * other apps, and logs an analytics event for each choice. Buttons for two apps appear only when
 * their packages are installed. Any tap sets shareClicked, onStop turns it into returnedFromShare,
 * and onStart then logs one bonus-request event. The event therefore fires once per trip out to a
 * share target and back.
 */
package free.vpn.unblock.proxy.freenetvpn.activity;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.view.View;

import analytics.Analytics;

import app.common.MiscUtils;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import free.vpn.unblock.proxy.freenetvpn.R;
import free.vpn.unblock.proxy.freenetvpn.util.AppUtils;

import java.io.File;

public class ShareActivity extends BaseActivity {

    private boolean shareClicked;
    private boolean returnedFromShare;
    /**
     * Every tap sets shareClicked before dispatch, even when the chosen route then starts nothing,
     * such as when no APK Uri is found.
     */
    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            shareClicked = true;
            switch (v.getId()) {
                case R.id.tv_anyshare_share:
                    shareViaAnyShare();
                    break;
                case R.id.tv_bluetooth_share:
                    shareViaBluetooth();
                    break;
                case R.id.tv_facebook_share:
                    shareViaFacebook();
                    break;
                case R.id.tv_more_share:
                    shareViaChooser();
                    break;
                case R.id.tv_whatsapp_share:
                    shareViaWhatsApp();
                    break;
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // The flag is cleared before logging, so the event is logged once per return; a later
        // restart without a new tap logs nothing.
        if (returnedFromShare) {
            returnedFromShare = false;
            Analytics.logEvent(this, "robot_menu_share", "action", "request_bonus");
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_share;
    }

    @Override
    public void initView() {

        // Hidden buttons get no listener, so their cases in the click switch are reached only when
        // the package is installed.
        if (!MiscUtils.isPackageInstalled(this, "com.facebook.katana")) {
            findViewById(R.id.tv_facebook_share).setVisibility(View.GONE);
        } else {
            findViewById(R.id.tv_facebook_share).setOnClickListener(shareClickListener);
        }

        if (!MiscUtils.isPackageInstalled(this, "com.whatsapp")) {
            findViewById(R.id.tv_whatsapp_share).setVisibility(View.GONE);
        } else {
            findViewById(R.id.tv_whatsapp_share).setOnClickListener(shareClickListener);
        }

        findViewById(R.id.tv_bluetooth_share).setOnClickListener(shareClickListener);
        findViewById(R.id.tv_anyshare_share).setOnClickListener(shareClickListener);
        findViewById(R.id.tv_more_share).setOnClickListener(shareClickListener);
    }

    @Override
    public void initData() {
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (shareClicked) {
            shareClicked = false;
            returnedFromShare = true;
        }
    }

    private void shareViaFacebook() {
        ShareDialog shareDialog = new ShareDialog(this);
        ShareLinkContent shareLinkContent = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(AppUtils.getShareUrl(this)))
                .build();
        // The event is logged only if the dialog can show the link; otherwise the tap shows
        // nothing.
        if (shareDialog.canShow(shareLinkContent)) {
            shareDialog.show(shareLinkContent);
            Analytics.logEvent(this, "robot_menu_share", "action", "click_facebook");
        }
    }

    private void shareViaWhatsApp() {
        // Reuses the shared link intent and restricts it to the package checked in initView.
        Intent intent = AppUtils.getShareIntent(this);
        intent.setPackage("com.whatsapp");
        startActivity(intent);
        Analytics.logEvent(this, "robot_menu_share", "action", "click_whatsapp");
    }

    private void shareViaPackage(String pkgName, String action) {
        // Sends the APK file rather than a link, as a wildcard-typed stream; when no Uri is
        // available, nothing starts and nothing is logged.
        Uri uri = getApkUri();
        if (uri != null) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setPackage(pkgName);
            startActivity(intent);
            Analytics.logEvent(this, "robot_menu_share", "action", action);
        }
    }

    private void shareViaBluetooth() {
        try {
            // Any Throwable, including one from startActivity when the Bluetooth package cannot
            // take the intent, is printed and swallowed, so the tap ends silently.
            shareViaPackage("com.android.bluetooth", "click_bluetooth");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void shareViaAnyShare() {
        // The first installed of the two packages is preferred, and each logs its own action; with
        // neither installed, the store listing of the second is opened instead.
        if (MiscUtils.isPackageInstalled(this, "com.lenovo.anyshare")) {
            shareViaPackage("com.lenovo.anyshare", "click_shareit");
        } else if (MiscUtils.isPackageInstalled(this, "com.lenovo.anyshare.gps")) {
            shareViaPackage("com.lenovo.anyshare.gps", "click_shareit(google)");
        } else {
            MiscUtils.openStoreListing(this, "com.lenovo.anyshare.gps");
            Analytics.logEvent(this, "robot_menu_share", "action", "click_shareit_install");
        }
    }

    private void shareViaChooser() {
        try {
            Intent intent = AppUtils.getShareIntent(this);
            // Wraps the shared link intent in a system chooser titled with the settings_share
            // string; on any exception the error is printed and the click is not logged.
            startActivity(Intent.createChooser(intent, getString(R.string.settings_share)));
            Analytics.logEvent(this, "robot_menu_share", "action", "click_more");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a file Uri of the installed APK, or null if it is not available.
     */
    private Uri getApkUri() {
        Uri uri = null;
        try {
            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), 0);
            String sourceDir = applicationInfo.sourceDir;
            File sourceFile = new File(sourceDir);
            // A source path that no longer exists yields null; a lookup failure is printed and
            // also yields null, since uri stays unset.
            if (!sourceFile.exists()) {
                return null;
            }
            uri = Uri.fromFile(sourceFile);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return uri;
    }
}
