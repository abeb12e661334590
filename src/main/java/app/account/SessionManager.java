/*
 * Exposes account operations, each either posted to TaskExecutor as a task or added to the
 * activity as a SignInFragment, and runs a session watchdog. The watchdog loops on handler message
 * 100. Each round reads the stored account, starts a SessionCheckTask and queues the next round 30
 * seconds later. The loop ends when no account is stored, when the check reports an invalid
 * session, or when stopSessionListener clears the queue. The static contextRef is set by every
 * getInstance call and read by the handler and by startSessionListener, so getInstance must run
 * before the listener starts.
 */
package app.account;

import app.util.Logger;

import app.proxy.FileUtils;
import app.proxy.UserState;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import androidx.fragment.app.FragmentActivity;

import app.oauth.task.CheckVerifyCodeTask;
import app.oauth.task.DisposeEmailTask;
import app.oauth.task.QueryDevicesTask;
import app.oauth.task.QueryOauthStatusTask;
import app.oauth.task.ResetPasswordTask;
import app.oauth.task.SendVerifyCodeTask;
import app.oauth.task.SessionCheckTask;
import app.oauth.task.SignOutTask;

import oauth.callback.AuthCallback;
import oauth.callback.AuthCallbackAdapter;
import oauth.callback.OAuthResultCallback;
import oauth.callback.SignInCallback;
import oauth.callback.SignInFragment;

import app.serverlist.ProfileFetchTask;

import co.mellevel.lib.account.oauth.core.Device;
import co.mellevel.lib.stat.executor.TaskExecutor;

import java.lang.ref.WeakReference;

public class SessionManager {
    private static SessionManager instance;
    /**
     * Weak so the manager does not keep an activity alive; it holds the context from the most
     * recent getInstance call.
     */
    private static WeakReference<Context> contextRef;
    /**
     * A Handler built with only a callback binds to the looper of the thread that first creates
     * the manager, so the first getInstance call must come from a thread with a Looper, and
     * messages are handled there.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            final Context localRef = contextRef.get();
            // Once the context has been collected, the round ends without queuing another, so the
            // loop stops.
            if (localRef == null) return false;
            final Context context = localRef.getApplicationContext();
            if (msg.what == 100) {
                ThirdAccount third = AccountStore.getInstance(context).getAccountInfo();
                if (third == null) {
                    Logger.info("api-oauth", "Session>>Listening, but account is null, stop listener");
                    // No stored account means signed out, so all pending rounds and timestamp
                    // posts are dropped.
                    handler.removeCallbacksAndMessages(null);
                    return false;
                }

                Logger.info("api-oauth", "Session>>Query account session...");
                checkSession(context, new AuthCallbackAdapter() {
                    @Override
                    public void onPrepare() {
                        final Intent intent = new Intent("free.vpn.unblock.proxy.turbovpn.ACTION_ACCOUNT_SESSION");
                        intent.putExtra("oauth_session_invalid", true);
                        Logger.warn("api-oauth", "Session>>session invalid!!");
                        if (AccountStore.getInstance(context).getAccountInfo() != null) {
                            context.sendBroadcast(intent);
                        }
                        // If this runs after the next round below has been queued, it cancels that
                        // round too, which ends the loop.
                        handler.removeCallbacksAndMessages(null);
                    }
                });
                // Re-arms the next check 30 seconds after this one starts, whatever the check
                // later reports.
                handler.sendEmptyMessageDelayed(100, 30000L);

                // Records the current time through FileUtils ten seconds after each round, using
                // the context held by the reference rather than the application context.
                handler.postDelayed(() -> FileUtils.setTimestamp(localRef, System.currentTimeMillis()), 10000L);
            }
            return false;
        }
    });

    /**
     * Every call replaces contextRef, even when the singleton already exists.
     */
    public static SessionManager getInstance(Context context) {
        if (instance == null) {
            synchronized (SessionManager.class) {
                if (instance == null) instance = new SessionManager();
            }
        }
        contextRef = new WeakReference<>(context);
        return instance;
    }

    private SessionManager() {

    }

    public void checkVerifyCode(Context context, String task, int type, SignInCallback callback) {
        TaskExecutor.getInstance().execute(new CheckVerifyCodeTask(context, task, type, callback));
    }

    public void disposeEmail(Context context, String taskId, OAuthResultCallback callback) {
        TaskExecutor.getInstance().execute(new DisposeEmailTask(context, taskId, callback));
    }

    public void queryDevices(Context context, AuthCallback callback) {
        TaskExecutor.getInstance().execute(new QueryDevicesTask(context, callback));
    }

    /**
     * fromBonus adds a restore fragment. Otherwise, with no linked account, it only refetches the
     * profile when UserState.currentUser exists and never calls callback.
     */
    public void queryOauthStatus(FragmentActivity activity, AuthCallback callback, boolean fromBonus) {
        if (fromBonus) {
            SignInFragment fragment = SignInFragment.newRestoreInstance();
            fragment.setCallback(callback);
            // commitAllowingStateLoss lets the fragment be added even after the activity has saved
            // its state, at the cost of losing it if that saved state is restored.
            activity.getSupportFragmentManager()
                    .beginTransaction()
                    .add(fragment, "query")
                    .commitAllowingStateLoss();
        } else {
            ThirdAccount third = AccountStore.getInstance(activity).getAccountInfo();
            if (third == null) {
                if (UserState.currentUser != null) {
                    TaskExecutor.getInstance().execute(new ProfileFetchTask(activity, UserState.currentUser));
                }
                return;
            }
            // The stored social uid and task id identify the link whose status the task queries.
            TaskExecutor.getInstance().execute(new QueryOauthStatusTask(activity, third.getSocialUid(), third.getTaskId(), callback));
        }
    }

    public void checkSession(Context context, AuthCallback callback) {
        TaskExecutor.getInstance().execute(new SessionCheckTask(context, callback));
    }

    public void resetPassword(Context context, String code, String newPwd, SignInCallback callback) {
        TaskExecutor.getInstance().execute(new ResetPasswordTask(context, code, newPwd, callback));
    }

    public void sendVerifyCode(Context context, String account, int type, SignInCallback callback) {
        TaskExecutor.getInstance().execute(new SendVerifyCodeTask(context, account, type, callback));
    }

    public void showSignIn(FragmentActivity activity, String account, String password, AuthCallback callback) {
        final SignInFragment fragment = SignInFragment.newSignInInstance(account, password);
        fragment.setCallback(callback);
        activity.getSupportFragmentManager()
                .beginTransaction()
                .add(fragment, "sign_in")
                .commitAllowingStateLoss();
    }

    public void signOut(Context context, AuthCallback callback) {
        TaskExecutor.getInstance().execute(new SignOutTask(context, callback));
    }

    public void showSignOut(FragmentActivity activity, AuthCallback callback) {
        final SignInFragment fragment = SignInFragment.newSignOutInstance();
        fragment.setCallback(callback);
        activity.getSupportFragmentManager()
                .beginTransaction()
                .add(fragment, "sign_out")
                .commitAllowingStateLoss();
    }

    public void showSignUp(FragmentActivity activity, String account, String password, AuthCallback callback) {
        final SignInFragment fragment = SignInFragment.newSignUpInstance(account, password);
        fragment.setCallback(callback);
        activity.getSupportFragmentManager()
                .beginTransaction()
                .add(fragment, "sign_up")
                .commitAllowingStateLoss();
    }

    public void showUnbind(FragmentActivity activity, Device device, AuthCallback callback) {
        final SignInFragment fragment = SignInFragment.newUnbindInstance(device);
        fragment.setCallback(callback);
        activity.getSupportFragmentManager()
                .beginTransaction()
                .add(fragment, "unbind")
                .commitAllowingStateLoss();
    }

    /**
     * Requires getInstance to have set contextRef. Without a stored account nothing is scheduled;
     * otherwise the first round runs as soon as the handler's looper reaches it.
     */
    public void startSessionListener() {
        if (contextRef.get() == null) return;
        if (AccountStore.getInstance(contextRef.get()).getAccountInfo() == null) {
            Logger.info("api-oauth", "Session>>Not signed, skip session listener");
            return;
        }
        handler.sendEmptyMessage(100);
    }

    public void stopSessionListener() {
        // Also cancels a pending timestamp post and any queued round, leaving the stored account
        // untouched.
        handler.removeCallbacksAndMessages(null);
    }
}
