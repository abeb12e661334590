/*
 * Delivers a boolean result, or the exception raised while producing it.
 */
package oauth.callback;

public interface OAuthResultCallback {
    void onError(Exception e);

    void onResult(boolean result);
}
