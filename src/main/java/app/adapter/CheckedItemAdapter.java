/*
 * Shows a list of entries, each with an icon, a title and a switch, and keeps a set of ids whose
 * switches are off. The set is loaded from ConfigLock when the adapter is built and changed in
 * memory as switches toggle. It is written back only when saveSelection is called, so callers must
 * call it to keep the changes.
 */
package app.adapter;

import app.item.SelectableItem;
import app.proxy.ConfigLock;

import free.vpn.unblock.proxy.freenetvpn.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;
import java.util.Set;

public class CheckedItemAdapter extends BaseAdapter {
    private Context context;
    /**
     * Ids in this set are the ones shown switched off, so a switch is on only when its item's id
     * is absent.
     */
    private Set<String> selectedIds;
    private List<SelectableItem> items;

    public CheckedItemAdapter(Context context) {
        this.context = context;
        this.selectedIds = ConfigLock.getDisallowedApps(context);
    }

    public void setItems(List<SelectableItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Until setItems is called, items is null and the list reports no rows.
        return items == null ? 0 : items.size();
    }

    @Override
    public SelectableItem getItem(int i) {
        return items == null ? null : items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemHolder holder;
        if (convertView == null) {
            holder = new ItemHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.adaper_nav_checked_item, parent, false);

            holder.icon = convertView.findViewById(R.id.iv_icon);
            holder.title = convertView.findViewById(R.id.txt_title);
            holder.toggle = convertView.findViewById(R.id.switcher);
            holder.divider = convertView.findViewById(R.id.View_line);

            convertView.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
        }

        SelectableItem item = items.get(position);
        holder.title.setText(item.getTitle());
        holder.icon.setImageDrawable(item.getIcon());
        // The listener is cleared before setChecked because a recycled row's old listener is still
        // bound to another item, and it would otherwise fire and change the set for that item.
        holder.toggle.setOnCheckedChangeListener(null);
        // The divider is hidden only under the last row; with five items, position 4 hides it.
        holder.divider.setVisibility(position == items.size() - 1 ? View.GONE : View.VISIBLE);

        if (selectedIds.contains(item.getId())) {
            holder.toggle.setChecked(false);
        } else {
            holder.toggle.setChecked(true);
        }
        holder.toggle.setOnCheckedChangeListener((buttonView, isChecked) -> updateSelection(item, buttonView, isChecked));
        return convertView;
    }
    /**
     * Turning a switch on removes the id and turning it off adds it; adding an id that is already
     * present leaves the set unchanged.
     */
    private void updateSelection(SelectableItem item, CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            selectedIds.remove(item.getId());
        } else {
            selectedIds.add(item.getId());
        }
    }

    public void saveSelection() {
        ConfigLock.saveDisallowedApps(context, selectedIds);
    }

    public static class ItemHolder {
        public TextView title;
        public ImageView icon;
        public Switch toggle;
        public View divider;
    }
}
