/*
 * Shows one tab of the server list: a swipe-to-refresh ListView fed by a ServerListAdapter
 * filtered by server type, plus an empty-state group with a retry button and a loading bar.
 * Refresh requests, from the pull gesture or the retry button, are not handled here but sent to
 * the listener's onError with a source tag. updateEmptyState chooses between list and empty group
 * and hides the loading bar. Tapped servers are checked for VIP access and signal before the
 * listener receives them.
 */
package ui.server;

import free.vpn.unblock.proxy.freenetvpn.R;

import app.proxy.UserState;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import analytics.Analytics;
import app.adapter.ServerListAdapter;
import app.common.ToastUtils;
import co.mellevel.lib.model.ServerType;
import co.mellevel.lib.model.VpnServer;

import vpn.listener.VpnServerListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerListPage extends ConstraintLayout implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ContentLoadingProgressBar loadingBar;
    private SwipeRefreshLayout swipeRefresh;
    private ListView listView;
    private Group emptyGroup;
    private ServerListAdapter adapter;

    private Context context;
    private VpnServerListener listener;
    private ServerType serverType;

    public ServerListPage(Context context, VpnServerListener listener, ServerType type) {
        super(context);
        this.context = context;
        this.serverType = type;
        this.listener = listener;
        initViews(type);
    }

    private void initViews(ServerType filter) {
        LayoutInflater.from(context).inflate(R.layout.view_server_list, this, true);
        swipeRefresh = findViewById(R.id.refresher);
        listView = findViewById(R.id.server_list);
        emptyGroup = findViewById(R.id.group_empty_server);
        emptyGroup.setVisibility(View.GONE);
        findViewById(R.id.btn_retry_loading).setOnClickListener(this);

        // updateEmptyState is passed as the adapter's callback, so the list or empty state can
        // follow adapter changes.
        adapter = new ServerListAdapter(context, filter, this::updateEmptyState);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        loadingBar = findViewById(R.id.loadingBar);
        swipeRefresh.setOnRefreshListener(this::requestRefresh);
    }

    private void requestRefresh() {
        if (listener != null) {
            listener.onError("pull_down");
        }
    }

    /**
     * Empty when the adapter has no rows or no server list. Otherwise a server counts if it has a
     * non-empty flag and either a positive signal or is a VIP server while the user is not VIP,
     * and the first such server ends the scan. Example: servers with flags but signal 0, seen by a
     * VIP user, give true and show the empty state.
     */
    private boolean hasNoUsableServers() {
        int count = adapter.getCount();
        if (count <= 0) {
            return true;
        }

        List<VpnServer> servers = adapter.getServers();
        if (servers == null || servers.size() == 0) {
            return true;
        }

        boolean vip = UserState.isVip();
        for (VpnServer server : servers) {
            if (!TextUtils.isEmpty(server.flag) && (server.getSignal() > 0 || (server.isVipServer && !vip))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_retry_loading) {
            if (listener != null) {
                listener.onError("refresh_btn");
            }
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        if (position < 0 || position >= adapter.getCount()) {
            return;
        }

        VpnServer server = (VpnServer) adapter.getItem(position);
        if (server.isVipServer && !UserState.isVip()) {
            if (listener != null) {
                listener.onNoServer();
                return;
            }
        }
        if (server.getSignal() <= 0) {
            ToastUtils.showLongToastResId(context, R.string.select_region_server_msg);
            return;
        }
        if (listener != null) {
            listener.onServerSelected(server);
            adapter.notifyDataSetChanged();
            Map<String, String> params = new HashMap<>();
            params.put("is_free", server.isVipServer ? "0" : "1");
            params.put("server_coutry", server.country);
            params.put("page", server.isVipServer ? "vip" : "free");
            Analytics.logEvent(context, "server_list_click", params);
        }
    }

    public void setRefreshing(boolean refreshing) {
        // Starting a refresh forces the list visible; ending it re-checks the empty state.
        if (refreshing) {
            emptyGroup.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        } else {
            updateEmptyState();
        }
        swipeRefresh.setRefreshing(refreshing);
    }

    public void refreshAdapter() {
        adapter.reload();
    }

    public void updateEmptyState() {
        if (hasNoUsableServers()) {
            emptyGroup.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            emptyGroup.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }

        loadingBar.setVisibility(View.GONE);
    }

}
