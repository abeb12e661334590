/* Stand-in for androidx.preference (not served here): only the members the app calls. */
package androidx.preference;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

public class Preference {

    public interface OnPreferenceChangeListener {
        boolean onPreferenceChange(Preference preference, Object newValue);
    }

    public interface OnPreferenceClickListener {
        boolean onPreferenceClick(Preference preference);
    }

    String key;
    CharSequence title;
    private boolean visible = true;
    private View view;
    private OnPreferenceChangeListener changeListener;
    private OnPreferenceClickListener clickListener;

    public Preference(Context context) {
    }

    public void setOnPreferenceChangeListener(OnPreferenceChangeListener listener) {
        changeListener = listener;
    }

    public void setOnPreferenceClickListener(OnPreferenceClickListener listener) {
        clickListener = listener;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    boolean callChangeListener(Object newValue) {
        return changeListener == null || changeListener.onPreferenceChange(this, newValue);
    }

    void onClick() {
    }

    /** The row shown by PreferenceFragmentCompat; a click runs onClick, then the click listener. */
    View getView(Context context) {
        view = createView(context);
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
        view.setOnClickListener(v -> {
            onClick();
            // The listener's return value is ignored here; in androidx, true marks the click as
            // handled and keeps the preference from launching its intent.
            if (clickListener != null) {
                clickListener.onPreferenceClick(this);
            }
        });
        return view;
    }

    View createView(Context context) {
        TextView text = new TextView(context);
        text.setText(title);
        return text;
    }
}
