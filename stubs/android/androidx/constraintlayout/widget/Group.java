/* Stand-in for androidx.constraintlayout (not served here): a container holding the views of the
 * group, so that setVisibility applies to them. */
package androidx.constraintlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class Group extends LinearLayout {

    public Group(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
