/*
 * Fills the about screen: BaseActivity inflates the layout from getLayoutId and then calls
 * initView, which sets the title, shows the version name through the about_version format string
 * and opens PrivacyPolicyActivity from the terms and privacy rows.
 */
package free.vpn.unblock.proxy.freenetvpn.activity;

import android.widget.TextView;

import app.util.DeviceUtils;

import free.vpn.unblock.proxy.freenetvpn.R;

/** The app's name and version, with links to the terms and the privacy policy. */
public class AboutActivity extends BaseActivity {

    @Override
    public int getLayoutId() {
        return R.layout.activity_about;
    }

    @Override
    public void initView() {
        setTitle(R.string.about_title);
        TextView versionView = findViewById(R.id.about_version);
        versionView.setText(getString(R.string.about_version, DeviceUtils.getVersionName(this)));
        findViewById(R.id.about_terms).setOnClickListener(v -> PrivacyPolicyActivity.openTerms(this));
        findViewById(R.id.about_privacy_policy).setOnClickListener(v -> PrivacyPolicyActivity.openPrivacyPolicy(this));
    }
}
