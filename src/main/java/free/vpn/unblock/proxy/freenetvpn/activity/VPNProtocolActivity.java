/*
 * Screen for choosing the VPN protocol from a two-button radio group. It preselects the button
 * matching the agent's current protocol, then on each change switches the agent and logs an
 * analytics event.
 */
package free.vpn.unblock.proxy.freenetvpn.activity;

import android.text.TextUtils;
import android.widget.RadioGroup;

import co.mellevel.lib.VpnAgent;
import analytics.Analytics;

import free.vpn.unblock.proxy.freenetvpn.R;

public class VPNProtocolActivity extends BaseActivity {

    @Override
    public int getLayoutId() {
        return R.layout.activity_protocol;
    }

    @Override
    public void onSetup() {

    }

    @Override
    public void initViews() {
        RadioGroup protocol_rg = findViewById(R.id.setting_rg);
        // Any value other than exactly "ipsec", including null, selects the first (OpenVPN)
        // button.
        if (TextUtils.equals("ipsec", VpnAgent.getInstance(this).getCurrentProtocol())) {
            protocol_rg.check(R.id.setting_rb_2);
        } else {
            protocol_rg.check(R.id.setting_rb_1);
        }
        // The listener is attached after the initial check, so the preselection does not switch
        // the protocol or log an event.
        protocol_rg.setOnCheckedChangeListener((RadioGroup group, int checkedId) -> {
            onProtocolChanged(group, checkedId);
        });
    }

    private void onProtocolChanged(RadioGroup group, int checkedId){
        switch (checkedId) {
            case R.id.setting_rb_1:
                VpnAgent.getInstance(this).useOpenVpn();
                Analytics.logEvent(this, "protocol_change", "protocol", "OV" );
                break;
            case R.id.setting_rb_2:
                VpnAgent.getInstance(this).useIpsec();
                Analytics.logEvent(this, "protocol_change", "protocol", "IPSEC" );
                break;
        }
    }

}
