package free.vpn.unblock.proxy.freenetvpn.app;

import android.app.Application;

import app.common.MiscUtils;
import app.lifecycle.AppHolder;
import app.lifecycle.AppVisibilityTracker;
import app.remoteconfig.RemoteConfigManager;
import app.purchase.PurchaseManager;
import co.mellevel.lib.block_test.BlockTestManager;
import app.serverlist.ServerListLoader;

import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.ad.AdConfigManager;
import co.mellevel.lib.stat.executor.Priority;
import co.mellevel.lib.stat.executor.TaskExecutor;

import free.vpn.unblock.proxy.freenetvpn.activity.MainActivity;

/**
 * The Application. Everything that talks to the network or to ad and config services starts only
 * once the user has agreed to the privacy policy: here when it was agreed before, else from
 * PrivacyPolicyFragment through initAfterPolicyAgreed.
 */
public class AppContext extends Application {

    /** True while the first activity of the process is being created (AppVisibilityTracker). */
    public static boolean coldLaunch;

    /** Whether ReturnAdFragment may also load an app open ad. */
    public static boolean openAdEnabled;

    private boolean agreedAtLaunch;

    @Override
    public void onCreate() {
        super.onCreate();
        AppHolder.setApplication(this);
        AppVisibilityTracker.getInstance().register(this);
        ACVpnService.setMainActivity(MainActivity.class);

        if (!MiscUtils.needsPolicyAgreement(this)) {
            agreedAtLaunch = true;
            initAfterPolicyAgreed();
        }
    }

    /**
     * Post-consent start: remote config (first fetch when the policy was just agreed), the ad
     * config, and the first server-list load when the list is not fresh.
     */
    public void initAfterPolicyAgreed() {
        BlockTestManager.init(this);
        RemoteConfigManager.getInstance().updateOnlineConfig(this, 0, !agreedAtLaunch);
        PurchaseManager.getInstance().init(this);
        AdConfigManager.init(this);
        if (ServerListLoader.shouldRefresh(this)) {
            TaskExecutor.getInstance().execute(new ServerListLoader(this, Priority.HIGH, true));
        }
    }
}
