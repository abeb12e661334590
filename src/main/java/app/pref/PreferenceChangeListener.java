package app.pref;

import androidx.preference.f_2;

/**
 * Receives the changed preference and its new value as a string.
 */
public interface PreferenceChangeListener {
    void onPreferenceChanged(f_2 pref, String value);
}
