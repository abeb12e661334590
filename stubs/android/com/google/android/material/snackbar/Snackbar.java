/* Stand-in for Material's Snackbar (not served here): only the members the app calls. It shows a
 * bar with the text at the bottom of the given view's content frame, for the given milliseconds. */
package com.google.android.material.snackbar;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.material.R;

public class Snackbar {
    private final ViewGroup parent;
    private final FrameLayout view;
    private final int duration;

    private Snackbar(ViewGroup parent, CharSequence text, int duration) {
        this.parent = parent;
        this.duration = duration;
        view = new FrameLayout(parent.getContext());
        view.setBackgroundColor(0xFF323232);
        TextView textView = new TextView(parent.getContext());
        textView.setId(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        int padding = (int) (14 * parent.getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        textView.setText(text);
        view.addView(textView);
    }

    /** The parent is the content frame (android.R.id.content) above the view, else the outermost frame. */
    public static Snackbar make(View view, int resId, int duration) {
        ViewGroup parent = null;
        for (View v = view; v != null; ) {
            if (v instanceof FrameLayout) {
                parent = (ViewGroup) v;
                if (v.getId() == android.R.id.content) {
                    break;
                }
            }
            ViewParent next = v.getParent();
            v = next instanceof View ? (View) next : null;
        }
        if (parent == null) {
            throw new IllegalArgumentException("No suitable parent found from the given view.");
        }
        return new Snackbar(parent, view.getResources().getText(resId), duration);
    }

    public View getView() {
        return view;
    }

    public void show() {
        parent.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        if (duration > 0) {
            view.postDelayed(() -> parent.removeView(view), duration);
        }
    }
}
