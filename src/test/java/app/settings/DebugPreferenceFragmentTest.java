/*
 * Opens the settings screen with debug mode stored as on, then works the real switch views to
 * check that the debug-config switch sets Logger.useDebugConfig and that the allow-log switch
 * makes debug-level logging allowed. findSwitch finds each switch in the view tree by its label
 * text, so the test needs no id for each row.
 */
package app.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.support.AppPrefStore;
import app.util.Logger;
import free.vpn.unblock.proxy.freenetvpn.R;
import free.vpn.unblock.proxy.freenetvpn.activity.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class DebugPreferenceFragmentTest {

    @Test
    public void debugModeSettingsShowTheDebugSwitchesThatSetTheConfigAndTheLogLevel() {
        Context app = RuntimeEnvironment.getApplication();
        // The preference is written before the activity is built, so the debug section exists when
        // the screen first inflates.
        AppPrefStore.putBoolean(app, "debug_mode", true);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Draining the main looper runs posted work, such as fragment transactions, before the
        // view tree is searched.
        shadowOf(Looper.getMainLooper()).idle();

        Switch useDebugConfig = findSwitch(settings.findViewById(R.id.settings_debug),
                app.getString(R.string.debug_use_debug_config));
        assertNotNull(useDebugConfig);
        assertFalse(Logger.useDebugConfig);

        useDebugConfig.performClick();
        assertTrue(useDebugConfig.isChecked());
        assertTrue(Logger.useDebugConfig);

        // Debug branches are off until "Allow log" is switched on.
        Switch allowLog = findSwitch(settings.findViewById(R.id.settings_debug), app.getString(R.string.debug_allow_log));
        assertFalse(allowLog.isChecked());
        assertFalse(Logger.isLoggable(Log.DEBUG));
        allowLog.performClick();
        assertTrue(Logger.isLoggable(Log.DEBUG));
    }

    private static Switch findSwitch(View view, String text) {
        // contentEquals compares the label as a CharSequence, so a Switch whose text is not a
        // String still matches.
        if (view instanceof Switch && text.contentEquals(((Switch) view).getText())) {
            return (Switch) view;
        }
        // The search is depth-first over children in index order, and the first match is returned,
        // so of two switches with the same label the earlier one wins.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Switch found = findSwitch(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        // Returned for a leaf that doesn't match and for a group with no matching descendant; for
        // useDebugConfig, assertNotNull turns this into a failure.
        return null;
    }
}
