/*
 * Debug settings screen built from an XML preference resource, with two switches that update
 * Logger settings and one push-token entry. The context is captured in onAttach and every handler
 * reads it, so no handler may run before attachment. When the view is created, the token entry is
 * hidden if DeviceUtils reports messaging blocked. Otherwise a Firebase token fetch starts at
 * once, and each click either starts another fetch or copies the cached token. requestInFlight
 * keeps fetches from overlapping, and pushToken stays empty until one succeeds.
 */
package app.settings

import app.util.DeviceUtils
import app.util.Logger

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import androidx.preference.PreferenceFragmentCompat

import com.google.firebase.messaging.FirebaseMessaging

import free.vpn.unblock.proxy.freenetvpn.R

class DebugPreferenceFragment : PreferenceFragmentCompat() {

    private lateinit var _context: Context
    private var requestInFlight = false
    /**
     * An empty value means no token yet; onPushTokenClicked uses this to choose between fetching
     * and copying.
     */
    private var pushToken: String = ""

    private fun requestPushToken() {

        // A call made before the previous listener has fired returns here, so repeated clicks
        // start at most one fetch.
        if (requestInFlight) {
            return
        }
        if (DeviceUtils.isFirebaseAvailable(_context)) {
            requestInFlight = true
            val fragment = this@DebugPreferenceFragment
            // The listener clears the flag on both success and failure, so after a failed fetch
            // the next click can retry.
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->

                fragment.requestInFlight = false
                val info: String
                if (task.isSuccessful) {
                    // The token is cached so later clicks copy it instead of fetching again.
                    fragment.pushToken = task.result
                    info = "successful: ${fragment.pushToken}"

                } else {
                    Toast.makeText(
                        fragment._context,
                        "Get Firebase push token failed\n${task.exception?.message}",
                        Toast.LENGTH_SHORT
                    )
                        .show()
                    info = "failed: ${task.exception?.message}"
                }
                Logger.debug("TAG_multi_tool", "Get Firebase push token $info")
            }

        } else {
            Toast.makeText(_context, "Firebase block, get push Token SKIP", Toast.LENGTH_SHORT)
                .show()
        }
    }

    private fun onAllowLogChanged(preference: Preference, newValue: Any?): Boolean {
        // The switch's new Boolean selects the level: true gives Log.DEBUG and false gives
        // Log.ASSERT. Returning true accepts the change so the switch stores it.
        Logger.setLogLevel(if ((newValue as Boolean)) Log.DEBUG else Log.ASSERT)
        return true
    }

    private fun onDebugConfigChanged(preference: Preference, newValue: Any?): Boolean {
        Logger.useDebugConfig = newValue as Boolean
        return true
    }

    private fun onPushTokenClicked(fragment: DebugPreferenceFragment, preference: Preference): Boolean {
        // This only warns when messaging is not blocked but Firebase is unavailable; the
        // fetch-or-copy step below still runs either way.
        if (!DeviceUtils.isFirebaseMessagingBlocked(fragment._context)) {
            if (!DeviceUtils.isFirebaseAvailable(fragment._context)) {
                Toast.makeText(
                    fragment._context,
                    "Firebase Messaging block, reportFirebaseToken() SKIP",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        if (TextUtils.isEmpty(fragment.pushToken)) {
            Toast.makeText(fragment._context, "Getting, please wait...", Toast.LENGTH_SHORT)
                .show()
            fragment.requestPushToken()
        } else {
            val clipboardManager =
                fragment._context
                    .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboardManager.setPrimaryClip(ClipData.newPlainText("text", fragment.pushToken))
            // From Android 13 (TIRAMISU) on, the system shows its own clipboard confirmation, so
            // the toast is shown only on older versions.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                Toast.makeText(fragment._context, "Push token copied", Toast.LENGTH_SHORT)
                    .show()
            }
        }
        return true
    }

    override fun onCreatePreferences(bundle: Bundle?, rootKey: String?) {
        this@DebugPreferenceFragment.setPreferencesFromResource(R.xml.preferences_multi_tool, rootKey)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        _context = context
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)

        val allowLogKey: String = getString(R.string.key_allow_log)
        // The `!!` and the cast require the XML to define this key as a SwitchPreferenceCompat;
        // otherwise this line throws.
        val allowLogPreference = findPreference<Preference>(allowLogKey)!!
        (allowLogPreference as SwitchPreferenceCompat).setOnPreferenceChangeListener { preference, newValue -> onAllowLogChanged(preference, newValue) }

        val useDebugConfigKey = getString(R.string.key_use_debug_config)
        val useDebugConfigPreference = findPreference<Preference>(useDebugConfigKey)!!
        (useDebugConfigPreference as SwitchPreferenceCompat).setOnPreferenceChangeListener { preference, newValue -> onDebugConfigChanged(preference, newValue) }

        val pushTokenKey = getString(R.string.key_push_token)
        val pushTokenPreference = findPreference<Preference>(pushTokenKey)!!

        // The blocked check runs on each view creation, so the entry's visibility and the initial
        // fetch are decided per view.
        if (DeviceUtils.isFirebaseMessagingBlocked(_context)) {
            pushTokenPreference.setVisible(false)
        } else {
            requestPushToken()
            val myFragment = this@DebugPreferenceFragment
            pushTokenPreference.setOnPreferenceClickListener { preference -> onPushTokenClicked(myFragment, preference) }
        }

    }

}
