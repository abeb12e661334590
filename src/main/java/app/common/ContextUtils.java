package app.common;

import android.content.Context;

public abstract class ContextUtils {
    /**
     * Returns the given context unchanged; null stays null.
     */
    public static Context getContext(Context context) {
        return context;
    }
}
