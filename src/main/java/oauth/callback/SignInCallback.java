/*
 * Sign-in lifecycle events: start, completion, cancellation and three methods carrying an
 * exception.
 */
package oauth.callback;

public interface SignInCallback {
    void onCancel();

    void onFailure(Exception e);

    void onStart();

    void onFailed(Exception e);

    void onComplete();

    void onError(Exception e);
}
