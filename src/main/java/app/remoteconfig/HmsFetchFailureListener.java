/*
 * Adapts an AGConnect fetch failure to FetchCallback: it logs, calls onFailure when a callback was
 * given, and discards the exception itself.
 */
package app.remoteconfig;

import app.util.Logger;

import com.huawei.hmf.tasks.OnFailureListener;

final class HmsFetchFailureListener implements OnFailureListener {

    private final FetchCallback callback;

    HmsFetchFailureListener(FetchCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onFailure(Exception e) {
        Logger.debug("HmsRemoteConfig", "fetchRemoteConfig onComplete: Failure");
        if (callback != null) {
            callback.onFailure();
        }
    }
}
