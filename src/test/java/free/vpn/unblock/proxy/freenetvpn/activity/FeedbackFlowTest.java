/*
 * Follows the feedback path: FeedbackActivity lists the topics of R.array.feedback_topics, a
 * tapped topic starts SubmitFeedbackActivity with "fb_title" set to the incoming title plus that
 * topic, and a submit hands a mailto ACTION_SENDTO intent to the mail app. The body starts with
 * the message and carries the e-mail and device details; a blank form starts nothing. The second
 * test checks that MiscUtils.sendUserFeedback opens the topic list with the title it was given.
 */
package free.vpn.unblock.proxy.freenetvpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.common.MiscUtils;
import free.vpn.unblock.proxy.freenetvpn.R;

@RunWith(RobolectricTestRunner.class)
public class FeedbackFlowTest {

    @Test
    public void aTopicLeadsToTheFormAndSendHandsTheMessageToTheMailApp() {
        Context app = RuntimeEnvironment.getApplication();
        Intent open = new Intent(app, FeedbackActivity.class).putExtra("fb_title", "account");
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, open).setup().get();

        ListView topics = feedback.findViewById(R.id.feedback_topic_list);
        String firstTopic = app.getResources().getStringArray(R.array.feedback_topics)[0];
        // performItemClick needs a row view, so getView builds row 0; position and id are both 0.
        topics.performItemClick(topics.getAdapter().getView(0, null, topics), 0, 0);

        Intent form = shadowOf(feedback).getNextStartedActivity();
        assertEquals(SubmitFeedbackActivity.class.getName(), form.getComponent().getClassName());
        // The title is the caller's "account", a colon and a space, then the picked topic.
        assertEquals("account: " + firstTopic, form.getStringExtra("fb_title"));

        // The form is built from the started intent itself, so it gets the same extras.
        SubmitFeedbackActivity submit = Robolectric.buildActivity(SubmitFeedbackActivity.class, form).setup().get();
        submit.findViewById(R.id.feedback_submit).performClick();
        // With both fields blank the click must start no activity.
        assertNull("an empty message is not sent", shadowOf(submit).getNextStartedActivity());

        ((EditText) submit.findViewById(R.id.feedback_email)).setText("user@example.org");
        ((EditText) submit.findViewById(R.id.feedback_content)).setText("Cannot connect on wifi");
        submit.findViewById(R.id.feedback_submit).performClick();

        Intent mail = shadowOf(submit).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The recipient is the app's feedback address, carried in the intent's mailto data rather
        // than an extra.
        assertEquals("mailto:" + app.getString(R.string.feedback_email), mail.getDataString());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body.startsWith("Cannot connect on wifi"));
        assertTrue(body.contains("user@example.org"));
        // Besides the user's text, which comes first, the body carries the e-mail given and a
        // "device_model" entry.
        assertTrue(body.contains("device_model"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains(firstTopic));
        // A successful send also closes the form.
        assertTrue(submit.isFinishing());
    }

    @Test
    public void sendUserFeedbackOpensTheFeedbackScreenWithItsTitle() {
        Context app = RuntimeEnvironment.getApplication();
        MiscUtils.sendUserFeedback(app, "rate");
        // sendUserFeedback was given the application context, so the application's shadow records
        // the start.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(FeedbackActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("rate", started.getStringExtra("fb_title"));
    }
}
