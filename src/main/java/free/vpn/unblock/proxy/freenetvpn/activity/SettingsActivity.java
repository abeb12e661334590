package free.vpn.unblock.proxy.freenetvpn.activity;

import android.content.Intent;
import android.widget.Switch;

import app.settings.DebugPreferenceFragment;
import app.support.AppPrefStore;

import free.vpn.unblock.proxy.freenetvpn.R;

/**
 * Settings: connect when the app starts (the flag HomeFragment reads at launch) and the VPN
 * protocol choice (VPNProtocolActivity); in debug mode also the debug switches
 * (DebugPreferenceFragment).
 */
public class SettingsActivity extends BaseActivity {

    @Override
    public int getLayoutId() {
        return R.layout.activity_settings;
    }

    @Override
    public void initView() {
        setTitle(R.string.settings_title);
        Switch connectOnStart = findViewById(R.id.settings_connect_on_start);
        connectOnStart.setChecked(AppPrefStore.getFlag(this, "connect_when_app_starts"));
        connectOnStart.setOnCheckedChangeListener((button, checked) ->
                AppPrefStore.putBoolean(this, "connect_when_app_starts", checked));
        findViewById(R.id.settings_protocol).setOnClickListener(v ->
                startActivity(new Intent(this, VPNProtocolActivity.class)));
        if (AppPrefStore.isDebugMode(this)) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings_debug, new DebugPreferenceFragment(), "debug")
                    .commit();
        }
    }
}
