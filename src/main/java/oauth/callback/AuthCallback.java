/*
 * Receives the outcomes of SignInFragment's account operations: progress, cancellation, success
 * per operation, and errors, each error carrying its Exception.
 */
package oauth.callback;

public interface AuthCallback {
    void onError(Exception e);
    void onLoading();
    void onCancel();
    void onSignInError(Exception e);
    void onSignOutError(Exception e);
    void onRestoreError(Exception e);
    void onPrepare();
    void onSuccess();
    void onUnbindError(Exception e);
    void onSignInSuccess();
    void onSignUpSuccess();
    void onSignOutSuccess();
    void onUnbindFailed(Exception e);
}
