/* Stand-in for the Facebook share SDK (not served here): only the members the app calls.
 * There is no Facebook app or SDK here, so the dialog can never show. */
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

    public ShareDialog(Activity activity) {
    }

    public boolean canShow(ShareLinkContent content) {
        return false;
    }

    public void show(ShareLinkContent content) {
    }
}
