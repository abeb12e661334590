/* Stand-in for androidx.viewpager (not served here): only the members the app calls. It holds
 * all of the adapter's pages and shows the current one; a horizontal swipe or setCurrentItem
 * turns the page, and the listeners hear onPageSelected. */
package androidx.viewpager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class ViewPager extends FrameLayout {

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    private final List<OnPageChangeListener> listeners = new ArrayList<>();
    private final List<Object> pages = new ArrayList<>();
    private PagerAdapter adapter;
    private int currentItem;
    private float downX;
    private float downY;

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(PagerAdapter adapter) {
        if (this.adapter != null) {
            for (int i = 0; i < pages.size(); i++) {
                this.adapter.destroyItem(this, i, pages.get(i));
            }
        }
        pages.clear();
        this.adapter = adapter;
        currentItem = 0;
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                pages.add(adapter.instantiateItem(this, i));
            }
        }
        showCurrent();
    }

    public PagerAdapter getAdapter() {
        return adapter;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int item) {
        // An out-of-range item is ignored here; androidx moves to the first or the last page
        // instead.
        if (adapter == null || item < 0 || item >= pages.size()) {
            return;
        }
        boolean changed = item != currentItem;
        currentItem = item;
        showCurrent();
        if (changed) {
            for (OnPageChangeListener listener : new ArrayList<>(listeners)) {
                // Only onPageSelected is called here; androidx also reports onPageScrolled and
                // onPageScrollStateChanged while a page turns.
                listener.onPageSelected(item);
            }
        }
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        listeners.add(listener);
    }

    public void removeOnPageChangeListener(OnPageChangeListener listener) {
        listeners.remove(listener);
    }

    private void showCurrent() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            boolean current = adapter != null && currentItem < pages.size()
                    && adapter.isViewFromObject(child, pages.get(currentItem));
            child.setVisibility(current ? VISIBLE : GONE);
        }
    }

    private float swipeDistance() {
        return 48 * getResources().getDisplayMetrics().density;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            return false;
        }
        float dx = Math.abs(ev.getX() - downX);
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && dx > swipeDistance() / 2
                && dx > Math.abs(ev.getY() - downY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            float dx = ev.getX() - downX;
            if (dx < -swipeDistance()) {
                setCurrentItem(currentItem + 1);
            } else if (dx > swipeDistance()) {
                setCurrentItem(currentItem - 1);
            }
        }
        return true;
    }
}
