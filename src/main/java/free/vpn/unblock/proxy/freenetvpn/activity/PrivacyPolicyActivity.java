/*
 * Shows one policy page. openPrivacyPolicy and openTerms resolve the URL and title string
 * resources into extras, and initView reads them back to set the title and load the URL into the
 * WebView.
 */
package free.vpn.unblock.proxy.freenetvpn.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import free.vpn.unblock.proxy.freenetvpn.R;

/** Shows one policy page (privacy policy or terms of service) in a WebView. */
public class PrivacyPolicyActivity extends BaseActivity {
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_TITLE = "title";

    public static void openPrivacyPolicy(Context context) {
        open(context, R.string.privacy_policy_url, R.string.policy_title);
    }

    /** The terms of service, which hold the refund terms too. */
    public static void openTerms(Context context) {
        open(context, R.string.terms_url, R.string.terms_title);
    }

    private static void open(Context context, int urlRes, int titleRes) {
        Intent intent = new Intent(context, PrivacyPolicyActivity.class);
        intent.putExtra(EXTRA_URL, context.getString(urlRes));
        intent.putExtra(EXTRA_TITLE, context.getString(titleRes));
        // Without an Activity there is no task to add the screen to, so a new task is needed.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_privacy_policy;
    }

    @Override
    public void initView() {
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        WebView webView = findViewById(R.id.policy_web_view);
        // A plain WebViewClient makes links open inside this WebView instead of being handed to a
        // browser app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }
}
