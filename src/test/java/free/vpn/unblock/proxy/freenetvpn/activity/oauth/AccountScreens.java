package free.vpn.unblock.proxy.freenetvpn.activity.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.account.AccountStore;
import app.proxy.UserState;
import app.support.AppPrefStore;
import free.vpn.unblock.proxy.freenetvpn.R;
import free.vpn.unblock.proxy.freenetvpn.app.AppContext;
import server.Backend;

/**
 * What the account tests share: the backend stand-in, the app started with its user activated, and
 * a user's taps. Each account test is a class of its own, as the app's stores outlive a test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AccountScreens {

    static Backend backend;
    final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void backend() throws Exception {
        backend = Backend.start();
        backend.applySettings();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /** The start after the policy is agreed: remote config, then the first load activates the user. */
    @Before
    public void startedApp() throws Exception {
        AppPrefStore.putBoolean(app, "key_policy_agreed", true);
        ((AppContext) app).initAfterPolicyAgreed();
        idleUntil(() -> UserState.currentUser != null);
    }

    /** Runs the main looper (its clock with it) until the background calls have answered. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The screen the app started last, now created and shown. */
    <T extends Activity> T next(Class<T> cls) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("no screen was started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    /** Taps the link in a text, as "Sign up" under the sign-in form. */
    static void tapLink(Activity screen, int id) {
        TextView text = screen.findViewById(id);
        ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[0].onClick(text);
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The message of the app's message dialog on top, null when another dialog is on top. */
    static String dialogMessage() {
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.text_message);
        return message == null ? null : message.getText().toString();
    }

    /** The last shown dialog of that kind. */
    static <T extends Dialog> T shown(Class<T> cls) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (cls.isInstance(dialogs.get(i))) return cls.cast(dialogs.get(i));
        }
        return null;
    }

    MyAccountActivity myAccount() {
        return Robolectric.buildActivity(MyAccountActivity.class).setup().get();
    }

    /** My account, signed out, leads to sign-in. */
    SignInActivity signInScreen() {
        tap(myAccount(), R.id.sign_in_text);
        return next(SignInActivity.class);
    }

    void signIn(SignInActivity signIn, String email, String password) throws InterruptedException {
        type(signIn, R.id.email, email);
        type(signIn, R.id.password, password);
        tap(signIn, R.id.submit_button);
        idleUntil(signIn::isFinishing);
        assertEquals(email, AccountStore.getInstance(app).getAccountInfo().getAccount());
    }
}
