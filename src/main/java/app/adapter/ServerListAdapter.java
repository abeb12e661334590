/*
 * Lists VPN servers of one ServerType for a picker, with one row per country or area and a leading
 * header row. reload builds the list on a background executor. It reads the saved selection, picks
 * the server source for the current protocol, groups servers by area key, and keeps the first
 * sorted server of each group, or a placeholder for groups with no servers. The result is then
 * posted to the main thread, which replaces the rows and notifies the listener. Row 0 draws the
 * header with an auto-select badge, and the other rows draw a flag, name, area and a check or VIP
 * badge.
 */
package app.adapter;

import free.vpn.unblock.proxy.freenetvpn.R;

import app.proxy.AppUtils;
import app.proxy.UserState;
import app.support.AppPrefStore;
import app.common.MiscUtils;
import vpn.listener.ServerListListener;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.model.ServerType;
import co.mellevel.lib.model.VpnServer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ServerListAdapter extends BaseAdapter {
    private ServerListListener callback;
    private Context context;
    private String countryCode;
    private String areaName;
    private boolean vipOnly;
    private ServerType serverType;
    /**
     * The list is wrapped with Collections.synchronizedList, so each single call on it holds the
     * list's lock.
     */
    private List<VpnServer> servers = Collections.synchronizedList(new ArrayList<>());
    private LayoutInflater inflater;


    public ServerListAdapter(Context context, ServerType type, ServerListListener listener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.serverType = type;
        this.callback = listener;
    }

    public List<VpnServer> getServers() {
        return servers;
    }

    @Override
    public int getCount() {
        return servers == null ? 0 : servers.size();
    }

    @Override
    public Object getItem(int i) {
        return servers.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the header entry prepended by loadDisplayList, so it gets its own view
        // type and is never recycled into a server row.
        return position == 0 ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        VpnServer item = servers.get(i);
        if (item == null) {
            return null;
        }
        // The saved selection is reread whenever row 0 is bound, so check marks follow changes
        // made since the last reload.
        if (i == 0) {
            loadPrefs();
        }

        return getItemViewType(i) == 0 ? buildHeaderView(convertView) : buildServerView(item, convertView);
    }


    public void reload() {
        // The list is built off the main thread, and the results reach the adapter when
        // refreshServers posts them to the main looper.
        co.mellevel.lib.stat.executor.TaskExecutor.getInstance().execute(this::refreshServers);
    }

    private List<VpnServer> buildServerList() {
        // Only keys from AppUtils.getCountryCodes that contain serverType.type are seeded, so each
        // area of this type starts with an empty list even if no server reaches it.
        Map<String, List<VpnServer>> serverMap = new HashMap<>();
        List<String> fullCountCodes = AppUtils.getCountryCodes(context);
        for (String countryCode : fullCountCodes) {
            if (countryCode.contains(serverType.type))
                serverMap.put(countryCode, new ArrayList<>());
        }

        for (VpnServer server : fetchServers()) {
            if (server.serverType != serverType) {
                continue;
            }
            // A server whose key was not seeded still gets a new list here, so the map can gain
            // keys beyond the seeded ones.
            String countryCode = AppUtils.getAreaKey(server);
            List<VpnServer> servers = serverMap.get(countryCode);
            if (servers == null) {
                servers = new ArrayList<>();
            }
            servers.add(server);
            serverMap.put(countryCode, servers);
        }

        Collection<List<VpnServer>> listCollection = serverMap.values();
        for (List<VpnServer> list : listCollection) {
            // Sorting uses VpnServer's natural order, and the first entry of each sorted list is
            // the one kept below as the area's representative.
            Collections.sort(list);
        }

        List<VpnServer> countryList = new ArrayList<>();
        Set<String> keySet = serverMap.keySet();
        // This stays true until any area turns out to have at least one real server.
        boolean hasEmptyServer = true;
        for (String countryCode : keySet) {
            List<VpnServer> list = serverMap.get(countryCode);
            if (list != null && list.size() > 0) {
                countryList.add(list.get(0));
                hasEmptyServer = false;
            } else {
                // Empty areas become placeholders built from the key: "XX:east" gives a server
                // built from "XX" with area "east", "XX:vip" gives one built from "XX" with no
                // area set, and a key with no colon is used whole.
                String[] array = countryCode.split(":");
                VpnServer vpnServer;
                if (array.length > 1) {
                    if (!TextUtils.equals(array[1], "vip")) {
                        vpnServer = new VpnServer(array[0]);
                        vpnServer.area = array[1];
                    } else {
                        vpnServer = new VpnServer(array[0]);
                    }
                } else {
                    vpnServer = new VpnServer(countryCode);
                }
                vpnServer.isVipServer = serverType != ServerType.FREE;
                vpnServer.serverType = serverType;
                // Placeholders are added only for non-FREE types, so for FREE an empty area is
                // dropped.
                if (serverType != ServerType.FREE) {
                    countryList.add(vpnServer);
                }
            }
        }

        // When there are no real servers, placeholders are dropped for FREE or when
        // UserState.isVip() is true, leaving an empty list.
        if (hasEmptyServer && (serverType == ServerType.FREE || UserState.isVip())) {
            countryList.clear();
        }

        // Representatives and placeholders are sorted again across areas, because HashMap
        // iteration order is unspecified.
        Collections.sort(countryList);
        return countryList;
    }

    private void loadPrefs() {
        // With no saved value the country code defaults to "FREE"; these three values are what
        // isCurrentServer compares against.
        countryCode = AppPrefStore.getStringOrDefault(context, "key_checked_country", "FREE");
        areaName = AppPrefStore.getString(context, "key_checked_area");
        vipOnly = AppPrefStore.getFlag(context, "key_checked_vip");
    }

    private List<VpnServer> fetchServers() {
        // The server source follows the agent's protocol. "ipsec", "ssr" and "issr" (the SSR
        // source called with true) each have their own source, and any other value, including
        // null, falls back to getOvServers.
        String mode = VpnAgent.getInstance(context).getProtocol();
        if (TextUtils.equals(mode, "ipsec")) {
            return UserState.getIpsecServers(context);
        }
        if (TextUtils.equals(mode, "ssr")) {
            return UserState.getSsrServers(context, false);
        }
        if (TextUtils.equals(mode, "issr")) {
            return UserState.getSsrServers(context, true);
        }
        return UserState.getOvServers(context);
    }

    private boolean isConnectedToThisType() {
        if (!VpnAgent.getInstance(context).isAutoSelect()) {
            return false;
        }
        ServerType currentType = VpnAgent.getInstance(context).getServerType();
        // For the VIP adapter, any type from getServerType() counts.
        return currentType == serverType || serverType == ServerType.VIP;
    }

    private boolean isCurrentServer(VpnServer server) {
        // Check marks show only while isAutoSelect() is false.
        if (VpnAgent.getInstance(context).isAutoSelect()) {
            return false;
        }
        if (server == null) {
            return false;
        }
        // A match needs the server's VIP flag to equal the saved one, a saved country and a server
        // flag. Flag and area then compare ignoring case, so a saved "xx" with area "East" matches
        // flag "XX" with area "east".
        if (server.isVipServer != vipOnly) {
            return false;
        }
        if (!TextUtils.isEmpty(countryCode) && !TextUtils.isEmpty(server.flag)) {
            if (!server.flag.equalsIgnoreCase(countryCode)) {
                return false;
            }
            if (!server.area.equalsIgnoreCase(areaName)) {
                return false;
            }
            return true;
        }
        return false;
    }

    private void applyServers(List<VpnServer> list) {
        // This runs on the main thread, posted by refreshServers, so the swap and
        // notifyDataSetChanged happen on the thread where the list view reads the data.
        servers.clear();
        servers.addAll(list);
        notifyDataSetChanged();

        if (callback != null) {
            callback.onServersChanged();
        }
    }

    private void refreshServers() {
        loadPrefs();
        List<VpnServer> list = loadDisplayList();
        new Handler(Looper.getMainLooper()).post(() -> applyServers(list));
    }

    private List<VpnServer> loadDisplayList() {
        List<VpnServer> list = buildServerList();

        // For VIP, servers whose area contains the word checked in the loop are moved as a group
        // to the front, keeping their relative order.
        if (serverType == ServerType.VIP) {
            List<VpnServer> netflixServers = new ArrayList<>();
            for (VpnServer vpnServer : list) {
                if (vpnServer.area.contains("Netflix")) {
                    netflixServers.add(vpnServer);
                }
            }
            list.removeAll(netflixServers);
            list.addAll(0, netflixServers);
        }

        // A non-empty list gets a synthetic entry at position 0 with type 2 and delay 300, which
        // getView draws as the header. An empty list gets no header, so getCount stays 0.
        if (list.size() != 0) {
            VpnServer fastServer = new VpnServer();
            fastServer.isVipServer = serverType != ServerType.FREE;
            fastServer.serverType = serverType;
            fastServer.type = 2;
            fastServer.delay = 300;
            list.add(0, fastServer);
        }

        return list;
    }

    private View buildHeaderView(View convertView) {
        HeaderHolder holder;
        View view;

        if (convertView == null) {
            holder = new HeaderHolder();
            view = View.inflate(context, R.layout.adapter_server, null);
            holder.icon = view.findViewById(R.id.server_badge_iv);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (HeaderHolder) view.getTag();

        }

        // The header badge shows only when auto select is on and the current type matches this
        // adapter; INVISIBLE keeps its space when hidden.
        if (isConnectedToThisType()) {
            holder.icon.setVisibility(View.VISIBLE);
            return view;
        }
        holder.icon.setVisibility(View.INVISIBLE);
        return view;
    }

    private View buildServerView(VpnServer server, View convertView) {
        ServerHolder holder;
        View view;

        if (convertView == null) {
            holder = new ServerHolder();
            view = View.inflate(context, R.layout.adapter_server_item, null);
            holder.flag = view.findViewById(R.id.server_flag_iv);
            holder.name = view.findViewById(R.id.server_name_tv);
            holder.area = view.findViewById(R.id.server_area_tv);
            holder.badge = view.findViewById(R.id.server_badge_iv);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ServerHolder) view.getTag();
        }

        if (TextUtils.isEmpty(server.area)) {
            holder.area.setVisibility(View.GONE);
        } else {
            holder.area.setVisibility(View.VISIBLE);
            // For optimized servers, only the text before the first "@#" goes into the
            // text_vip_server string, so area "East@#2" is shown through it as "East".
            String areaPlain = AppUtils.isOptimizedServer(server) ? context.getString(R.string.text_vip_server, server.area.split("@#")[0]) : server.area;
            holder.area.setText(areaPlain);
        }

        holder.name.setText(AppUtils.getCountryName(server.flag));

        // Any failure while loading the flag is swallowed, and the default flag is shown instead.
        try {
            // Flags are looked up by the lower-case code under Locale.US, so "XX" loads "xx"
            // regardless of the device locale.
            String lowerCaseName = TextUtils.isEmpty(server.flag) ? null : server.flag.toLowerCase(Locale.US);
            if (!TextUtils.isEmpty(lowerCaseName)) {
                Bitmap bitmap = MiscUtils.loadFlagBitmap(context, lowerCaseName);
                holder.flag.setImageBitmap(bitmap);
            } else {
                holder.flag.setImageResource(R.drawable.default_flag);
            }
        } catch (Throwable err) {
            holder.flag.setImageResource(R.drawable.default_flag);
        }

        // Badge order is the check mark first, then the VIP mark, else hidden. Visibility is reset
        // to VISIBLE first because a recycled row may have had it set to GONE.
        holder.badge.setVisibility(View.VISIBLE);
        if (isCurrentServer(server)) {
            holder.badge.setImageResource(R.drawable.server_check);
        } else if (server.isVipServer) {
            holder.badge.setImageResource(R.drawable.server_vip);
        } else {
            holder.badge.setVisibility(View.GONE);
        }

        return view;
    }


    private static class ServerHolder {
        ImageView flag;
        TextView name;
        TextView area;
        ImageView badge;
    }


    private static class HeaderHolder {
        ImageView icon;
    }
}
