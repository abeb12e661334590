/*
 * Feeds an expandable list of signed-in devices. Every group header shows how many devices are
 * bound against the account's limit, and every group lists the same devices list as its children.
 * Each child row shows the device model with its user id, followed by either a current-device
 * label or a logout button. Tapping that label or button passes the device to the registered
 * listener. setData swaps both lists and refreshes the view.
 */
package app.adapter;

import app.account.AccountStore;
import free.vpn.unblock.proxy.freenetvpn.R;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.mellevel.lib.account.oauth.core.Device;

import java.util.List;
import java.util.Locale;

public class DeviceListAdapter extends BaseExpandableListAdapter {
    private Context context;
    private List<String> groups;
    private List<Device> devices;
    /**
     * This is optional; when it is null, taps on a row's button are ignored.
     */
    private DeviceListAdapter.OnDeviceClickListener listener;

    public DeviceListAdapter(Context context, List<String> groups, List<Device> devices) {
        this.context = context;
        this.groups = groups;
        this.devices = devices;
    }

    public void setData(List<String> groups, List<Device> devices) {
        this.groups = groups;
        this.devices = devices;
        notifyDataSetChanged();
    }

    public void setListener(DeviceListAdapter.OnDeviceClickListener listener) {
        this.listener = listener;
    }

    private void dispatchDeviceClick(Device device, View view) {
        if (listener != null) {
            listener.onDeviceClick(device);
        }
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, since getGroupId and getChildId return their index, and they
        // are reported as stable.
        return true;
    }

    /**
     * *************************** Group *****************************
     */
    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int i) {
        return i;
    }

    @Override
    public String getGroup(int i) {
        return groups.get(i);
    }

    @Override
    public View getGroupView(int i, boolean expand, View view, ViewGroup parent) {
        GroupHolder holder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.adapter_device_head, parent, false);
            holder = new GroupHolder();

            holder.count = view.findViewById(R.id.txt_device_count);
            view.setTag(holder);
        } else {
            holder = (GroupHolder) view.getTag();
        }
        // An empty device list is still counted as one device; with no devices and a limit of 5,
        // the tip is formatted with 1 and 5.
        int devices_count = (devices.size() == 0 ? 1 : devices.size());
        holder.count.setText(context.getString(R.string.text_device_limit_tip, devices_count, AccountStore.getInstance(context).getMaxBindCount()));
        return view;
    }

    /**
     * *************************** Child *****************************
     */
    @Override
    public int getChildrenCount(int i) {
        // The group index is ignored, so each group has the full device list as its children.
        return devices.size();
    }

    @Override
    public Device getChild(int i, int i1) {
        return devices.get(i1);
    }

    @Override
    public long getChildId(int i, int i1) {
        return i1;
    }

    @Override
    public View getChildView(int i, int i1, boolean b, View view, ViewGroup viewGroup) {
        ChildHolder childHolder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.adapter_device_item, viewGroup, false);
            childHolder = new ChildHolder();
            childHolder.name = view.findViewById(R.id.txt_device_name);
            childHolder.state = view.findViewById(R.id.txt_device_state);
            view.setTag(childHolder);
        } else {
            childHolder = (ChildHolder) view.getTag();
        }
        Device device = devices.get(i1);
        // The root device is styled as the current device, with a plain label on a gray row, while
        // other devices get an upper-case logout label on a red rounded background. Both branches
        // set every styled property because a recycled view keeps the look of the row it showed
        // before.
        if (device.isRootDevice) {
            childHolder.name.setTextColor(Color.BLACK);
            childHolder.state.setAllCaps(false);
            childHolder.state.setText(context.getString(R.string.text_current_device_tip));
            childHolder.state.setBackgroundColor(Color.TRANSPARENT);
            childHolder.state.setTextColor(Color.BLACK);
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.color_gray));
        } else {
            childHolder.name.setTextColor(Color.parseColor("#333333"));
            childHolder.state.setAllCaps(true);
            childHolder.state.setText(context.getString(R.string.tv_logout));
            childHolder.state.setBackgroundResource(R.drawable.bg_btn_red_radius20_v3);
            childHolder.state.setTextColor(ContextCompat.getColor(context, R.color.white));
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.ib));
        }
        // The listener is replaced on each bind so that a recycled view dispatches the device it
        // now shows, not the one it held before.
        childHolder.state.setOnClickListener(clickView -> dispatchDeviceClick(device, clickView));
        int userId = device.userId;
        // Locale.US keeps the id digits in ASCII whatever the device locale; a model "A1" with id
        // 42 reads "A1 (ID:42)".
        childHolder.name.setText(String.format(Locale.US, "%s (ID:%d)", device.deviceModel, userId));
        return view;
    }

    @Override
    public boolean isChildSelectable(int i, int i1) {
        // Rows are not selectable, so only the label's own click listener reacts to taps.
        return false;
    }


    static class ChildHolder {
        TextView name;
        TextView state;
    }

    static class GroupHolder {
        TextView count;
    }

    public interface OnDeviceClickListener {
        void onDeviceClick(Device device);
    }

}
