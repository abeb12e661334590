/* Stand-in for the Material library's R (not served here): only the ids the app reads. The ids come
 * from View.generateViewId, so they never clash with resource ids. */
package com.google.android.material;

import android.view.View;

public final class R {

    public static final class id {
        public static final int snackbar_text = View.generateViewId();
    }
}
