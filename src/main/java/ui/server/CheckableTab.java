/*
 * Builds a tab from a single CheckedTextView label and keeps the tab's checked flag in step with
 * the label's, so the label's color state list styles the selected tab.
 */
package ui.server;

import free.vpn.unblock.proxy.freenetvpn.R;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import androidx.core.content.res.ResourcesCompat;

public class CheckableTab extends LinearLayout implements Checkable {
    private CheckedTextView label;
    private boolean checked = false;
    private Context context;

    public CheckableTab(Context context, CharSequence labelText) {
        super(context, null);
        this.context = context;
        setupLabel(labelText);
    }
    
    @SuppressWarnings("deprecation")
    private void setupLabel(CharSequence labelText) {
        label = new CheckedTextView(getContext());
        // Fixed semibold font at 16sp on one line, cut with an end ellipsis; the color comes from
        // a state list, which resolves against the label's checked state.
        label.setTypeface(ResourcesCompat.getFont(context, R.font.sf_pro_text_semibold));
        label.setText(labelText);
        label.setTextSize(16F);
        label.setSingleLine();
        label.setEllipsize(TextUtils.TruncateAt.END);
        if (context.getString(R.string.char_vip).equals(labelText)) {
            label.setTextColor(getResources().getColorStateList(R.color.selector_vip_tab_text));
        } else {
            label.setTextColor(getResources().getColorStateList(R.color.selector_vip_tab_text));
        }        
        label.setGravity(Gravity.BOTTOM);
        setGravity(Gravity.CENTER);
        addView(label);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        // Forwarding the flag to the label is what switches its checked-state color; invalidate
        // requests a redraw.
        this.checked = checked;
        label.setChecked(checked);
        invalidate();
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}
