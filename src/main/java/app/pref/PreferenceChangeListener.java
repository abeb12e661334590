/*
 * Callback that receives a changed preference together with its new value as a string.
 */
package app.pref;

import androidx.preference.Preference;

public interface PreferenceChangeListener {
    void onPreferenceChanged(Preference pref, String value);
}
