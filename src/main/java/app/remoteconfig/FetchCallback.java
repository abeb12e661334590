/*
 * Callback that a config provider invokes once a remote fetch succeeds or fails.
 */
package app.remoteconfig;

public interface FetchCallback {
    void onSuccess();

    void onFailure();
}
