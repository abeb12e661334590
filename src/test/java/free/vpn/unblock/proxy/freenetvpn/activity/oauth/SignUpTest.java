package free.vpn.unblock.proxy.freenetvpn.activity.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;

import app.account.AccountStore;
import app.dialog.VerifyCodeDialog;
import free.vpn.unblock.proxy.freenetvpn.R;

public class SignUpTest extends AccountScreens {

    @Test
    public void signUpWithTheMailedCodeThenDeleteTheAccountWithAnotherCode() throws Exception {
        SignInActivity signIn = signInScreen();
        // Idling lets the sign-in screen set up its linked text, so tapLink finds the sign-up
        // span.
        shadowOf(Looper.getMainLooper()).idle();
        tapLink(signIn, R.id.account_hint);
        SignUpActivity signUp = next(SignUpActivity.class);
        type(signUp, R.id.email, "bob@example.com");
        type(signUp, R.id.password, "password1");
        tap(signUp, R.id.send_code_button);
        idleUntil(() -> backend.accounts.lastCodeSentTo("bob@example.com") != null);
        type(signUp, R.id.verify_code_input, backend.accounts.lastCodeSentTo("bob@example.com"));
        tap(signUp, R.id.submit_button);
        idleUntil(signUp::isFinishing);
        assertNotNull(backend.accounts.getAccount("bob@example.com"));
        assertEquals("bob@example.com", AccountStore.getInstance(app).getAccountInfo().getAccount());

        MyAccountActivity account = myAccount();
        assertEquals(View.GONE, account.findViewById(R.id.sign_in_text).getVisibility());
        assertEquals(View.VISIBLE, account.findViewById(R.id.device_manage_layout).getVisibility());

        // Delete: the prompt, then the code dialog, which mails a code at once.
        tap(account, R.id.action_delete_account);
        shown(AlertDialog.class).findViewById(R.id.dialog_action_ok).performClick();
        VerifyCodeDialog verify = shown(VerifyCodeDialog.class);
        // The outbox then holds two mails: the sign-up code and the one the code dialog sent on
        // opening.
        idleUntil(() -> backend.accounts.getOutbox().size() == 2);
        TextView resend = verify.findViewById(R.id.tv_resend);
        // Half a second in, the countdown reads 59. After 58 more seconds it still has not reached
        // the resend text, and idleUntil runs the clock until it does.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(String.format(app.getString(R.string.verify_code_fail_count_down), 59), text(resend));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(58));
        assertNotEquals(app.getString(R.string.verify_code_fail_resend), text(resend));
        idleUntil(() -> app.getString(R.string.verify_code_fail_resend).equals(text(resend)));
        resend.performClick();
        // Resending makes a third mail; the code read after it is the one the server now expects.
        idleUntil(() -> backend.accounts.getOutbox().size() == 3);
        String code = backend.accounts.lastCodeSentTo("bob@example.com");

        EditText input = (EditText) ((ViewGroup) verify.findViewById(R.id.code_input_view)).getChildAt(0);
        // The wrong code is whichever of two fixed values differs from the real one, so it can
        // never match by chance.
        input.setText(code.equals("000000") ? "111111" : "000000");
        verify.findViewById(R.id.tv_submit).performClick();
        TextView error = verify.findViewById(R.id.tv_error_tip);
        idleUntil(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.verify_code_invalid), text(error));

        Thread.sleep(2100); // the dialog takes one tap per two seconds
        input.setText(code);
        verify.findViewById(R.id.tv_submit).performClick();
        idleUntil(() -> !verify.isShowing());
        // A second prompt follows the accepted code. Confirming it deletes the account on the
        // server, then locally, then the screen shows sign-in again, each waited for in turn.
        shown(AlertDialog.class).findViewById(R.id.dialog_action_ok).performClick();
        idleUntil(() -> backend.accounts.getAccount("bob@example.com") == null);
        idleUntil(() -> AccountStore.getInstance(app).getAccountInfo() == null);
        idleUntil(() -> account.findViewById(R.id.sign_in_text).getVisibility() == View.VISIBLE);
    }
}
