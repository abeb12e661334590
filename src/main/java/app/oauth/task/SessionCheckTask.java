/*
 * Checks the current session with OauthSignApi.checkSession and handles only a 401 OauthException.
 * On a 401 it copies some vip and account values into AccountStore's static cache fields, calls
 * onPrepare and signs out through SessionManager. Other OauthException codes are only logged, and
 * a valid session does nothing. There is no Handler, so onPrepare runs on whichever thread
 * executes run().
 */
package app.oauth.task;

import app.account.AccountStore;
import app.account.SessionManager;
import app.proxy.UserState;

import android.content.Context;

import co.mellevel.lib.account.oauth.core.OauthException;
import co.mellevel.lib.account.oauth.net.request.OauthSignApi;

import app.util.Logger;

import oauth.callback.AuthCallback;

public class SessionCheckTask implements Runnable {

    private final Context context;
    private final AuthCallback callback;

    public SessionCheckTask(Context context, AuthCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            OauthSignApi.checkSession(context);
        } catch (OauthException exception) {
            if (exception.getCode() == 401) {
                // Keep the current account state before signing out
                if (UserState.currentUser != null) {
                    // getVipInfo() is used without a null check; orderId, level and productId go
                    // into the cache fields named here.
                    AccountStore.uidCache = UserState.currentUser.getVipInfo().getOrderId();
                    AccountStore.bindCountCache = UserState.currentUser.getVipInfo().getLevel();
                    AccountStore.deviceCache = UserState.currentUser.getVipInfo().getProductId();
                }
                // tokenCache keeps its previous value when no account info is stored.
                if (AccountStore.getInstance(context).getAccountInfo() != null) {
                    AccountStore.tokenCache = AccountStore.getInstance(context).getAccountInfo().getAccount();
                }
                Logger.debug("api-oauth", "Oauth session>> invalid\n||save order=" + AccountStore.uidCache + "||productId=" + AccountStore.deviceCache + "||email=" + AccountStore.tokenCache + "||account level=" + AccountStore.bindCountCache);

                // onPrepare fires after the caches are filled and before signOut, so a listener
                // can read the cached values.
                if (callback != null) {
                    callback.onPrepare();
                }
                SessionManager.getInstance(context).signOut(context, null);
            } else {
                Logger.debug("api-oauth", exception.getMessage());
            }
        }
    }
}
