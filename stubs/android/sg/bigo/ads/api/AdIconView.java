/* Stand-in for the Bigo Ads SDK (sg.bigo.ads.api, not served here): only the members the app calls. */
package sg.bigo.ads.api;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** An empty view; the constructor is the one layout inflation uses. */
public class AdIconView extends FrameLayout {

    public AdIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
