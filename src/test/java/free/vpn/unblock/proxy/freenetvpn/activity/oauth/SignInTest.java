/*
 * Takes one sign-in screen through its cases in order: the two policy links, local refusal of a
 * bad email and of a short password, the server's wrong-password answer, and a good sign-in. Last,
 * the session is ended on the server, which the app answers with a kicked-out prompt leading back
 * to sign-in. The steps share the screen and the stored account, so their order matters.
 */
package free.vpn.unblock.proxy.freenetvpn.activity.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;

import app.account.AccountStore;
import free.vpn.unblock.proxy.freenetvpn.R;
import free.vpn.unblock.proxy.freenetvpn.activity.PrivacyPolicyActivity;
import ui.server.ConfirmDialog;

public class SignInTest extends AccountScreens {

    @Test
    public void showsThePolicyLinksRefusesBadInputAWrongPasswordShowsTheErrorAndAnEndedSessionIsKickedOut() throws Exception {
        backend.accounts.addAccount("ann@example.com", "password1");
        SignInActivity signIn = signInScreen();

        // The policy line names both policies, each a link to its page.
        shadowOf(Looper.getMainLooper()).idle();
        TextView terms = signIn.findViewById(R.id.terms_hint);
        assertEquals("Stay protected on all devices. See our Privacy Policy and Refund Policy.", text(terms));
        ClickableSpan[] links = ((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        // Each link is checked against the next started intent; getNextStartedActivity also
        // removes that intent, so the second link is checked against its own start.
        for (ClickableSpan link : links) {
            link.onClick(terms);
            assertEquals(PrivacyPolicyActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }

        // "ann@example" lacks a top-level domain and is refused on the device with the email
        // message.
        type(signIn, R.id.email, "ann@example");
        type(signIn, R.id.password, "password1");
        tap(signIn, R.id.submit_button);
        assertEquals(app.getString(R.string.login_err_email), dialogMessage());
        type(signIn, R.id.email, "ann@example.com");
        type(signIn, R.id.password, "short");
        tap(signIn, R.id.submit_button);
        assertEquals(app.getString(R.string.user_password_weak), dialogMessage());
        // No fragment tagged sign_in means neither refused input started a request.
        assertNull("no call was made", signIn.getSupportFragmentManager().findFragmentByTag("sign_in"));

        type(signIn, R.id.password, "password2");
        tap(signIn, R.id.submit_button);
        // password2 passes the local checks but is wrong on the server; the stored account stays
        // null and the screen stays open.
        idleUntil(() -> app.getString(R.string.err_wrong_password).equals(dialogMessage()));
        assertNull(AccountStore.getInstance(app).getAccountInfo());
        assertFalse(signIn.isFinishing());

        signIn(signIn, "ann@example.com", "password1");

        // The server ends the session; the next check of the session listener finds it ended.
        myAccount();
        backend.accounts.endSessions("ann@example.com");
        // Advances the main looper's clock 30 seconds so the session listener's next check falls
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        idleUntil(() -> shown(ConfirmDialog.class) != null);
        ConfirmDialog kickedOut = shown(ConfirmDialog.class);
        assertEquals(app.getString(R.string.title_kicked_out), text(kickedOut.findViewById(R.id.dialog_title)));
        kickedOut.findViewById(R.id.dialog_positive).performClick();
        next(SignInActivity.class);
        // Confirming the prompt must leave no stored account, so a later sign-in starts from
        // scratch.
        idleUntil(() -> AccountStore.getInstance(app).getAccountInfo() == null);
    }
}
