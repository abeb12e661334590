/*
 * Runs one account operation behind a progress dialog and reports its outcome: sign-up, sign-in,
 * sign-out, purchase restore, session check or device unbind. A static factory stores the action
 * code and its parameters in the arguments bundle. onCreate reads them, prepares the progress
 * dialog and hands the matching task to TaskExecutor together with the internal fragmentCallback.
 * That relay forwards each event to the optional AuthCallback given to setCallback, and it closes
 * both dialogs on terminal events. onAttach, which the lifecycle runs before onCreate, supplies
 * the context and the attached flag that showProgress and the tasks rely on.
 */
package oauth.callback;

import app.util.DeviceUtils;

import app.account.AccountStore;
import app.account.ThirdAccount;

import app.oauth.task.SignInTask;
import app.oauth.task.SignOutTask;
import app.oauth.task.SignUpTask;
import app.oauth.task.UnbindDeviceTask;
import app.oauth.task.SessionCheckTask;
import app.oauth.task.QueryOauthStatusTask;

import co.mellevel.lib.account.oauth.core.Device;
import co.mellevel.lib.stat.executor.TaskExecutor;

import oauth.R;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.List;

public class SignInFragment extends DialogFragment {
    /**
     * Argument key for the action code. A missing entry reads as 0, which matches no branch in
     * onCreate, so the sign-in path runs.
     */
    private static final String PARAMS_KEY = "sign_action_type";

    private static final String PARAMS_SIGN_IN_EMAIL = "email";
    private static final String PARAMS_SIGN_IN_TOKEN = "platform_token";
    /**
     * Optional Serializable device list read by the unbind and sign-in branches. When it is absent
     * or empty, both branches fall back to single-account parameters.
     */
    private static final String PARAMS_SIGN_IN_DEVICES = "unbind_devices";

    private static final String PARAMS_UNBIND_USER_ID = "user_id";
    private static final String PARAMS_UNBIND_APP_TYPE = "app_type";

    /**
     * Action codes dispatched in onCreate. SIGN_IN has no branch of its own and is served by the
     * final else, as is any unknown code.
     */
    private static final int SIGN_UP = 100;
    private static final int SIGN_IN = 101;
    private static final int SIGN_OUT = 102;
    private static final int RESTORE = 103;
    private static final int AUTO_SIGN_IN = 104;
    private static final int UNBIND_DEVICE = 105;

    private Context context;
    /**
     * True between onAttach and onDetach. showProgress and restorePurchases check it before
     * building or updating the dialog.
     */
    private boolean attached;

    /**
     * Created lazily by showProgress and reused for later messages. onCreateDialog hands it to the
     * framework as this fragment's own dialog.
     */
    private ProgressDialog progressDialog;

    /**
     * External listener, which may be null. It is read each time an event arrives, so a listener
     * set after the task starts still receives results.
     */
    private AuthCallback callback;

    /**
     * Only the first extra bundle is merged into the arguments; any further ones are ignored.
     * newSignOutInstance and newRestoreInstance pass none, so their arguments hold just the action
     * code.
     */
    private static SignInFragment newInstance(int actionType, Bundle... params) {
        Bundle bundle = new Bundle();
        bundle.putInt(PARAMS_KEY, actionType);
        if (params != null && params.length > 0) {
            bundle.putAll(params[0]);
        }
        SignInFragment instance = new SignInFragment();
        instance.setArguments(bundle);
        return instance;
    }

    public static SignInFragment newSignUpInstance(String email, String token) {
        Bundle bundle = new Bundle();
        bundle.putString(PARAMS_SIGN_IN_EMAIL, email);
        bundle.putString(PARAMS_SIGN_IN_TOKEN, token);
        return newInstance(SIGN_UP, bundle);
    }

    public static SignInFragment newSignInInstance(String email, String token) {
        Bundle bundle = new Bundle();
        bundle.putString(PARAMS_SIGN_IN_EMAIL, email);
        bundle.putString(PARAMS_SIGN_IN_TOKEN, token);
        return newInstance(SIGN_IN, bundle);
    }

    public static SignInFragment newSignOutInstance() {
        return newInstance(SIGN_OUT);
    }

    public static SignInFragment newRestoreInstance() {
        return newInstance(RESTORE);
    }

    /**
     * Stores the device's user id and app type as ints so that onCreate can build a single-device
     * UnbindDeviceTask from them.
     */
    public static SignInFragment newUnbindInstance(Device device) {
        Bundle bundle = new Bundle();
        bundle.putInt(PARAMS_UNBIND_USER_ID, device.userId);
        bundle.putInt(PARAMS_UNBIND_APP_TYPE, device.appType);
        return newInstance(UNBIND_DEVICE, bundle);
    }

    public void setCallback(AuthCallback callback) {
        this.callback = callback;
    }

    /**
     * Exceptions from the framework dismiss are reported through DeviceUtils instead of thrown, so
     * dismissAll, called from a task callback, cannot throw back into the task.
     */
    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (Exception e) {
            DeviceUtils.reportException(e);
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // This reference is kept after detach; the tasks built in onCreate receive it.
        context = activity;
        attached = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        attached = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each branch except AUTO_SIGN_IN calls showProgress before starting its task. onCreate
        // runs before onCreateDialog, so the prepared dialog is the one shown. AUTO_SIGN_IN builds
        // none, so it gets the default dialog.
        int actionType = getArguments().getInt(PARAMS_KEY);
        if (actionType == SIGN_UP) {
            showProgress(getString(R.string.lib_oauth_sign_up));
            TaskExecutor.getInstance().execute(new SignUpTask(context, getArguments().getString(PARAMS_SIGN_IN_EMAIL),
                    getArguments().getString(PARAMS_SIGN_IN_TOKEN), fragmentCallback));
        } else if (actionType == SIGN_OUT) {
            showProgress(getString(R.string.lib_oauth_sign_out));
            TaskExecutor.getInstance().execute(new SignOutTask(context, fragmentCallback));
        } else if (actionType == RESTORE) {
            // restorePurchases calls showProgress again with the sign-in text, which replaces this
            // restoring message on the same reused dialog.
            showProgress(getString(R.string.lib_oauth_restoring));
            restorePurchases();
        } else if (actionType == AUTO_SIGN_IN) {
            TaskExecutor.getInstance().execute(new SessionCheckTask(context, fragmentCallback));
        } else if (actionType == UNBIND_DEVICE) {
            showProgress(getString(R.string.lib_oauth_unbind));
            List<Device> list = null;
            try {
                // A missing key yields null and a non-List value throws inside the try. Both leave
                // list null, so the single-device path is taken.
                list = (List<Device>) getArguments().getSerializable(PARAMS_SIGN_IN_DEVICES);
            } catch (Exception ignored) {
            }

            if (list == null || list.isEmpty()) {
                // Falls back to the app type and user id stored by newUnbindInstance; each reads
                // as 0 if its key is absent.
                TaskExecutor.getInstance().execute(new UnbindDeviceTask(context, getArguments().getInt(PARAMS_UNBIND_APP_TYPE),
                        getArguments().getInt(PARAMS_UNBIND_USER_ID), fragmentCallback));
            } else {

                TaskExecutor.getInstance().execute(new UnbindDeviceTask(context, list, fragmentCallback));
            }
        } else {
            // Reached for SIGN_IN and for any unrecognised action code.
            showProgress(getString(R.string.lib_oauth_sign_in));

            List<Device> list = null;
            try {
                list = (List<Device>) getArguments().getSerializable(PARAMS_SIGN_IN_DEVICES);
            } catch (Exception ignored) {
            }

            if (list == null || list.isEmpty()) {
                TaskExecutor.getInstance().execute(new SignInTask(context, getArguments().getString(PARAMS_SIGN_IN_EMAIL),
                        getArguments().getString(PARAMS_SIGN_IN_TOKEN), fragmentCallback));
            } else {
                // With a non-empty device list, the SignInTask overload that takes the list is
                // used alongside the email and token.
                TaskExecutor.getInstance().execute(new SignInTask(context, getArguments().getString(PARAMS_SIGN_IN_EMAIL),
                        getArguments().getString(PARAMS_SIGN_IN_TOKEN), list, fragmentCallback));
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Returns the ProgressDialog when showProgress built one, and otherwise a default dialog.
        return progressDialog != null ? progressDialog : super.onCreateDialog(savedInstanceState);
    }

    private void showProgress(String msg) {
        // Before attach, after detach, or while not added, the method does nothing, and
        // progressDialog stays null if it was never built.
        if (!attached) {
            return;
        }
        if (!isAdded()) {
            return;
        }

        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
        }
        progressDialog.setMessage(msg);

        // Stops outside touches from closing the progress dialog while the task runs.
        progressDialog.setCanceledOnTouchOutside(false);
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Closes the progress dialog and then the fragment itself. Every terminal relay event ends
     * here after forwarding to the listener.
     */
    private void dismissAll() {
        dismissProgress();
        dismiss();
    }

    private void restorePurchases() {
        if (attached) {
            showProgress(getString(R.string.lib_oauth_sign_in));
        }

        // The task needs the stored social uid and task id. Without a saved account the method
        // returns, and no task starts and no result callback follows.
        AccountStore accountStore = AccountStore.getInstance(context);
        ThirdAccount account = accountStore.getAccountInfo();
        if (account == null) {
            return;
        }
        TaskExecutor.getInstance().execute(new QueryOauthStatusTask(context,
                account.getSocialUid(), account.getTaskId(), fragmentCallback));
    }

    /**
     * Forwards each event first and dismisses afterwards, so the listener sees the result before
     * the fragment closes. onCancel and onPrepare forward without dismissing. onLoading and
     * onUnbindError are inherited no-ops and reach no listener.
     */
    private final AuthCallback fragmentCallback = new AuthCallbackAdapter() {
        @Override
        public void onError(Exception e) {
            if (callback != null) {
                callback.onError(e);
            }
            dismissAll();
        }

        @Override
        public void onCancel() {
            if (callback != null) {
                callback.onCancel();
            }
        }

        @Override
        public void onSignInError(Exception e) {
            if (callback != null) {
                callback.onSignInError(e);
            }
            dismissAll();
        }

        @Override
        public void onSignOutError(Exception e) {
            if (callback != null) {
                callback.onSignOutError(e);
            }
            dismissAll();
        }

        @Override
        public void onRestoreError(Exception e) {
            if (callback != null) {
                callback.onRestoreError(e);
            }
            dismissAll();
        }

        @Override
        public void onPrepare() {
            if (callback != null) {
                callback.onPrepare();
            }
        }

        @Override
        public void onSuccess() {
            if (callback != null) {
                callback.onSuccess();
            }
            dismissAll();
        }

        @Override
        public void onSignInSuccess() {
            if (callback != null) {
                callback.onSignInSuccess();
            }
            dismissAll();
        }

        @Override
        public void onSignUpSuccess() {
            if (callback != null) {
                callback.onSignUpSuccess();
            }
            dismissAll();
        }

        @Override
        public void onSignOutSuccess() {
            if (callback != null) {
                callback.onSignOutSuccess();
            }
            dismissAll();
        }

        @Override
        public void onUnbindFailed(Exception e) {
            if (callback != null) {
                callback.onUnbindFailed(e);
            }
            dismissAll();
        }
    };
}
