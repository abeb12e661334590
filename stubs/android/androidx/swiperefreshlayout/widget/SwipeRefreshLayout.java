/* Stand-in for androidx.swiperefreshlayout (not served here): only the members the app calls.
 * A downward pull while the child is at its top starts a refresh. */
package androidx.swiperefreshlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class SwipeRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private OnRefreshListener listener;
    private boolean refreshing;
    private float downY;

    public SwipeRefreshLayout(Context context) {
        super(context);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /**
     * This only sets a flag and draws nothing; androidx shows or hides its progress circle.
     */
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    private float pullDistance() {
        return 64 * getResources().getDisplayMetrics().density;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            return false;
        }
        View child = getChildCount() > 0 ? getChildAt(0) : null;
        boolean atTop = child == null || !child.canScrollVertically(-1);
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && !refreshing && atTop
                && ev.getY() - downY > pullDistance() / 4;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && !refreshing
                && ev.getY() - downY > pullDistance()) {
            refreshing = true;
            if (listener != null) {
                listener.onRefresh();
            }
        }
        return true;
    }
}
