/*
 * Lists each launchable app once, sorted by label, as a switchable row and hands the list to a
 * CheckedItemAdapter, which holds the switch states and writes them out. initView must run before
 * initData, since initData fills the adapter that initView creates; onPause asks the adapter to
 * save.
 */
package free.vpn.unblock.proxy.freenetvpn.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import app.adapter.CheckedItemAdapter;
import app.item.SelectableItem;

import free.vpn.unblock.proxy.freenetvpn.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The launchable apps with a switch each: an app switched off is stored (ConfigLock's disallowed
 * apps) and left out of the next tunnel. The choice is saved when the screen is left.
 */
public class VpnAppsActivity extends BaseActivity {

    private CheckedItemAdapter adapter;

    @Override
    public int getLayoutId() {
        return R.layout.activity_vpn_apps;
    }

    @Override
    public void initView() {
        setTitle(R.string.vpn_apps_title);
        adapter = new CheckedItemAdapter(this);
        ListView appList = findViewById(R.id.vpn_apps_list);
        appList.setAdapter(adapter);
    }

    @Override
    public void initData() {
        PackageManager pm = getPackageManager();
        // Only activities shown in the launcher are found, so apps without one never appear here.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> activities = pm.queryIntentActivities(launcher, 0);
        Collections.sort(activities, new ResolveInfo.DisplayNameComparator(pm));

        List<SelectableItem> items = new ArrayList<>();
        Set<String> packages = new HashSet<>();
        for (ResolveInfo info : activities) {
            String packageName = info.activityInfo.packageName;
            // This app is skipped, and a package with several launcher activities keeps only its
            // first row in label order, because adding a repeat to the set returns false.
            if (packageName.equals(getPackageName()) || !packages.add(packageName)) {
                continue;
            }
            items.add(new SelectableItem(packageName, info.loadLabel(pm), info.loadIcon(pm)));
        }
        adapter.setItems(items);
    }

    @Override
    protected void onPause() {
        super.onPause();
        adapter.saveSelection();
    }
}
