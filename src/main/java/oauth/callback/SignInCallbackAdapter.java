/*
 * Gives every SignInCallback method an empty body, so subclasses override only the events they
 * need and ignore the rest.
 */
package oauth.callback;

public abstract class SignInCallbackAdapter implements SignInCallback{
    @Override
    public void onCancel() {

    }

    @Override
    public void onFailure(Exception e) {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onFailed(Exception e) {

    }

    @Override
    public void onComplete() {

    }

    @Override
    public void onError(Exception e) {

    }
}
