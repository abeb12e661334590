package free.vpn.unblock.proxy.freenetvpn.activity;

import android.widget.TextView;

import free.vpn.unblock.proxy.freenetvpn.R;

/**
 * Welcome shown once the user has become VIP. Extra "free_vip": true when the VIP time was given
 * for free, false when it was bought.
 */
public class VipWelcomeActivity extends BaseActivity {

    @Override
    public int getLayoutId() {
        return R.layout.activity_vip_welcome;
    }

    @Override
    public void initView() {
        boolean freeVip = getIntent().getBooleanExtra("free_vip", false);
        ((TextView) findViewById(R.id.vip_welcome_title)).setText(freeVip ? R.string.vip_welcome_free_title : R.string.vip_welcome_title);
        ((TextView) findViewById(R.id.vip_welcome_message)).setText(freeVip ? R.string.vip_welcome_free_message : R.string.vip_welcome_message);
        findViewById(R.id.vip_welcome_ok).setOnClickListener(v -> finish());
    }
}
