package fetch;

import app.util.Logger;

/**
 * The shared default steps of a FetchCallback.
 */
public final class FetchCallbacks {
    private static final String TAG = "TAG_Fetch";

    private FetchCallbacks() {
    }

    /**
     * Default start hook: only logs which callback's fetch began.
     */
    public static void onFetchStart(FetchCallback callback) {
        Logger.debug(TAG, "onFetchStart: %s", callback.getClass().getName());
    }
}
