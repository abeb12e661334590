/*
 * Builds the shared email-and-password screen that the sign-in and sign-up activities extend, with
 * field checks, linked policy text and helpers for progress and input state. The layout views are
 * bound in initViews, which also builds the agreement text and posts setupTermsText to run after
 * the current pass, so agreementText is already assigned when it is shown or hidden.
 * setupTermsText uses instanceof SignUpActivity or SignInActivity to pick the texts and the link
 * target. Focus loss on either field runs the matching is...Valid check, which marks the field
 * selected and shows a short dialog when the check fails.
 */
package free.vpn.unblock.proxy.freenetvpn.activity.oauth;

import app.dialog.AutoDismissDialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import free.vpn.unblock.proxy.freenetvpn.R;
import free.vpn.unblock.proxy.freenetvpn.activity.BaseActivity;
import free.vpn.unblock.proxy.freenetvpn.activity.PrivacyPolicyActivity;

import app.common.MiscUtils;

public class BaseSignActivity extends BaseActivity {

    /**
     * Set to this activity in onCreate; the dialogs and the link click handlers read it later.
     */
    Context context;
    EditText emailInput;
    EditText passwordInput;
    TextView headerText;
    TextView signHintText;
    TextView footerText;
    TextView agreementText;

    @Override
    public int getLayoutId() {
        return R.layout.layout_base_sign;
    }

    @Override
    public void initData() {

    }

    @Override
    public void initViews() {

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        emailInput = (EditText)findViewById(R.id.email);
        passwordInput = (EditText)findViewById(R.id.password);
        // Each listener validates when its field loses focus and clears the selected marking when
        // it gains focus.
        emailInput.setOnFocusChangeListener((view, hasFocus) -> onEmailFocusChanged(view, hasFocus));
        passwordInput.setOnFocusChangeListener((view,hasFocus) -> onPasswordFocusChanged(view, hasFocus));

        headerText = (TextView)findViewById(R.id.header_text);
        signHintText = (TextView)findViewById(R.id.free_edition_hint);
        footerText = (TextView)findViewById(R.id.sign_hint_text);

        // tapping the background hides the keyboard; the terms text is set up once the window is laid out
        View rootView = findViewById(R.id.root_panel);
        rootView.setOnClickListener(clearFocusListener);
        // Runs after initViews returns, so agreementText, assigned at the end of initViews, is not
        // null when setupTermsText changes its visibility.
        getWindow().getDecorView().post(() -> setupAgreementLinks());

        // setup sign footer links
        String agreements = getString(R.string.sign_agreements);
        String refundLabel = getString(R.string.auth_refund_policy);
        String privacyLabel = getString(R.string.auth_privacy_policy);
        // The first %s receives the privacy label and the second the refund label; a text without
        // %s is used as it is, so the label search below may then find nothing.
        if (!TextUtils.isEmpty(agreements) && agreements.contains("%s")) {
            agreements = String.format(agreements, privacyLabel, refundLabel);
        }


        // An end position of 0 means the label was not found. The checks below only add a span when
        // the end is above 0.
        int privacyStartPos = 0, privacyEndPos= 0;
        // For a 14-character label found at index 20, the span covers 20 to 34; only the first
        // match is used.
        if (agreements.contains(privacyLabel)) {
            privacyStartPos = agreements.indexOf(privacyLabel);
            privacyEndPos = privacyStartPos + privacyLabel.length();
        }
        int refundStartPos = 0, refundEndPos= 0;
        if (agreements.contains(refundLabel)) {
            refundStartPos = agreements.indexOf(refundLabel);
            refundEndPos = refundStartPos + refundLabel.length();
        }

        // Spans are laid over the final formatted text, so every position refers to that string.
        SpannableString agreementSpan = new SpannableString(agreements);
        if (refundStartPos >= 0 && refundEndPos > 0) {
            // The refund label opens the terms page, not a separate refund page.
            agreementSpan.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View view) {
                    PrivacyPolicyActivity.openTerms(context);
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    ds.setColor(getResources().getColor(R.color.app_highlight));
                    ds.setUnderlineText(true);
                }
            }, refundStartPos, refundEndPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (privacyStartPos >= 0 && privacyEndPos > 0) {
            agreementSpan.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View view) {
                    PrivacyPolicyActivity.openPrivacyPolicy(context);
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    ds.setColor(getResources().getColor(R.color.app_highlight));
                    ds.setUnderlineText(true);
                }
            }, privacyStartPos, privacyEndPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        agreementText = (TextView)findViewById(R.id.agreement_text);
        // Without LinkMovementMethod the ClickableSpans draw but do not react to taps.
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());
        agreementText.setText(agreementSpan);
    }

    /**
     * Created when the activity is constructed, so posted tasks run on that thread's looper.
     */
    private Handler handler = new Handler();

    @Override
    public void onBackPressed() {
        MiscUtils.hideKeyboard(this);
        // Hides the keyboard first and runs the real back action 240 ms later through this
        // Handler; each press queues one more delayed call.
        handler.postDelayed(() -> BaseSignActivity.this.superOnBackPressed(), 240);
    }

    private void onEmailFocusChanged(View v, boolean hasFocus) {
        if (!hasFocus) {
            // isEmailValid sets the selected marking before the dialog appears.
            if (!isEmailValid()) {
                new AutoDismissDialog(context)
                        .setMessageRes(R.string.auth_email_invalid)
                        .show();
            }
        } else {
            emailInput.setSelected(false); // clear the invalid marking
        }
    }

    private void onPasswordFocusChanged(View v, boolean hasFocus) {
        if (!hasFocus) {
            if (!isPasswordValid()) {
                new AutoDismissDialog(context)
                        .setMessageRes(R.string.auth_password_invalid)
                        .show();
            }
        } else {
            passwordInput.setSelected(false); // clear the invalid marking
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after super.onCreate.
        context = this;
    }

    private ProgressDialog progressDialog;

    /**
     * Used on the root panel, so a tap outside the inputs hides the keyboard and drops focus from
     * both fields.
     */
    private View.OnClickListener clearFocusListener = v -> {
        hideKeyboardAndClearFocus(v);
    };

    private void hideKeyboardAndClearFocus(View root) {
        MiscUtils.hideKeyboard(this);
        emailInput.clearFocus();
        passwordInput.clearFocus();
    }

    private void setupAgreementLinks() {

        setupTermsText(this);
    }

    private void superOnBackPressed() {
        super.onBackPressed();
    }

    private void setupTermsText(Activity activity) {
        int terms;
        int accountText;
        // Sign-up shows its terms text with a link to sign in; every other subclass gets the
        // sign-in hint with a link to sign up.
        if (activity instanceof SignUpActivity) {
            terms = R.string.sign_up_terms;
            accountText = R.string.sign_in_account_hint;
        } else {
            terms = R.string.sign_in_up_hint;
            accountText = R.string.sign_up_account_hint;
        }
        int linkStartPos = 0, linkEndPos= 0;
        String linkText = getString(accountText);
        // The link text is appended after a space, so it is always the last part of tipText.
        String tipText = getString(terms) + " " + linkText;
        SpannableString spannable = new SpannableString(tipText);
        if (tipText.contains(linkText)) {
            // lastIndexOf picks the appended copy even if the leading text contains the same
            // words. With a 20-character lead and a 7-character link, tipText has 28 characters,
            // the span is 21 to 28, and 28 passes the length check below.
            linkStartPos = tipText.lastIndexOf(linkText);
            linkEndPos = linkStartPos + linkText.length();
        }
        // Guards setSpan, which throws on a range outside the text or ending before it starts.
        if (linkStartPos >= 0 && linkEndPos > linkStartPos && linkEndPos <= tipText.length()) {
            spannable.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View view) {
                    String from = getIntent().getStringExtra("source");
                    if (activity instanceof SignUpActivity) {
                        // The source extra received by this screen is passed to the next one;
                        // finish always runs, so the current screen closes even if neither branch
                        // matched.
                        SignInActivity.startWithEmail(context, from);
                    } else if (activity instanceof SignInActivity) {
                        SignUpActivity.startWithEmail(context, from);
                    }
                    finish();
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    // The link is not underlined; the white colour and bold style below mark it
                    // instead.
                    ds.setUnderlineText(false);
                }
            }, linkStartPos, linkEndPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            ForegroundColorSpan cs = new ForegroundColorSpan(Color.WHITE);
            spannable.setSpan(cs, linkStartPos, linkEndPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            StyleSpan bss = new StyleSpan(Typeface.BOLD);
            spannable.setSpan(bss, linkStartPos, linkEndPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        TextView link = (TextView)findViewById(R.id.account_hint);
        link.setMovementMethod(LinkMovementMethod.getInstance());
        link.setText(spannable);

        TextView termsView = (TextView)findViewById(R.id.terms_hint);

        // Only sign-in shows the keep-protected text, which carries the same two links as the
        // agreement text, and hides agreementText; other screens hide terms_hint and show
        // agreementText.
        if (activity instanceof SignInActivity) {
            String agreements = getString(R.string.sign_keep_protected);
            String refundLabel = getString(R.string.auth_refund_policy);
            String privacyLabel = getString(R.string.auth_privacy_policy);
            // Same placeholder order as in initViews: privacy first, refund second.
            if (!TextUtils.isEmpty(agreements) && agreements.contains("%s")) {
                agreements = String.format(agreements, privacyLabel, refundLabel);
            }


            int privacyStartPos = 0, privacyEndPos= 0;
            if (agreements.contains(privacyLabel)) {
                privacyStartPos = agreements.indexOf(privacyLabel);
                privacyEndPos = privacyStartPos + privacyLabel.length();
            }
            int refundStartPos = 0, refundEndPos= 0;
            if (agreements.contains(refundLabel)) {
                refundStartPos = agreements.indexOf(refundLabel);
                refundEndPos = refundStartPos + refundLabel.length();
            }

            // Each label gets a separate span, so both links work inside the one TextView.
            SpannableString keepProtectedSpan = new SpannableString(agreements);
            if (refundStartPos >= 0 && refundEndPos > 0) {
                keepProtectedSpan.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View view) {
                        PrivacyPolicyActivity.openTerms(context);
                    }

                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        ds.setColor(getResources().getColor(R.color.app_highlight));
                        ds.setUnderlineText(true);
                    }
                }, refundStartPos, refundEndPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (privacyStartPos >= 0 && privacyEndPos > 0) {
                keepProtectedSpan.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View view) {
                        PrivacyPolicyActivity.openPrivacyPolicy(context);
                    }

                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        ds.setColor(getResources().getColor(R.color.app_highlight));
                        ds.setUnderlineText(true);
                    }
                }, privacyStartPos, privacyEndPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            termsView.setMovementMethod(LinkMovementMethod.getInstance());
            termsView.setText(keepProtectedSpan);

            // agreementText was assigned in initViews before this posted call ran.
            agreementText.setVisibility(View.GONE);

        } else {

            // Hide terms
            termsView.setVisibility(View.GONE);

            agreementText.setVisibility(View.VISIBLE);
        }
    }


    String pendingMessage;

    @Override
    protected void onDestroy() {
        // Dismissed here so the dialog does not stay attached to the window of the destroyed
        // activity.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    boolean isEmailValid() {
        String email = emailInput.getText().toString();
        // Empty text does not match the address pattern, so an empty field is invalid and marked
        // selected.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailInput.setSelected(true);
            return false;
        }
        return true;
    }

    boolean isPasswordValid() {
        String password = passwordInput.getText().toString();
        // A password of 8 or more characters passes; 7 or fewer, including empty, is marked
        // selected and rejected. Only the length is checked.
        if (password.length() < 8) {
            passwordInput.setSelected(true);
            return false;
        }
        return true;
    }

    void showProgress(String message) {
        // One dialog is created lazily and reused; later calls change only its message and show it
        // again.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
        }
        progressDialog.setMessage(message);
        // Taps outside the dialog do not close it; dismissProgress or onDestroy closes it.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    void clearInputFocus() {
        MiscUtils.hideKeyboard(this);
        emailInput.clearFocus();
        passwordInput.clearFocus();
    }

    /**
     * Focus is cleared before both fields are marked, since a field that later gains focus clears
     * its own marking through the focus listeners.
     */
    void markInputsInvalid() {
        emailInput.clearFocus();
        passwordInput.clearFocus();
        emailInput.setSelected(true);
        passwordInput.setSelected(true);
    }
}
