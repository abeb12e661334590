package free.vpn.unblock.proxy.freenetvpn.activity.oauth;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;

import free.vpn.unblock.proxy.freenetvpn.R;

public class ResetPasswordTest extends AccountScreens {

    @Test
    public void resetThePasswordWithTheMailedCodeThenSignInWithTheNewOne() throws Exception {
        backend.accounts.addAccount("cid@example.com", "password1");
        SignInActivity signIn = signInScreen();
        tap(signIn, R.id.signin_btn_forgot);
        ResetPasswordActivity reset = next(ResetPasswordActivity.class);

        type(reset, R.id.reset_email_input, "cid@example.com");
        tap(reset, R.id.step_one_btn);
        idleUntil(() -> reset.findViewById(R.id.reset_step_two_content).getVisibility() == View.VISIBLE);
        type(reset, R.id.reset_code_input, backend.accounts.lastCodeSentTo("cid@example.com"));
        tap(reset, R.id.step_two_btn);
        idleUntil(() -> reset.findViewById(R.id.reset_step_three_content).getVisibility() == View.VISIBLE);
        type(reset, R.id.signin_password_input, "password9");
        type(reset, R.id.reset_confirmpassword_input, "password9");
        tap(reset, R.id.step_three_btn);
        idleUntil(reset::isFinishing);
        assertEquals("password9", backend.accounts.getAccount("cid@example.com").password);

        // Reuses the sign-in screen that led to the reset; success shows the server now accepts
        // the new password.
        signIn(signIn, "cid@example.com", "password9");
    }
}
