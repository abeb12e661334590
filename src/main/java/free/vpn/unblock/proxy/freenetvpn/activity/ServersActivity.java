/*
 * Builds a ViewPager of server pages with a matching row of tabs. It listens for the loader's step
 * broadcasts, refreshing the pages on each success and stopping the refresh spinner on finish or
 * failure. The activity is handed to ServerPagerAdapter as its VpnServerListener, whose callbacks
 * onServerSelected, onError and onNoServer carry the user's actions back here. A pick is written
 * to VpnAgent, AppCache and the preferences before the result is set.
 */
package free.vpn.unblock.proxy.freenetvpn.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import analytics.Analytics;
import broadcast.BroadcastUtils;
import app.common.AppCache;
import app.proxy.ActionUtil;
import app.serverlist.ServerListLoader;
import app.support.AppPrefStore;
import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.net.STEP;
import co.mellevel.lib.stat.executor.Priority;
import co.mellevel.lib.stat.executor.TaskExecutor;
import free.vpn.unblock.proxy.freenetvpn.R;
import ui.server.CheckableTab;
import ui.server.ServerPagerAdapter;
import vpn.listener.VpnServerListener;

/**
 * The server list screen: a free and a VIP tab (the VIP one first for a VIP user), each listing
 * the best server per location. Picking a row stores the choice and returns RESULT_OK, so that
 * the home screen connects to it; the first row ("fastest") turns smart selection on. Pull-down
 * and the retry button reload and re-ping the list.
 */
public class ServersActivity extends BaseActivity implements VpnServerListener {
    private ViewPager viewPager;
    private ServerPagerAdapter pagerAdapter;
    private CheckableTab[] tabs;
    private String source;

    /**
     * The null checks drop broadcasts without a step extra and any that arrive before the adapter
     * exists.
     */
    private final BroadcastReceiver stepReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            STEP step = (STEP) intent.getSerializableExtra("step");
            if (step == null || pagerAdapter == null) {
                return;
            }
            switch (step) {
                // Each successful get or ping updates the rows shown while the refresh indicator
                // keeps going.
                case STEP_GET_SERVER_SUCCESS:
                case STEP_PING_SERVER_SUCCESS:
                case STEP_PING_SERVER_SUCCESS_IPSEC:
                case STEP_PING_SERVER_SUCCESS_SSR:
                case STEP_PING_SERVER_SUCCESS_ISSR:
                case STEP_PING_SERVER_SUCCESS_WG:
                    pagerAdapter.refreshPages();
                    break;
                // Finish and the failure steps end a load, so the pages show what is there and the
                // indicator stops; all other steps are ignored.
                case STEP_FINISH:
                case STEP_GET_SERVER_FAILED:
                case STEP_FAIL_TO_AUTHORIZE:
                    pagerAdapter.refreshPages();
                    pagerAdapter.stopRefreshing();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.activity_servers;
    }

    @Override
    public void initViews() {
        source = getIntent().getStringExtra("source");
        findViewById(R.id.iv_back).setOnClickListener(v -> finish());

        viewPager = findViewById(R.id.server_pager);
        pagerAdapter = new ServerPagerAdapter(this, this);
        viewPager.setAdapter(pagerAdapter);

        LinearLayout tabBar = findViewById(R.id.server_tabs);
        // One tab per page, each given an equal share of the bar by zero width and weight 1.
        tabs = new CheckableTab[pagerAdapter.getCount()];
        for (int i = 0; i < tabs.length; i++) {
            final int position = i;
            tabs[i] = new CheckableTab(this, pagerAdapter.getPageTitle(i));
            tabs[i].setOnClickListener(v -> viewPager.setCurrentItem(position));
            tabBar.addView(tabs[i], new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        }
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                checkTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // The first page starts checked because ViewPager does not call onPageSelected for its
        // initial item.
        checkTab(0);

        // The receiver is registered before the busy check below, so the end broadcast of a load
        // already running is not missed.
        BroadcastUtils.register(this, stepReceiver, new IntentFilter(ActionUtil.getStepAction(this)));

        pagerAdapter.refreshPages();
        // A load may already be running; the spinner is shown so that load's STEP_FINISH or
        // failure broadcast stops it.
        if (ServerListLoader.isBusy()) {
            pagerAdapter.startRefreshing();
        }
        Analytics.logEvent(this, "server_list_show", "source", source == null ? "" : source);
    }

    private void checkTab(int position) {
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setChecked(i == position);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver registered in initViews so it does not outlive the screen.
        BroadcastUtils.unregister(this, stepReceiver);
        super.onDestroy();
    }

    /**
     * Pull-down or the retry button: the list is loaded and pinged again.
     */
    @Override
    public void onError(String errorMsg) {
        Analytics.logEvent(this, "server_list_refresh", "from", errorMsg);
        pagerAdapter.startRefreshing();
        // A new loader is queued only when none is busy; otherwise the running one's finish or
        // failure broadcast ends this refresh.
        if (!ServerListLoader.isBusy()) {
            TaskExecutor.getInstance().execute(new ServerListLoader(this, Priority.HIGH, true));
        }
    }

    @Override
    public void onServerSelected(VpnServer server) {
        // A TYPE_HEADER row is the "fastest" entry: auto-select is set to whether it is, and no
        // picked server is kept for it.
        boolean fastest = server.type == VpnServer.TYPE_HEADER;
        VpnAgent.getInstance(this).setAutoSelect(fastest);
        VpnAgent.getInstance(this).setPickedServer(fastest ? null : server);
        if (fastest) {
            AppCache.setCachedServer(null);
        } else {
            // A real server is remembered by flag, area and VIP flag under the key_checked_ keys
            // and is also cached.
            AppPrefStore.putString(this, "key_checked_country", server.flag);
            AppPrefStore.putString(this, "key_checked_area", server.area);
            AppPrefStore.putBoolean(this, "key_checked_vip", server.isVipServer);
            AppCache.setCachedServer(server);
        }
        // RESULT_OK tells the caller a choice was stored; the back arrow finishes without setting
        // a result, so the caller gets RESULT_CANCELED.
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * A VIP location picked by a free user leads to the VIP offer.
     */
    @Override
    public void onNoServer() {
        Intent intent = new Intent(this, VipBusinessActivity.class);
        intent.putExtra("from", "server_list");
        startActivity(intent);
    }
}
