/*
 * Shows a payment page in a WebView, loading the URL passed as the "url" intent extra and exposing
 * a JavaScript bridge to it. A WebViewClient drives the page flow: it shows the progress bar,
 * times the first load into three analytics events, and shows or hides the copy view as pages
 * start. Back presses step through WebView history before the activity closes, and the copy view
 * exists only when a user is signed in at creation.
 */
package co.mellevel.lib.vip.webpay;

import analytics.Analytics;

import app.proxy.UserState;

import free.vpn.unblock.proxy.freenetvpn.R;

import webpay.bridge.WebPayJsBridge;

import purchase.entrance.BillingClientProvider;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

public class WebPayActivity extends AppCompatActivity {
    private String url = null;
    private WebView webView = null;

    private ProgressBar progressBar;
    /**
     * Lets the progress bar be shown at most once, whether from onCreate or from the first page
     * start.
     */
    private boolean progressPending = true;

    /**
     * Load timer state: 0 means no load seen yet, a positive value is the start time in
     * milliseconds, and -1 means the first load has already been reported, so later navigations
     * log nothing.
     */
    private volatile long pageStartTime = 0;

    private FrameLayout copyViewContainer = null;

    /**
     * Does nothing while copyViewContainer is null, which holds for the whole lifetime when no
     * user was signed in during onCreate.
     */
    private void setCopyViewVisible(boolean isVisible) {
        Log.i("WebPayActivity", "userIdCopyView visible : " + isVisible);
        if (copyViewContainer == null) {
            return;
        }
        if (isVisible) {
            copyViewContainer.setVisibility(View.VISIBLE);
        } else {
            copyViewContainer.setVisibility(View.GONE);
        }
    }

    private static void onExitPage() {

    }

    private static void handleResult(String result) {

    }

    /**
     * Hands the result on before the activity is closed.
     */
    public void finishWithResult(final String result) {
        handleResult(result);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Steps back through page history first; the activity exits only when there is no earlier
        // page.
        if (this.webView != null && this.webView.canGoBack()) {
            this.webView.goBack();           // goBack()表示返回WebView的上一页面
        } else {
            super.onBackPressed();
            onExitPage();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(1);
        setContentView(R.layout.activity_web_pay);
        this.url = getIntent().getStringExtra("url");

        this.progressBar = findViewById(R.id.progress_bar);
        if (progressPending && progressBar != null) {
            this.progressBar.setVisibility(View.VISIBLE);
            progressPending = false;
        }
        this.webView = findViewById(R.id.web_view);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);   //将图片调整到适合WebView的大小
        // JavaScript and DOM storage stay on for the payment page and bridge, while file and
        // content URL access is turned off.
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowContentAccess(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        //下面是解决Android手机网页有的缩放不正常情况
        webSettings.setLoadWithOverviewMode(true);

        webView.setWebChromeClient(new WebChromeClient());

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                // Logs only while the first load is still being timed; once onPageFinished sets -1
                // no further visible events are sent.
                if (pageStartTime > 0) {
                    Map<String, String> params = new HashMap<>();
                    params.put("url", url);
                    // Elapsed time is whole seconds by integer division, so 2,700 ms gives "2".
                    params.put("cost_time", "" + (System.currentTimeMillis() - pageStartTime) / 1000);
                    Analytics.logEvent(WebPayActivity.this, "web_load_visible", params);
                }
            }


            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                    progressBar.setVisibility(View.GONE);
                }

                if (pageStartTime > 0) {
                    long costTime = (System.currentTimeMillis() - pageStartTime) / 1000;
                    // Setting -1 rather than 0 stops onPageStarted from starting a new timer, so
                    // only the first load is measured.
                    pageStartTime = -1;

                    Map<String, String> params = new HashMap<>();
                    params.put("url", url);
                    params.put("cost_time", costTime + "");
                    Analytics.logEvent(WebPayActivity.this, "web_load_finished", params);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                Log.i("WebPayActivity", "onPageStarted: " + url);
                if (progressPending && progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressPending = false;
                }
                if (pageStartTime == 0) {
                    pageStartTime = System.currentTimeMillis();
                    Analytics.logEvent(WebPayActivity.this, "web_load_start", "url", url);
                }

                String startUrl = WebPayActivity.this.url;
                // The copy view is shown when the launch URL starts with the page URL, i.e. the
                // page is the launch URL or a prefix of it, and hidden for other pages or an empty
                // launch URL.
                setCopyViewVisible(!TextUtils.isEmpty(startUrl) && startUrl.startsWith(url));
            }
        });

        // Registered before loadUrl so page scripts can reach the bridge on the first page under
        // the name jsAndNativeInteraction.
        webView.addJavascriptInterface(new WebPayJsBridge(this), "jsAndNativeInteraction");

        if (UserState.currentUser != null) {
            copyViewContainer = findViewById(R.id.copy_view_container);
            BillingClientProvider.getClient();
        }

        webView.loadUrl(this.url);
    }
}
