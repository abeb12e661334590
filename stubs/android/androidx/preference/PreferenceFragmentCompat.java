/* Stand-in for androidx.preference (not served here): only the members the app calls. It reads the
 * preference XML (Preference and SwitchPreferenceCompat items with android:key, android:title,
 * android:defaultValue) and shows them as a list of rows. */
package androidx.preference;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public abstract class PreferenceFragmentCompat extends Fragment {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private final List<Preference> preferences = new ArrayList<>();

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreatePreferences(savedInstanceState, null);
    }

    /**
     * rootKey is ignored here, and any start tag other than a PreferenceScreen (a
     * PreferenceCategory, for one) becomes a plain row; androidx uses rootKey to pick a nested
     * screen and shows categories as headers.
     */
    public void setPreferencesFromResource(int preferencesResId, String rootKey) {
        Context context = getContext();
        preferences.clear();
        try (XmlResourceParser parser = context.getResources().getXml(preferencesResId)) {
            for (int event = parser.next(); event != XmlResourceParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlResourceParser.START_TAG || parser.getName().endsWith("PreferenceScreen")) {
                    continue;
                }
                Preference preference;
                if (parser.getName().endsWith("SwitchPreferenceCompat")) {
                    SwitchPreferenceCompat switchPreference = new SwitchPreferenceCompat(context);
                    // The switch always starts at the XML default and is never saved; androidx
                    // reads the stored value from SharedPreferences and uses the default only when
                    // none is stored.
                    switchPreference.checked = parser.getAttributeBooleanValue(ANDROID_NS, "defaultValue", false);
                    preference = switchPreference;
                } else {
                    preference = new Preference(context);
                }
                preference.key = text(context, parser, "key");
                preference.title = text(context, parser, "title");
                preferences.add(preference);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read preferences " + preferencesResId, e);
        }
    }

    private static String text(Context context, XmlResourceParser parser, String attribute) {
        int resId = parser.getAttributeResourceValue(ANDROID_NS, attribute, 0);
        return resId != 0 ? context.getString(resId) : parser.getAttributeValue(ANDROID_NS, attribute);
    }

    @SuppressWarnings("unchecked")
    public <T extends Preference> T findPreference(CharSequence key) {
        for (Preference preference : preferences) {
            if (key.toString().equals(preference.key)) {
                return (T) preference;
            }
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        for (Preference preference : preferences) {
            View row = preference.getView(getContext());
            row.setPadding(padding, padding, padding, padding);
            list.addView(row);
        }
        ScrollView scroll = new ScrollView(getContext());
        scroll.addView(list);
        return scroll;
    }
}
