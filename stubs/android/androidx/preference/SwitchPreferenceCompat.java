/* Stand-in for androidx.preference (not served here): only the members the app calls. */
package androidx.preference;

import android.content.Context;
import android.view.View;
import android.widget.Switch;

public class SwitchPreferenceCompat extends Preference {

    boolean checked;
    private Switch switchView;

    public SwitchPreferenceCompat(Context context) {
        super(context);
    }

    /** The change listener may refuse the new value; the switch then keeps its state. */
    @Override
    void onClick() {
        boolean newValue = !checked;
        if (callChangeListener(newValue)) {
            checked = newValue;
        }
        switchView.setChecked(checked);
    }

    @Override
    View createView(Context context) {
        switchView = new Switch(context);
        switchView.setText(title);
        switchView.setChecked(checked);
        return switchView;
    }
}
