/*
 * Opens WebPayActivity with a "url" extra and checks that it loads that URL in a WebView with
 * JavaScript on, registered with a WebPayJsBridge under the name "jsAndNativeInteraction". Calling
 * the bridge's purchase-success callback, as the page's script would, makes the activity finish.
 */
package co.mellevel.lib.vip.webpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import free.vpn.unblock.proxy.freenetvpn.R;
import webpay.bridge.WebPayJsBridge;

@RunWith(RobolectricTestRunner.class)
public class WebPayActivityTest {

    @Test
    public void loadsItsUrlAndThePagesPurchaseCallbackFinishesIt() {
        String url = "http://127.0.0.1:8089/webpay/index.html";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebPayActivity.class).putExtra("url", url);
        ActivityController<WebPayActivity> controller = Robolectric.buildActivity(WebPayActivity.class, intent).setup();
        WebPayActivity activity = controller.get();

        WebView webView = activity.findViewById(R.id.web_view);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());

        // Robolectric's WebView shadow keeps each object passed to addJavascriptInterface, keyed
        // by the name the page's script uses.
        Object bridge = shadowOf(webView).getJavascriptInterface("jsAndNativeInteraction");
        assertTrue(bridge instanceof WebPayJsBridge);
        assertFalse(activity.isFinishing());
        ((WebPayJsBridge) bridge).callPurchaseSucc("GPA.1234-5678");
        assertTrue(activity.isFinishing());
    }
}
