/*
 * Supplies the rows of a server-picker list for one server type: each area contributes one row,
 * and a "fastest server" row of type 2 is put first. reloadData rebuilds the rows on a background
 * coroutine and then swaps them into serverList on the main thread. It then notifies the list view
 * and the optional listener. The saved flag, area and VIP preferences are read during each
 * rebuild. Later, bindView uses them to shade the row that matches the saved choice while the VPN
 * is disconnected. reloadLock serialises rebuilding against binding, so these fields do not change
 * mid-bind.
 */
package free.vpn.unblock.proxy.freenetvpn.adapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import co.mellevel.lib.VpnAgent
import co.mellevel.lib.common.VpnData
import co.mellevel.lib.common.VpnServerUtils
import co.mellevel.lib.model.ServerType
import co.mellevel.lib.model.VpnServer
import com.app.vpn.core.base.prefs.SharedPrefs
import com.app.vpn.core.base.listener.ServerDataListener
import com.app.vpn.core.base.utils.FlagHelper
import free.vpn.unblock.proxy.freenetvpn.R
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ServerAdapter(private val context: Context, private val mServerType: ServerType, private val dataListener: ServerDataListener?) : BaseAdapter() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Holds the rows on display; it is replaced as a whole, on the main thread, at the end of each
     * reload.
     */
    val serverList: MutableList<VpnServer> = Collections.synchronizedList(ArrayList<VpnServer>())
    /**
     * The next three fields are copies of the saved preferences, refreshed by loadSharedPrefs on
     * every reload and compared with each row in matchesFilter.
     */
    private var flagFilter: String? = null
    private var areaFilter: String? = null
    private var vipOnly = false
    /**
     * Indexed by a server's signal value, so each row's signal must lie in 0..4; the header row
     * always uses index 4.
     */
    private val signalIcons = arrayOfNulls<Drawable>(5)
    /**
     * Used only as a monitor for synchronized blocks, never as a boolean.
     */
    private val reloadLock = AtomicBoolean()

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            signalIcons[0] = context.resources.getDrawable(R.drawable.server_signal_full, context.theme)
            signalIcons[1] = context.resources.getDrawable(R.drawable.server_signal_1, context.theme)
            signalIcons[2] = context.resources.getDrawable(R.drawable.server_signal_2, context.theme)
            signalIcons[3] = context.resources.getDrawable(R.drawable.server_signal_3, context.theme)
            signalIcons[4] = context.resources.getDrawable(R.drawable.server_signal_4, context.theme)
        } else {
            signalIcons[0] = context.resources.getDrawable(R.drawable.server_signal_full)
            signalIcons[1] = context.resources.getDrawable(R.drawable.server_signal_1)
            signalIcons[2] = context.resources.getDrawable(R.drawable.server_signal_2)
            signalIcons[3] = context.resources.getDrawable(R.drawable.server_signal_3)
            signalIcons[4] = context.resources.getDrawable(R.drawable.server_signal_4)
        }
    }

    /**
     * Computed once per adapter, so a country change takes effect only in a new adapter.
     */
    private val showSignal: Boolean = isSignalEnabled()

    /**
     * Reuses a recycled row through the ViewHolder kept in its tag, and inflates and tags a new
     * row when none is given.
     */
    private fun bindView(server: VpnServer, view: View?): View {
        val holder: ViewHolder
        val convertView: View
        if (view == null) {
            holder = ViewHolder()
            convertView = inflater.inflate(R.layout.layout_network_server_item, null)
            holder.countryView = convertView.findViewById(R.id.server_item_country_tv)
            holder.areaView = convertView.findViewById(R.id.server_item_area_tv)
            holder.signalView = convertView.findViewById(R.id.server_item_signal_iv)
            holder.flagView = convertView.findViewById(R.id.server_item_flag_iv)
            holder.vipView = convertView.findViewById(R.id.server_vip_tv)
            convertView.tag = holder
        } else {
            holder = view.tag as ViewHolder
            convertView = view
        }

        if (TextUtils.isEmpty(server.area)) {
            holder.areaView?.visibility = View.GONE
        } else {
            holder.areaView?.visibility = View.VISIBLE
            holder.areaView?.text = server.area
        }

        // Type 2 is the synthetic first row added by buildServerList; it shows a fixed label and
        // icon instead of country data.
        if (server.type == 2) {
            holder.countryView?.text = context.getString(R.string.select_fastest_server)
            holder.flagView?.setImageResource(R.drawable.ic_status_server)
            holder.areaView?.visibility = View.GONE
            if (showSignal) {
                holder.signalView?.visibility = View.VISIBLE
                holder.signalView?.setImageDrawable(signalIcons[4])
            }
            if (server.isVipServer) {
                holder.vipView?.visibility = View.VISIBLE
            } else {
                holder.vipView?.visibility = View.INVISIBLE
            }

            // The header is shaded while connected when its VIP flag equals the user's VIP status;
            // other rows use the inverse rule of being shaded while disconnected.
            if (isVpnConnected() && server.isVipServer == VpnData.isVip()) {
                convertView.setBackgroundResource(R.color.color_gray_light)
            } else {
                convertView.setBackgroundResource(R.drawable.selector_network_item)
            }
        } else {
            if (server.isVipServer) {
                holder.vipView?.visibility = View.VISIBLE
            } else {
                holder.vipView?.visibility = View.INVISIBLE
            }
            holder.countryView?.text = server.country
            if (TextUtils.isEmpty(server.area)) {
                holder.areaView?.visibility = View.GONE
            } else {
                holder.areaView?.text = server.area
                holder.areaView?.visibility = View.VISIBLE
            }
            // Any failure while resolving the flag leaves the image empty instead of breaking the
            // row.
            try {
                holder.flagView?.setImageDrawable(FlagHelper.getFlagDrawable(context, server.flag))
            } catch (e: Throwable) {
                e.printStackTrace()
                holder.flagView?.setImageDrawable(null)
            }
            if (showSignal) {
                holder.signalView?.visibility = View.VISIBLE
                // On the VIP tab a non-VIP user sees the same icon on every row, whatever the
                // server's own signal value.
                if (mServerType == ServerType.VIP && !VpnData.isVip()) {
                    holder.signalView?.setImageDrawable(signalIcons[4])
                } else {
                    holder.signalView?.setImageDrawable(signalIcons[server.signal])
                }
            }

            val agent = VpnAgent.getInstance(context)
            if (!agent.isConnected && matchesFilter(server)) {
                convertView.setBackgroundResource(R.color.color_gray_light)
            } else {
                convertView.setBackgroundResource(R.drawable.selector_network_item)
            }
        }

        return convertView
    }

    /**
     * Passes only when the VIP flag, the flag (case-insensitively) and the area all equal the
     * saved values; a missing saved or server flag never matches.
     */
    private fun matchesFilter(server: VpnServer?): Boolean {
        if (server == null) return false
        if (server.isVipServer != vipOnly) {
            return false
        }

        if (TextUtils.isEmpty(flagFilter) || TextUtils.isEmpty(server.flag)) return false
        if (!server.flag.equals(flagFilter, true)) return false

        return server.area.equals(areaFilter, true)
    }

    /**
     * First creates an empty group for each known area key of this tab's type: FREE and other
     * typed tabs take keys containing their type, while CUSTOM takes keys containing neither the
     * free nor the VIP type.
     */
    private fun buildServerList(): List<VpnServer> {
        val serverMap = HashMap<String, MutableList<VpnServer>>()
        val areas = VpnServerUtils.getAreas(context)
        areas.forEach { key ->
            when (mServerType) {
                ServerType.FREE -> {
                    if (key.contains(ServerType.FREE.type)) {
                        serverMap[key] = ArrayList<VpnServer>()
                    }
                }
                ServerType.CUSTOM -> {
                    if (!key.contains(ServerType.FREE.type) && !key.contains(ServerType.VIP.type)) {
                        serverMap[key] = ArrayList<VpnServer>()
                    }
                }
                else -> {
                    if (key.contains(mServerType.type)) {
                        serverMap[key] = ArrayList<VpnServer>()
                    }
                }
            }
        }

        val agent = VpnAgent.getInstance(context)
        // The candidate servers come from the IPsec list when the agent's protocol is "ipsec", and
        // from the general list otherwise.
        val list = if (TextUtils.equals(agent.protocol, "ipsec")) VpnData.sValidServersIPsec else VpnData.sValidServers
        list.forEach { server ->
            if (server.serverType != mServerType) return@forEach
            val key = VpnServerUtils.getServerKey(server)
            // A server whose key is not among the known areas still gets its own group, so it also
            // gets a row.
            val group = serverMap[key] ?: ArrayList()
            group.add(server)
            serverMap[key] = group
        }

        // After sorting, the first server of each group becomes that area's row.
        serverMap.values.forEach {
            Collections.sort(it)
        }

        var allEmpty = true
        val servers = ArrayList<VpnServer>()
        serverMap.keys.forEach { key ->
            val group = serverMap[key]
            if (group.isNullOrEmpty()) {
                // A placeholder is made for an area with no loaded server by splitting its key on
                // ":" and dropping trailing empty parts. For example, "US:NY:" becomes ["US",
                // "NY"], which gives a placeholder built from "US" with area "NY". "US:vip" sets
                // no area, and a key with one part is used whole.
                val area = key.split(":").let { arr ->
                    val lastNotEmptyIndex = arr.indexOfLast { it.isNotEmpty() }
                    if (lastNotEmptyIndex >= 0) arr.slice(0..lastNotEmptyIndex) else emptyList()
                }.toTypedArray()
                val s: VpnServer
                if (area.size > 1) {
                    s = VpnServer(area[0])
                    if (!TextUtils.equals(area[1], "vip")) {
                        s.area = area[1]
                    }
                } else {
                    s = VpnServer(key)
                }
                s.isVipServer = mServerType != ServerType.FREE
                s.serverType = mServerType
                servers.add(s)
            } else {
                servers.add(group[0])
                allEmpty = false
            }
        }

        // no area has a loaded server: drop the placeholder entries for free or VIP users
        if (allEmpty && (mServerType === ServerType.FREE || VpnData.isVip())) {
            servers.clear()
        }

        servers.sort()

        // The header row is only added to a non-empty list, so an empty result stays empty.
        if (servers.size != 0) {
            val s = VpnServer()
            s.isVipServer = if (mServerType == ServerType.FREE) false else true
            s.serverType = mServerType
            s.type = 2
            s.delay = 300
            servers.add(0, s)
        }

        return servers
    }

    /**
     * Runs inside the reloadLock block, so these fields never change while getView is binding a
     * row.
     */
    private fun loadSharedPrefs() {
        val prefs = SharedPrefs.getInstance()
        flagFilter = prefs.flagFilter
        areaFilter = prefs.areaFilter
        vipOnly = prefs.vipOnly
    }

    private fun isVpnConnected(): Boolean {
        val agent = VpnAgent.getInstance(context)
        return agent.isConnected
    }

    private fun isSignalEnabled(): Boolean {
        val code = FlagHelper.getCountryCode(context)
        // The check is a substring test on a comma-separated string. A code such as "GB" is found,
        // so signal icons are hidden, while an empty or missing code shows them.
        return if (TextUtils.isEmpty(code)) true else !UNSUPPORT_SIGNAL_COUNTRY.contains(code!!)
    }

    fun reloadData() {
        // The list is built on a background dispatcher and published on the main thread. Because
        // the rows are only cleared and refilled there, the view never sees a half-built list.
        GlobalScope.launch {
            val result: List<VpnServer>
            // Holding the lock keeps getView from binding rows while the filter fields are being
            // reloaded.
            synchronized(reloadLock) {
                loadSharedPrefs()
                result = buildServerList()
            }
            withContext(Dispatchers.Main) {
                serverList.clear()
                serverList.addAll(result)
                notifyDataSetChanged()
                dataListener?.reloadData()
            }
        }
    }

    override fun getCount(): Int {
        return serverList.size
    }

    override fun getItem(position: Int): Any {
        return serverList[position]
    }

    /**
     * Every row reports id 0.
     */
    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        // The position is clamped into range before lookup. With an empty list it becomes -1, so
        // the lookup throws, the exception is caught, and null is returned.
        synchronized(reloadLock) {
            var pos = position
            if (pos <= 0) pos = 0
            else if (pos >= serverList.size) pos = serverList.size - 1
            var server: VpnServer? = null
            try {
                server = serverList[pos]
            } catch (e: Exception) {
                e.printStackTrace()
            }

            if (server != null) {
                return bindView(server, convertView)
            }
        }
        return null
    }

    private class ViewHolder {
        internal var countryView: TextView? = null
        internal var areaView: TextView? = null
        internal var vipView: TextView? = null
        internal var signalView: ImageView? = null
        internal var flagView: ImageView? = null
    }

    companion object {
        private const val UNSUPPORT_SIGNAL_COUNTRY = "CN, US, GB, AE"
    }
}
