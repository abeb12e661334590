/*
 * Prefills the form from the fb_title, email and content extras. On send it checks the message,
 * builds the details JSON and starts an ACTION_SENDTO mailto intent. The screen finishes only when
 * a mail app was started.
 */
package free.vpn.unblock.proxy.freenetvpn.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import analytics.Analytics;

import app.common.AppUtils;
import app.common.ToastUtils;
import app.proxy.UserState;

import free.vpn.unblock.proxy.freenetvpn.R;

/**
 * The feedback form. Send hands the message, with the user and device details of
 * AppUtils.buildUserInfoJson, to the mail app, addressed to the feedback_email string.
 */
public class SubmitFeedbackActivity extends BaseActivity {

    private EditText emailView;
    private EditText contentView;

    @Override
    public int getLayoutId() {
        return R.layout.activity_submit_feedback;
    }

    @Override
    public void initView() {
        setTitle(R.string.submit_feedback_title);
        TextView topicView = findViewById(R.id.feedback_topic);
        topicView.setText(getIntent().getStringExtra("fb_title"));
        emailView = findViewById(R.id.feedback_email);
        emailView.setText(getIntent().getStringExtra(FeedbackActivity.EXTRA_EMAIL));
        contentView = findViewById(R.id.feedback_content);
        contentView.setText(getIntent().getStringExtra(FeedbackActivity.EXTRA_CONTENT));
        findViewById(R.id.feedback_submit).setOnClickListener(v -> submit());
    }

    private void submit() {
        String content = contentView.getText().toString().trim();
        // A message of only whitespace trims to empty and is rejected with a toast, so the form
        // stays open.
        if (TextUtils.isEmpty(content)) {
            ToastUtils.showShortToastResId(this, R.string.feedback_empty_content);
            return;
        }
        String email = emailView.getText().toString().trim();
        String fbTitle = getIntent().getStringExtra("fb_title");
        String details;
        try {
            // The user_id extra defaults to 0 when absent, an empty email is passed as null, and
            // VIP status is sent as 1 or 0.
            JSONObject info = AppUtils.buildUserInfoJson(this, getIntent().getIntExtra("user_id", 0),
                    TextUtils.isEmpty(email) ? null : email, UserState.isVip() ? 1 : 0);
            info.put("fb_title", fbTitle);
            details = info.toString(2);
        } catch (JSONException e) {
            details = "";
        }

        // ACTION_SENDTO with a mailto URI matches only apps that handle mail, so the catch below
        // covers devices without one.
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.feedback_email)));
        mail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " - " + fbTitle);
        // The body is the message, a blank line, then the details JSON indented by two spaces.
        mail.putExtra(Intent.EXTRA_TEXT, content + "\n\n" + details);
        try {
            startActivity(mail);
        } catch (ActivityNotFoundException e) {
            ToastUtils.showShortToastResId(this, R.string.feedback_no_mail_app);
            return;
        }
        // The log event and the sent toast follow only a successful start of the mail app; sending
        // the mail is up to that app.
        Analytics.logEvent(this, "user_feedback_submit", fbTitle);
        ToastUtils.showShortToastResId(this, R.string.feedback_sent);
        finish();
    }
}
