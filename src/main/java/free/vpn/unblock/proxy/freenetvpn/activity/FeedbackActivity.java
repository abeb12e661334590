/*
 * Lists the feedback_topics array as the topic list. A tap builds the topic title from the tapped
 * topic and the fb_title extra that open stored. It passes that title to
 * AppUtils.startSubmitFeedback, together with any email and content extras this screen was started
 * with.
 */
package free.vpn.unblock.proxy.freenetvpn.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.common.AppUtils;

import free.vpn.unblock.proxy.freenetvpn.R;

/**
 * Feedback entry: the user picks a topic, then writes the message on SubmitFeedbackActivity.
 * A title given by the caller (for example "account") prefixes the picked topic.
 */
public class FeedbackActivity extends BaseActivity {
    /**
     * Keys for a prefilled email and message; SubmitFeedbackActivity reads its fields from these
     * same keys.
     */
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_CONTENT = "content";

    public static void open(Context context, String fbTitle) {
        Intent intent = new Intent(context, FeedbackActivity.class);
        intent.putExtra("fb_title", fbTitle);
        // Starting an activity from a context that is not an Activity, such as the application,
        // needs FLAG_ACTIVITY_NEW_TASK because there is no task to join.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_feedback;
    }

    @Override
    public void initView() {
        setTitle(R.string.feedback_title);
        final String[] topics = getResources().getStringArray(R.array.feedback_topics);
        ListView topicList = findViewById(R.id.feedback_topic_list);
        topicList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, topics));
        topicList.setOnItemClickListener((parent, view, position, id) -> {
            String fbTitle = getIntent().getStringExtra("fb_title");
            // For example, fbTitle "account" and topic "Speed" give "account: Speed"; with a
            // missing or empty fbTitle the topic alone is the title.
            String title = TextUtils.isEmpty(fbTitle) ? topics[position] : fbTitle + ": " + topics[position];
            AppUtils.startSubmitFeedback(this, title,
                    getIntent().getStringExtra(EXTRA_EMAIL), getIntent().getStringExtra(EXTRA_CONTENT));
        });
    }
}
