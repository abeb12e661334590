/*
 * Supplies a two-page pager of server lists, one for VIP and one for free servers, with the user's
 * VIP status at construction deciding which comes first. Both pages are built up front and kept
 * for the adapter's life; instantiateItem and destroyItem only attach and detach them. The refresh
 * methods apply to both pages.
 */
package ui.server;

import free.vpn.unblock.proxy.freenetvpn.R;

import app.proxy.UserState;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import co.mellevel.lib.model.ServerType;

import vpn.listener.VpnServerListener;

public class ServerPagerAdapter extends PagerAdapter {

    private ServerListPage[] pages;
    private Context context;
    /**
     * Read once in the constructor; page order and titles both use it, so they agree even if VIP
     * status changes later.
     */
    private boolean vipFirst;

    public ServerPagerAdapter(Context ctx, VpnServerListener listener) {
        this.context = ctx;
        pages = new ServerListPage[2];
        vipFirst = UserState.isVip();
        if (vipFirst) {
            pages[0] = new ServerListPage(ctx, listener, ServerType.VIP);
            pages[1] = new ServerListPage(ctx, listener, ServerType.FREE);
        } else {
            pages[0] = new ServerListPage(ctx, listener, ServerType.FREE);
            pages[1] = new ServerListPage(ctx, listener, ServerType.VIP);
        }
    }

    @Override
    public int getCount() {
        return pages.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so identity comparison is
        // enough.
        return view == object;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (vipFirst) {
            if (position == 0) {
                return context.getString(R.string.char_vip);
            }
            return context.getString(R.string.char_free);
        }

        if (position == 0) {
            return context.getString(R.string.char_free);
        }
        return context.getString(R.string.char_vip);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(pages[position]);
        return pages[position];
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(pages[position]);
    }

    public void stopRefreshing() {
        for (ServerListPage page : pages) {
            page.setRefreshing(false);
        }
    }

    public void refreshPages() {
        for (ServerListPage page : pages) {
            page.refreshAdapter();
        }
    }

    public void startRefreshing() {
        for (ServerListPage page : pages) {
            page.setRefreshing(true);
        }
    }
}
