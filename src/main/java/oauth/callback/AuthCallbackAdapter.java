/*
 * Implements every AuthCallback method with an empty body, so a subclass overrides only the events
 * it handles and any other event is dropped.
 */
package oauth.callback;

/**
 * SignInFragment extends this for its internal relay, so onLoading and onUnbindError, which the
 * relay leaves alone, are never forwarded from there.
 */
public abstract class AuthCallbackAdapter implements AuthCallback {
    @Override
    public void onError(Exception e) {

    }

    @Override
    public void onLoading() {

    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onSignInError(Exception e) {

    }

    @Override
    public void onSignOutError(Exception e) {

    }

    @Override
    public void onRestoreError(Exception e) {

    }

    @Override
    public void onPrepare() {

    }

    @Override
    public void onSuccess() {

    }

    @Override
    public void onUnbindError(Exception e) {

    }

    @Override
    public void onSignInSuccess() {

    }

    @Override
    public void onSignUpSuccess() {

    }

    @Override
    public void onSignOutSuccess() {

    }

    @Override
    public void onUnbindFailed(Exception e) {

    }
}
